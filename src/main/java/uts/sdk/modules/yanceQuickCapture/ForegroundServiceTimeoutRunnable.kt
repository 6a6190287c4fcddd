/*
 * Runs the timeout action only if foregroundStartGeneration still equals the generation captured
 * at scheduling, so any later start turns older timeouts into no-ops.
 */
package uts.sdk.modules.yanceQuickCapture

import io.dcloud.uts.numberEquals

class ForegroundServiceTimeoutRunnable(
    private val startGeneration: Number,
    private val onTimeout: () -> Unit
) : Runnable {
    override fun run() {
        if (!numberEquals(startGeneration, foregroundStartGeneration)) {
            return
        }
        onTimeout()
    }
}
