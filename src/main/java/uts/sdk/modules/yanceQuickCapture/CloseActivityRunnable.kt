/*
 * Makes the quick-capture overlay visible again, then finishes the host activity and ignores any
 * error from finish.
 */
package uts.sdk.modules.yanceQuickCapture

import android.app.Activity

class CloseActivityRunnable(private val host: Activity) : Runnable {
    override fun run() {
        setQuickCaptureOverlayVisible(true)
        try {
            host.finish()
        } catch (error: Throwable) {
            // ignore
        }
    }
}
