// Stand-in for the uni-app x runtime (io.dcloud.uts), which no registry serves: the base types
// that the module's option classes use.
package io.dcloud.uts

open class UTSObject

class UTSArray<T> : ArrayList<T>()

annotation class JsonNotNull
