/*
 * Puts a floating button over other apps and, on a tap, captures the screen through
 * MediaProjection, handing a QuickCaptureResult to the callback given when the button was shown. A
 * tap stores a capture id and callback in top-level state and starts QuickCaptureActivity. That
 * activity either reuses a kept projection and ImageReader or asks for screen capture consent,
 * starts the foreground service and builds the projection once the service reports ready. The
 * frame is then read off the UI thread after a short delay. finishCapture clears the per-capture
 * state and, unless the session is kept, releases the display, reader, projection and service; a
 * second overlay window shows a panel of texts, copyable blocks and action buttons.
 */
package uts.sdk.modules.yanceQuickCapture

import android.app.*
import android.content.*
import android.content.pm.ServiceInfo
import android.graphics.*
import android.hardware.display.*
import android.media.*
import android.media.projection.*
import android.os.*
import android.provider.Settings
import android.view.*
import android.view.WindowManager.LayoutParams
import android.widget.*
import java.io.*

import io.dcloud.uts.*

// 截图结果。
open class QuickCaptureResult (
  // 是否成功。
  var ok: Boolean,
  // 截图文件路径。
  var path: String? = null,
  // 截图时的标签页。
  var tab: String? = null,
  // 错误码。
  var errCode: Number? = null,
  // 错误信息。
  var errMsg: String? = null
) : UTSObject()

/**
 * Shared flags: captureActive stops a second tap from starting a capture while one runs, and
 * lastTab holds the tab passed to the latest showQuickCaptureOverlay.
 */
object QuickCaptureRuntimeState {
    var captureActive = false
    var lastTab: String? = null
}

/**
 * errCode values for failed results: this code raises 1001 when building the projection throws,
 * 1003 for refused consent and 1004 when the service is not ready in time.
 */
val ERROR_CAPTURE_FAILED: Number = 1001
val ERROR_CAPTURE_SESSION_STOPPED: Number = 1002
val ERROR_PERMISSION_DENIED: Number = 1003
val ERROR_FOREGROUND_TIMEOUT: Number = 1004

/**
 * 0 means no capture in progress; nextId starts at 1, so a real id is never 0.
 */
var activeCaptureId: Number = 0
var activeCaptureCallback: ((QuickCaptureResult) -> Unit)? = null
/**
 * Reader, projection and projection callback outlive a capture when the session is kept;
 * QuickCaptureActivity reuses them only if both activeProjection and imageReader are set.
 */
var imageReader: ImageReader? = null
var activeProjection: MediaProjection? = null
var activeProjectionCallback: QuickCaptureProjectionCallback? = null
var activeActivity: Activity? = null
/**
 * Id handed to the current QuickCaptureProjectionCallback; 0 when no projection is held.
 */
var activeProjectionId: Number = 0
/**
 * Screen size in pixels taken in startProjection; the reader, the virtual display and each frame
 * use it.
 */
var activeWidth = 0
var activeHeight = 0
var foregroundStarted = false
var foregroundReadyCallback: (() -> Unit)? = null
/**
 * Stamp of the latest foreground start: onActivityResult hands it to the timeout and
 * startProjection replaces it, so a ready service leaves the timeout holding an old stamp.
 */
var foregroundStartGeneration: Number = 0
/**
 * Set by showQuickCaptureOverlay to start a capture on a tap, cleared by hideQuickCaptureOverlay.
 */
var tapHandler: (() -> Unit)? = null

/**
 * One counter serves capture ids, projection ids and foreground stamps, so no two of them share a
 * value.
 */
private var lastId = 0
/**
 * When true, a finished frame leaves the projection running for the next tap; set again by each
 * showQuickCaptureOverlay.
 */
private var keepCaptureSession = false
private var virtualDisplay: VirtualDisplay? = null
private var overlayView: View? = null
private var panelView: View? = null

/**
 * Pre-increment, so the first id is 1; three calls give 1, 2 and 3 whichever kind of id asks.
 */
private fun nextId(): Number = ++lastId

fun errorResult(code: Number, message: String): QuickCaptureResult = QuickCaptureResult(false, null, null, code, message)

fun okResult(path: String, tab: String?): QuickCaptureResult = QuickCaptureResult(true, path, tab)

/**
 * Falls back to the class name when the exception has no message, e.g. an IllegalStateException
 * without one gives the prefix, "：" and "IllegalStateException".
 */
