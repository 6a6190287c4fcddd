/*
 * Reads one screen frame from the shared image reader, crops it to the requested size, saves it,
 * and posts the outcome to the callback on the main thread. It first checks that its capture id
 * still matches activeCaptureId and that a capture callback is still registered. If either check
 * fails, it posts an error without touching the reader. Once both checks pass, the finally block
 * releases the image and bitmaps and calls finishCapture on success and failure alike. Only the
 * final result carries the activity, so only that path closes the host.
 */
package uts.sdk.modules.yanceQuickCapture

import android.app.Activity
import android.graphics.Bitmap
import android.media.Image
import android.os.Handler

import io.dcloud.uts.numberEquals

class CaptureFrameRunnable(
    private val activity: Activity,
    private val callback: (QuickCaptureResult) -> Unit,
    private val width: Int,
    private val height: Int,
    private val captureId: Number,
    private val stopSessionAfterCapture: Boolean,
) : Runnable {
    override fun run() {
        // A mismatched id means another capture or a stop has taken over. The error is posted with
        // a null activity, so the host is not closed here.
        if (!numberEquals(captureId, activeCaptureId)) {
            Handler(activity.mainLooper).post(
                CaptureResultRunnable(
                    callback,
                    errorResult(ERROR_CAPTURE_FAILED, "截图状态已变化，请重新点击悬浮形象"),
                    null
                )
            )
            return
        }

        if (activeCaptureCallback == null) {
            Handler(activity.mainLooper).post(
                CaptureResultRunnable(
                    callback,
                    errorResult(ERROR_CAPTURE_FAILED, "截图状态已变化，请重新点击悬浮形象"),
                    null
                )
            )
            return
        }

        var image: Image? = null
        var rawBitmap: Bitmap? = null
        var croppedBitmap: Bitmap? = null
        var savedFile: String? = null
        // This is the fallback text. Each failure branch overwrites it, and it is used only when
        // savedFile is still null.
        var message = "截图失败"
        try {
            val reader = imageReader
            if (reader == null) {
                message = "截图读取器不可用"
            } else {
                image = acquireLatestImageWithRetry(reader)
                if (image == null) {
                    message = "没有读取到屏幕图像"
                } else {
                    val plane = image.planes[0]
                    val buffer = plane.buffer
                    val pixelStride = plane.pixelStride
                    val rowStride = plane.rowStride
                    // Row stride may include padding; the raw bitmap must be wide enough to hold it
                    val rowPadding = rowStride - pixelStride * width
                    // For example, with width 1080, pixelStride 4 and rowStride 4352, rowPadding
                    // is 32 and rawWidth is 1080 + 8 = 1088, so copyPixelsFromBuffer matches the
                    // buffer layout.
                    val rawWidth = width + rowPadding / pixelStride
                    rawBitmap = Bitmap.createBitmap(
                        rawWidth,
                        height,
                        Bitmap.Config.ARGB_8888
                    )
                    rawBitmap.copyPixelsFromBuffer(buffer)
                    // The crop keeps the left width columns and drops the padding columns added to
                    // rawWidth.
                    croppedBitmap = Bitmap.createBitmap(rawBitmap, 0, 0, width, height)

                    savedFile = writeBitmap(activity, croppedBitmap)
                }
            }
        } catch (e: Throwable) {
            message = exceptionMessage("截图失败", e)
        } finally {
            if (image != null) {
                try {
                    image.close()
                } catch (e: Throwable) {
                    // ignore
                }
            }
            if (rawBitmap != null) {
                try {
                    rawBitmap.recycle()
                } catch (e: Throwable) {
                    // ignore
                }
            }
            if (croppedBitmap != null) {
                try {
                    croppedBitmap.recycle()
                } catch (e: Throwable) {
                    // ignore
                }
            }
            // This runs even when reading or saving throws, so capture state is reset whatever the
            // outcome.
            finishCapture(captureId, stopSessionAfterCapture)
        }

        // lastTab is read when the result is built, not when the capture started.
        val result = if (savedFile != null) okResult(savedFile, QuickCaptureRuntimeState.lastTab) else errorResult(ERROR_CAPTURE_FAILED, message)

        Handler(activity.mainLooper).post(CaptureResultRunnable(callback, result, activity))
    }
}
