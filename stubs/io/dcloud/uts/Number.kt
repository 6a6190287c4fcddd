// Stand-in for the uni-app x runtime (io.dcloud.uts), which no registry serves: the number
// helpers that the module calls, with JavaScript number semantics.
package io.dcloud.uts

fun numberEquals(a: Number, b: Number): Boolean = a.toDouble() == b.toDouble()

operator fun Number.plus(other: Number): Number = toDouble() + other.toDouble()

operator fun Number.compareTo(other: Number): Int = toDouble().compareTo(other.toDouble())

object Math {
    fun round(x: Number): Number = kotlin.math.floor(x.toDouble() + 0.5)
    fun max(a: Number, b: Number): Number = kotlin.math.max(a.toDouble(), b.toDouble())
    fun min(a: Number, b: Number): Number = kotlin.math.min(a.toDouble(), b.toDouble())
    fun abs(x: Number): Number = kotlin.math.abs(x.toDouble())
}
