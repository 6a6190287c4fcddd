/*
 * Runs the module end to end under Robolectric the way a page would, printing each result. Host
 * holds the host side: it sets the app context and overlay permission, lists overlay windows and
 * sends touches. In capture it answers the consent dialog with a proxy IMediaProjection, starts
 * the foreground service, posts one frame and advances the main looper until a result arrives.
 * ScreenShadow fills each frame with one colour and rows padded past the width.
 */
package uts.sdk.modules.yanceQuickCapture

import android.app.Activity
import android.content.Intent
import android.media.*
import android.media.projection.*
import android.os.*
import android.view.*
import android.view.MotionEvent.*
import android.widget.TextView
import io.dcloud.uts.*
import java.io.File
import java.lang.reflect.Proxy
import java.nio.ByteBuffer
import java.time.Duration
import javax.imageio.ImageIO
import org.junit.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.*
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.*

/** The start: a page's calls on the module, with Host as the host; prints what comes back. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ScreenShadow::class])
class QuickCaptureExample {
    @Test fun run() {
        Host.start()
        val figure = Host.figure()
        Host.touch(figure, ACTION_DOWN, x = 300f)
        // Press at x 300, then move and release at x 250, y 60: a drag rather than a tap.
        Host.touch(figure, ACTION_MOVE, ACTION_UP, x = 250f, y = 60f)
        (figure.layoutParams as WindowManager.LayoutParams).run { println("figure dragged to x=$x y=$y") }
        // Granted first, then refused: the second round prints ERROR_PERMISSION_DENIED and no
        // path.
        for (granted in listOf(true, false)) {
            Host.capture(figure, granted)
            // Only a successful result has a path to read.
            val png = Host.results[0].path?.let { ImageIO.read(File(it)) }
            Host.results[0].run { println("capture: ok=$ok path=$path tab=$tab png=${png?.width}x${png?.height} error=$errCode $errMsg") }
        }
        showQuickCaptureOverlayPanel(Host.panelOptions()) { println("action clicked: " + it.kind) }
        // The panel was added last, so it is the last window.
        val panel = Host.windows().last() as ViewGroup
        println("panel shows: " + Host.texts(panel))
        // The last child is the last action button, so its action goes to the lambda above.
        panel.getChildAt(panel.childCount - 1).performClick()
        // Removes the panel and figure and stops any kept session.
        hideQuickCaptureOverlay()
        println("figure shown after hide: " + (figure in Host.windows()))
    }
}

/** The device's screen: each frame posted to the reader is one colour, its rows padded past the width. */
@Implements(className = "android.media.ImageReader\$SurfaceImage")
class ScreenShadow : ShadowImageReader.ShadowSurfaceImage() {
    @Implementation
    fun getPlanes(): Array<Image.Plane> = arrayOf(object : Image.Plane() {
        // Each row is 8 pixels wider than the frame: at width 320 a row takes 1312 bytes, of which
        // 1280 hold the image.
        val stride = (activeWidth + 8) * 4
        // Robolectric's bitmaps read the buffer as big-endian ARGB ints.
        val pixels = ByteBuffer.allocate(stride * activeHeight).apply { asIntBuffer().run { while (hasRemaining()) put(Host.COLOR) } }
        override fun getRowStride() = stride
        override fun getPixelStride() = 4
        override fun getBuffer() = pixels
    })
}

/** The host's part, shared with the tests: Android's system, the uni-app x runtime, a page's panel. */
object Host {
    const val COLOR = 0xFF3366CC.toInt()
    val app get() = RuntimeEnvironment.getApplication()
    /**
     * Filled by the figure's callback and cleared at the start of each capture, so index 0 is that
     * capture's result.
     */
    val results = mutableListOf<QuickCaptureResult>()
    /**
     * Set when the module calls start on the proxy projection; capture(stop = true) calls its
     * onStop.
     */
    var projectionCallback: IMediaProjectionCallback? = null

    fun start() {
        // The module reads its context through UTSAndroid, so nothing can be shown until this is
        // set.
        UTSAndroid.hostContext = app
        ShadowSettings.setCanDrawOverlays(true)
    }

    /** Shows the figure as a page does, with a callback that keeps the results. */
    fun figure(keepSession: Boolean = false): View {
        check(showQuickCaptureOverlay("截图", "chat", keepSession) { results.add(it) })
        // The figure was just added, so it is the last window.
        return windows().last()
    }

    fun windows(): List<View> = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java)).views

    fun texts(view: View): List<String> =
        if (view is TextView) listOf(view.text.toString()) else if (view is ViewGroup) (0 until view.childCount).flatMap { texts(view.getChildAt(it)) } else listOf()

    fun touch(view: View, vararg actions: Int, x: Float = 10f, y: Float = 10f) = actions.forEach {
        // Each action is its own event at the same point.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, it, x, y, 0))
    }

    fun panelOptions() = QuickCaptureOverlayPanelOptions(
        "success", "完成", "已识别", null,
        UTSArray<QuickCaptureOverlayPanelBlock>().apply { add(QuickCaptureOverlayPanelBlock("结果", "A", "success", "A")); add(QuickCaptureOverlayPanelBlock("说明", "B")) },
        UTSArray<QuickCaptureOverlayPanelAction>().apply { add(QuickCaptureOverlayPanelAction("复制", "copy")); add(QuickCaptureOverlayPanelAction("重试", "retry", "primary")) },
        "OK"
    )

    /** Taps the figure, answers the dialog, starts the service, plays a frame, stops the projection if asked. */
    fun capture(figure: View, granted: Boolean = true, service: Boolean = granted, stop: Boolean = false): Activity {
        results.clear()
        touch(figure, ACTION_DOWN, ACTION_UP)
        // Starts the activity the tap asked for; setup runs onCreate, which either asks for
        // consent or, in a kept session, posts a frame at once.
        val activity = Robolectric.buildActivity(QuickCaptureActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        // Only a fresh session leaves a request for a result.
        shadowOf(activity).nextStartedActivityForResult?.takeIf { it.requestCode >= 0 }?.let { request ->
            val projection = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(IMediaProjection::class.java)) { _, method, args ->
                if (method.name == "start") projectionCallback = args[0] as IMediaProjectionCallback
                if (method.name == "stop") projectionCallback?.onStop()
                // Every method of the proxy returns null.
                null
            }
            // The proxy is attached as the binder's local interface, so the module's projection
            // calls reach it directly.
            val binder = Binder().apply { attachInterface(projection as IMediaProjection, IMediaProjection.Stub.DESCRIPTOR) }
            val data = Intent().putExtras(Bundle().apply { putBinder(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, binder) })
            // RESULT_CANCELED leads to ERROR_PERMISSION_DENIED in onActivityResult.
            shadowOf(activity).receiveResult(request.intent, if (granted) Activity.RESULT_OK else Activity.RESULT_CANCELED, data)
        }
        // Starting the service fires the ready callback; with service false nothing does, so the 5
        // s timeout fires later in the loop.
        if (service) Robolectric.buildService(QuickCaptureForegroundService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        // Posts one frame to the reader; ScreenShadow supplies its pixels.
        imageReader?.surface?.run { unlockCanvasAndPost(lockCanvas(null)) }
        // Fires the projection's stop while the capture runs.
        if (stop) projectionCallback!!.onStop()
        // Lets the device's time pass until the callback has a result.
        for (step in 0 until 100) {
            if (results.isNotEmpty()) break
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(10)
        }
        return activity
    }
}
