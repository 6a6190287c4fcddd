/*
 * Checks the module under Robolectric through Host: the foreground service's type and single ready
 * call, the figure's drag and tap, the saved PNG, each capture error, a kept session, and the
 * panel's texts, copy and actions. tearDown hides everything, so no figure, panel or session
 * carries into the next test.
 */
package uts.sdk.modules.yanceQuickCapture

import android.content.ClipboardManager
import android.content.pm.ServiceInfo
import android.view.*
import android.view.MotionEvent.*
import java.io.File
import javax.imageio.ImageIO
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSettings

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ScreenShadow::class])
class QuickCaptureTest {
    /**
     * The same list that Host fills from the figure's callback.
     */
    private val results = Host.results

    @Before fun setUp() = Host.start()

    @After fun tearDown() = hideQuickCaptureOverlay()

    @Test fun foregroundServiceIsMediaProjectionAndReadyOnce() {
        var ready = 0
        QuickCaptureForegroundService.setForegroundReadyCallback { ready++ }
        val service = Robolectric.buildService(QuickCaptureForegroundService::class.java).create().startCommand(0, 1).get()
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION, service.foregroundServiceType)
        // One start runs the ready callback exactly once.
        assertEquals(1, ready)
    }

    @Test fun figureDragsInsideTheScreenAndTapStartsCapture() {
        ShadowSettings.setCanDrawOverlays(false)
        // Without overlay permission no figure is shown.
        assertFalse(showQuickCaptureOverlay("截图", "chat", false) {})
        ShadowSettings.setCanDrawOverlays(true)
        val figure = Host.figure()
        val params = figure.layoutParams as WindowManager.LayoutParams
        // Events before a press or after a cancel leave the figure where it was.
        Host.touch(figure, ACTION_MOVE, ACTION_DOWN, ACTION_CANCEL, ACTION_UP)
        assertEquals(0, params.y)
        Host.touch(figure, ACTION_DOWN, x = 300f, y = 200f)
        Host.touch(figure, ACTION_MOVE, ACTION_UP, x = 100f, y = 5000f)
        // The expected position keeps the figure on screen: y is held well short of 5000.
        assertEquals(listOf(200, 235 - 64), listOf(params.x, params.y))
        // A drag does not count as a tap.
        assertNull(shadowOf(Host.app).nextStartedActivity)
        Host.touch(figure, ACTION_DOWN, ACTION_UP)
        assertEquals(QuickCaptureActivity::class.java.name, shadowOf(Host.app).nextStartedActivity.component!!.className)
        // The tap hides the figure while the capture runs.
        assertEquals(View.GONE, figure.visibility)
    }

    @Test fun tapSavesTheScreenAsPng() {
        assertEquals("uts.sdk.modules.yanceQuickCapture", Host.app.packageName)
        val figure = Host.figure()
        assertTrue(Host.capture(figure).isFinishing)
        assertEquals(View.VISIBLE, figure.visibility)
        val png = ImageIO.read(File(results.single().path!!))
        // The PNG matches the frame size without ScreenShadow's row padding, and its corner pixel
        // has the screen colour.
        assertEquals(listOf(320, 470, Host.COLOR, "chat"), listOf(png.width, png.height, png.getRGB(319, 469), results[0].tab))
        // keepSession is false, so the session is gone after one capture.
        assertNull(activeProjection)
    }

    @Test fun captureErrorsAndKeptSession() {
        val figure = Host.figure(true)
        // Even in a kept session, a refused dialog finishes the activity.
        assertTrue(Host.capture(figure, granted = false).isFinishing)
        assertEquals(ERROR_PERMISSION_DENIED, results.single().errCode)
        // Consent is given but no service runs, so the timeout fires.
        Host.capture(figure, service = false)
        assertEquals(ERROR_FOREGROUND_TIMEOUT, results.single().errCode)
        Host.capture(figure)
        // Succeeds without the service because the session from the previous capture is reused.
        Host.capture(figure, service = false)
        assertTrue(results.single().ok)
        // Stopping the projection during a kept-session capture gives the session-stopped error.
        Host.capture(figure, service = false, stop = true)
        assertEquals(ERROR_CAPTURE_SESSION_STOPPED, results.single().errCode)
    }

    @Test fun panelShowsTextsCopiesAndHandsBackActions() {
        val clicked = mutableListOf<QuickCaptureOverlayPanelAction>()
        val options = Host.panelOptions()
        showQuickCaptureOverlayPanel(options) { clicked.add(it) }
        val panel = Host.windows().single() as ViewGroup
        // Hero comes first, then title and message; body is null and adds nothing.
        assertEquals(listOf("OK", "完成", "已识别", "结果", "A", "说明", "B", "复制", "重试"), Host.texts(panel))
        // Child 3 is the first block, the one with copy text.
        panel.getChildAt(3).performClick()
        assertEquals("A", Host.app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text)
        // Child 6 is the second action button.
        panel.getChildAt(6).performClick()
        assertEquals(listOf(options.actions!![1]), clicked)
        showQuickCaptureOverlayPanel(QuickCaptureOverlayPanelOptions(title = "二")) {}
        // A second panel replaces the first.
        assertEquals(1, Host.windows().size)
        hideQuickCaptureOverlayPanel()
        assertTrue(Host.windows().isEmpty())
    }
}