fun exceptionMessage(prefix: String, e: Throwable): String = prefix + "：" + (e.message ?: e.javaClass.simpleName)

/** Runs on the capture thread: the first frame may not have reached the reader yet. */
fun acquireLatestImageWithRetry(reader: ImageReader): Image? {
    // Five polls with a 100 ms sleep after each miss: up to about 500 ms before giving up with
    // null.
    for (attempt in 0 until 5) {
        reader.acquireLatestImage()?.let { return it }
        Thread.sleep(100)
    }
    return null
}

fun writeBitmap(activity: Activity, bitmap: Bitmap): String {
    val file = File(activity.cacheDir, "quick_capture_" + System.currentTimeMillis() + ".png")
    // use closes the stream even if compress throws; PNG is lossless, so the quality 100 has no
    // effect.
    FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    return file.absolutePath
}

fun finishCapture(captureId: Number, stopSession: Boolean) {
    // A stale or repeated call does nothing. Passing 0 while no capture runs still matches, and it
    // goes on to tear down the session.
    if (!numberEquals(captureId, activeCaptureId)) {
        return
    }
    // Per-capture state is cleared even when the session is kept, so the next tap can start a new
    // capture.
    activeCaptureId = 0
    activeCaptureCallback = null
    activeActivity = null
    QuickCaptureRuntimeState.captureActive = false
    if (stopSession) {
        // The id is cleared first, so the projection's own stop event is ignored.
        val projection = activeProjection
        activeProjectionId = 0
        activeProjection = null
        activeProjectionCallback = null
        cleanupDisplayOnly()
        projection?.stop()
        // Passing null makes it fall back to the app context.
        stopQuickCaptureForegroundService(null)
    }
}

fun setQuickCaptureOverlayVisible(visible: Boolean) {
    // Does nothing when no figure is shown.
    overlayView?.visibility = if (visible) View.VISIBLE else View.GONE
}

fun cleanupDisplayOnly() {
    virtualDisplay?.release()
    imageReader?.close()
    virtualDisplay = null
    imageReader = null
}

fun stopQuickCaptureForegroundService(context: Context?) {
    // The ready state is reset even when no context is found and the stop is skipped.
    QuickCaptureForegroundService.resetForegroundReady()
    val host = context ?: UTSAndroid.getAppContext() ?: return
    host.stopService(Intent(host, QuickCaptureForegroundService::class.java))
}

fun promoteToForeground(service: Service) {
    val manager = service.getSystemService(NotificationManager::class.java)
    // Creating a channel that already exists is harmless, so each promotion can call it; low
    // importance keeps the notification silent.
    manager?.createNotificationChannel(NotificationChannel("yanceQuickCapture", "屏幕截图", NotificationManager.IMPORTANCE_LOW))
    val notification = Notification.Builder(service, "yanceQuickCapture")
        .setSmallIcon(android.R.drawable.ic_menu_camera)
        .setContentTitle("正在截图")
        .build()
    // Notification id 1; the media projection type is what lets getMediaProjection succeed while
    // the service runs.
    service.startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION)
    foregroundStarted = true
    // Hands the module's pending ready callback, possibly null, to the service.
    QuickCaptureForegroundService.setForegroundReadyCallback(foregroundReadyCallback)
}

/**
 * Rounds to the nearest pixel by adding 0.5 before truncating: value 3 at density 1.5 gives 4.5 +
 * 0.5 = 5.
 */
fun dp(context: Context, value: Number): Int = (value.toFloat() * context.resources.displayMetrics.density + 0.5f).toInt()

/**
 * clamp(250, 0, 200) gives 200 and clamp(-5, 0, 200) gives 0.
 */
fun clamp(value: Int, min: Int, max: Int): Int = if (value < min) min else if (value > max) max else value

/**
 * Null without overlay permission; callers then return false without adding a window.
 */
private fun overlayWindowManager(context: Context): WindowManager? =
    if (Settings.canDrawOverlays(context)) context.getSystemService(WindowManager::class.java) else null

/**
 * The windows never take input focus, so keys stay with the app beneath; translucent so alpha
 * backgrounds blend.
 */
private fun overlayParams(width: Int, height: Int, gravity: Int) = LayoutParams(
    width, height, LayoutParams.TYPE_APPLICATION_OVERLAY, LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT
).also { it.gravity = gravity }

