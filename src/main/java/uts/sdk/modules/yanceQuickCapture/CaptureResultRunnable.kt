/*
 * Delivers a result to the callback and then, when an activity was given, closes it synchronously
 * through CloseActivityRunnable.
 */
package uts.sdk.modules.yanceQuickCapture

import android.app.Activity

class CaptureResultRunnable(
    private val callback: (QuickCaptureResult) -> Unit,
    private val result: QuickCaptureResult,
    private val activity: Activity?
) : Runnable {
    override fun run() {
        callback(result)
        if (activity != null) {
            CloseActivityRunnable(activity).run()
        }
    }
}
