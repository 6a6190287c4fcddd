/*
 * Calls promoteToForeground both on creation and on every start command, and returns
 * START_NOT_STICKY so the system does not recreate it after a kill. The companion reads and writes
 * the module-level foregroundStarted flag and a pending ready callback, letting callers wait for
 * the foreground start.
 */
package uts.sdk.modules.yanceQuickCapture

import android.app.Service
import android.content.Intent
import android.os.IBinder

class QuickCaptureForegroundService: Service() {
    companion object {
        fun resetForegroundReady() {
            foregroundStarted = false
            foregroundReadyCallback = null
        }

        fun isForegroundReady(): Boolean {
            return foregroundStarted
        }

        /**
         * If foregroundStarted is already true, the callback runs immediately and is cleared, so
         * it fires once. Otherwise it is only stored.
         */
        fun setForegroundReadyCallback(callback: (() -> Unit)?) {
            foregroundReadyCallback = callback
            if (foregroundStarted && foregroundReadyCallback != null) {
                val readyCallback = foregroundReadyCallback
                // The field is cleared before the call, so the stored callback is not left pending
                // after it runs.
                foregroundReadyCallback = null
                readyCallback!!()
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        promoteToForeground(this)
    }

    override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {
        promoteToForeground(this)
        return Service.START_NOT_STICKY
    }

    override fun onBind(intent: Intent): IBinder? {
        return null
    }
}
