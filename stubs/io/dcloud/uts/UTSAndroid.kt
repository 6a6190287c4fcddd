// Stand-in for the uni-app x runtime (io.dcloud.uts): in the app the runtime hands over the
// application context; here the host (the example or a test) hands it in.
package io.dcloud.uts

import android.content.Context

object UTSAndroid {
    var hostContext: Context? = null

    fun getAppContext(): Context? = hostContext
}
