/*
 * Reacts to a media projection stopping, but only when it is still the active projection. It then
 * clears all module capture state and stops the foreground service. If a capture was waiting, it
 * reports a session-stopped error.
 */
package uts.sdk.modules.yanceQuickCapture

import android.media.projection.MediaProjection

import io.dcloud.uts.numberEquals

class QuickCaptureProjectionCallback(private val projectionId: Number) : MediaProjection.Callback() {
    override fun onStop() {
        if (!numberEquals(projectionId, activeProjectionId)) {
            return
        }

        // The callback is taken and cleared before cleanup, so it fires once, after the state
        // reset. A queued CaptureFrameRunnable then finds it null and posts its own error.
        val callback = activeCaptureCallback
        activeCaptureCallback = null
        cleanupDisplayOnly()
        activeProjection = null
        activeProjectionCallback = null
        activeActivity = null
        activeProjectionId = 0
        activeCaptureId = 0
        activeWidth = 0
        activeHeight = 0
        QuickCaptureRuntimeState.captureActive = false

        stopQuickCaptureForegroundService(null)

        if (callback != null) {
            callback(errorResult(ERROR_CAPTURE_SESSION_STOPPED, "屏幕采集会话已提前停止，未能读取截图帧"))
        }
    }
}