private fun removeOverlayView(view: View?) {
    // Removal goes through the view's own context; a null view does nothing.
    view?.context?.getSystemService(WindowManager::class.java)?.removeView(view)
}

fun showQuickCaptureOverlay(text: String, tab: String?, keepSession: Boolean, callback: (QuickCaptureResult) -> Unit): Boolean {
    val context = UTSAndroid.getAppContext() ?: return false
    val windowManager = overlayWindowManager(context) ?: return false
    // Any earlier figure is removed first, so at most one figure window exists.
    removeOverlayView(overlayView)
    QuickCaptureRuntimeState.lastTab = tab
    keepCaptureSession = keepSession
    val view = TextView(context)
    view.text = text
    view.gravity = Gravity.CENTER
    view.setTextColor(Color.WHITE)
    view.setBackgroundColor(0xE01565C0.toInt())
    // A 64 dp square pinned to the right edge and centred vertically.
    val params = overlayParams(dp(context, 64), dp(context, 64), Gravity.END or Gravity.CENTER_VERTICAL)
    // The listener gets the same params object that the window is added with.
    view.setOnTouchListener(QuickCaptureOverlayTouchListener(context, windowManager, view, params))
    windowManager.addView(view, params)
    overlayView = view
    // Replaced on each show, so a tap uses the callback of the latest show.
    tapHandler = {
        if (!QuickCaptureRuntimeState.captureActive) {
            QuickCaptureRuntimeState.captureActive = true
            // A fresh id makes finishCapture calls for an earlier capture stop matching.
            activeCaptureId = nextId()
            activeCaptureCallback = callback
            setQuickCaptureOverlayVisible(false)
            // NEW_TASK is needed because the app context is not an activity.
            context.startActivity(Intent(context, QuickCaptureActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }
    return true
}

fun hideQuickCaptureOverlay() {
    // Removes panel and figure, then stops any session: with no capture running, activeCaptureId
    // is 0 and still matches in finishCapture.
    hideQuickCaptureOverlayPanel()
    removeOverlayView(overlayView)
    overlayView = null
    tapHandler = null
    finishCapture(activeCaptureId, true)
}

/**
 * Literals above 0x7FFFFFFF are Long in Kotlin, so toInt keeps the ARGB bits; null or an unknown
 * tone gets the default colour.
 */
fun toneColor(tone: String?): Int = when (tone) {
    "success" -> 0xFF2E7D32
    "warning" -> 0xFFB26A00
    "error" -> 0xFFC62828
    "primary" -> 0xFF1565C0
    else -> 0xFF212121
}.toInt()

private fun addPanelText(parent: LinearLayout, text: String?, tone: String?) {
    // A null text adds no view, which shifts the indices of later children.
    if (text == null) {
        return
    }
    val view = TextView(parent.context)
    view.text = text
    view.setTextColor(toneColor(tone))
    parent.addView(view)
}

/**
 * Children come in order: hero, title, message, body, one box per block, then one button per
 * action. With hero set and body null, the first block is child 3.
 */
fun showQuickCaptureOverlayPanel(options: QuickCaptureOverlayPanelOptions, onAction: (QuickCaptureOverlayPanelAction) -> Unit): Boolean {
    val context = UTSAndroid.getAppContext() ?: return false
    val windowManager = overlayWindowManager(context) ?: return false
    // Replaces any shown panel, so at most one panel window exists.
    hideQuickCaptureOverlayPanel()
    val panel = LinearLayout(context)
    panel.orientation = LinearLayout.VERTICAL
    panel.setBackgroundColor(0xF5FFFFFF.toInt())
    addPanelText(panel, options.hero, null)
    // The title colour comes from tone, else from state.
    addPanelText(panel, options.title, options.tone ?: options.state)
    addPanelText(panel, options.message, null)
    addPanelText(panel, options.body, null)
    options.blocks?.forEach { block ->
        val box = LinearLayout(context)
        box.orientation = LinearLayout.VERTICAL
        addPanelText(box, block.title, block.tone)
        addPanelText(box, block.content, null)
        val copyText = block.copyText
        if (copyText != null) {
            box.setOnClickListener {
                // The clip label falls back to an empty string when the block has no title.
                context.getSystemService(ClipboardManager::class.java)?.setPrimaryClip(ClipData.newPlainText(block.title ?: "", copyText))
            }
        }
        panel.addView(box)
    }
    options.actions?.forEach { action ->
        val button = Button(context)
        button.text = action.label
        button.setTextColor(toneColor(action.variant))
        // The action object itself is passed back, and the panel stays open.
        button.setOnClickListener { onAction(action) }
        panel.addView(button)
    }
    // Full width, sized to its content, at the bottom of the screen.
    windowManager.addView(panel, overlayParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))
    panelView = panel
    return true
}

fun hideQuickCaptureOverlayPanel() {
    removeOverlayView(panelView)
    panelView = null
}

/** Posts the result of a capture that failed before its frame, closing the activity. */
private fun failCapture(activity: Activity, code: Number, message: String) {
    // Without a callback the capture has already finished, e.g. a timeout after the projection
    // started, so nothing is posted.
    val callback = activeCaptureCallback ?: return
    // Stops the session even when it is kept.
    finishCapture(activeCaptureId, true)
    Handler(activity.mainLooper).post(CaptureResultRunnable(callback, errorResult(code, message), activity))
}

private fun postCaptureFrame(activity: Activity) {
    val callback = activeCaptureCallback ?: return
    // Size, id and whether to stop the session are read now, so a later tap cannot change what
    // this frame reports.
    val frame = CaptureFrameRunnable(activity, callback, activeWidth, activeHeight, activeCaptureId, !keepCaptureSession)
    // Gives the display time to draw; the frame is read off the UI thread.
    Handler(activity.mainLooper).postDelayed({ Thread(frame).start() }, 300)
}

class QuickCaptureActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        activeActivity = this
        // A kept session still has its projection and reader, so no consent dialog or service
        // start is needed.
        if (activeProjection != null && imageReader != null) {
            postCaptureFrame(this)
        } else {
            // Request code 1; onActivityResult does not check it.
            startActivityForResult(getSystemService(MediaProjectionManager::class.java)!!.createScreenCaptureIntent(), 1)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Cancelled consent or missing data fails with ERROR_PERMISSION_DENIED.
        if (resultCode != RESULT_OK || data == null) {
            failCapture(this, ERROR_PERMISSION_DENIED, "未获得屏幕截图授权")
            return
        }
        // A new stamp is recorded before the service starts; the timeout carries it.
        val generation = nextId()
        foregroundStartGeneration = generation
        startForegroundService(Intent(this, QuickCaptureForegroundService::class.java))
        // The projection is built only after the service signals ready, using the consent result.
        QuickCaptureForegroundService.setForegroundReadyCallback { startProjection(resultCode, data) }
        val timeout = ForegroundServiceTimeoutRunnable(generation) { failCapture(this, ERROR_FOREGROUND_TIMEOUT, "截图前台服务启动超时") }
        // 5000 ms after the start, the timeout gets its turn to fail the capture with
        // ERROR_FOREGROUND_TIMEOUT.
        Handler(mainLooper).postDelayed(timeout, 5000)
    }

    private fun startProjection(resultCode: Int, data: Intent) {
        // The service is ready, so its pending timeout is stale.
        foregroundStartGeneration = nextId()
        try {
            val projection = getSystemService(MediaProjectionManager::class.java)!!.getMediaProjection(resultCode, data)!!
            // A new projection id, so stop events carrying an earlier projection's id no longer
            // match.
            activeProjectionId = nextId()
            val callback = QuickCaptureProjectionCallback(activeProjectionId)
            // Callback events arrive on the main thread.
            projection.registerCallback(callback, Handler(mainLooper))
            activeProjection = projection
            activeProjectionCallback = callback
            val metrics = resources.displayMetrics
            // The frame size is the activity's display metrics, e.g. 320 × 470 gives a 320 × 470
            // reader and display.
            activeWidth = metrics.widthPixels
            activeHeight = metrics.heightPixels
            // Two buffers let acquireLatestImage drop an older frame in favour of the newest.
            val reader = ImageReader.newInstance(activeWidth, activeHeight, PixelFormat.RGBA_8888, 2)
            imageReader = reader
            // The virtual display mirrors the screen into the reader's surface.
            virtualDisplay = projection.createVirtualDisplay(
                "yanceQuickCapture", activeWidth, activeHeight, metrics.densityDpi,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, reader.surface, null, null
            )
            postCaptureFrame(this)
        } catch (e: Throwable) {
            // Any failure here, including a null caught by !!, ends the capture together with its
            // session.
            failCapture(this, ERROR_CAPTURE_FAILED, exceptionMessage("截图失败", e))
        }
    }
}
