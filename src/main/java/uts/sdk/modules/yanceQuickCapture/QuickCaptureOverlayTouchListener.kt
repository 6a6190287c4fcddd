/*
 * Drags the floating overlay view by editing its window layout params, and treats a release with
 * little movement as a tap that calls tapHandler. A down event records the touch point and window
 * origin. Each move applies the finger offset from that point, clamps it to the screen and updates
 * the layout. Up decides between tap and drag, and cancel ends the drag silently.
 */
package uts.sdk.modules.yanceQuickCapture

import android.content.Context
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.TextView

import io.dcloud.uts.Math
import io.dcloud.uts.compareTo
import io.dcloud.uts.plus

class QuickCaptureOverlayTouchListener(
  private val context: Context,
  private val windowManager: WindowManager,
  private val view: TextView,
  private val params: WindowManager.LayoutParams
) : View.OnTouchListener {
  /**
   * These hold the raw touch point and the window position captured at ACTION_DOWN. Each move
   * measures from them, not from the previous move.
   */
  private var downX = 0.0
  private var downY = 0.0
  private var originX = 0
  private var originY = 0
  private var dragging = false

  override fun onTouch(v: View?, event: MotionEvent?): Boolean {
    if (event == null) {
      return false
    }

    when (event.action) {
      MotionEvent.ACTION_DOWN -> {
        downX = event.rawX.toDouble()
        downY = event.rawY.toDouble()
        originX = params.x
        originY = params.y
        dragging = true
        return true
      }

      MotionEvent.ACTION_MOVE -> {
        if (!dragging) {
          return true
        }
        val metrics = context.resources.displayMetrics
        // The x offset is subtracted on the next lines, so dragging right lowers params.x. For
        // example, origin 100 and a finger move of +30 give x = 70, clamped to 0..maxX.
        val maxX = Math.max(0, metrics.widthPixels - params.width).toInt()
        // The y range is centred on 0. For example, a screen height of 2000 and a view height of
        // 100 give -900..900.
        val minY = -metrics.heightPixels / 2 + params.height
        val maxY = metrics.heightPixels / 2 - params.height
        params.x = clamp(originX - Math.round(event.rawX - downX).toInt(), 0, maxX)
        // min/max keeps the bounds ordered when the view is taller than half the screen and minY
        // exceeds maxY.
        params.y = clamp(
          originY + Math.round(event.rawY - downY).toInt(),
          Math.min(minY, maxY).toInt(),
          Math.max(minY, maxY).toInt()
        )
        windowManager.updateViewLayout(view, params)
        return true
      }

      MotionEvent.ACTION_UP -> {
        if (!dragging) {
          return true
        }
        dragging = false
        // Treat a short movement as a tap
        val moved = Math.abs(event.rawX - downX) + Math.abs(event.rawY - downY)
        // The sum of the x and y distances in pixels is compared with 8dp. For example, 3 + 4 = 7
        // px at density 1 counts as a tap.
        if (moved < dp(context, 8) && tapHandler != null) {
          tapHandler!!()
        }
        return true
      }

      MotionEvent.ACTION_CANCEL -> {
        // A cancelled gesture clears dragging without firing a tap.
        dragging = false
        return true
      }
    }

    return true
  }
}
