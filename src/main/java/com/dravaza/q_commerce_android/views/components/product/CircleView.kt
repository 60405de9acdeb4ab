/*
 * Draws a stroked arc in one fixed colour, with its sweep set by the public angle field, and
 * CircleAnimation changes that field frame by frame. The arc always starts from the same point,
 * and its rectangle is rebuilt from the canvas size on each draw. Helper methods turn display
 * metrics into ratios against fixed reference values. onDraw keeps the last canvas so that
 * clearDraw can paint over it.
 */
package com.dravaza.q_commerce_android.views.components.product

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import android.os.Build
import android.util.AttributeSet
import android.util.DisplayMetrics
import android.view.View
import android.view.WindowManager

class CircleView : View {

    private var paint: Paint? = null
    /**
     * Sweep in degrees passed to drawArc: 0 draws nothing and 360 or more draws the full circle.
     */
    var angle: Float = 0f
    /**
     * Start angle for drawArc; 360 is the same point as 0, the right-hand side of the oval, and
     * positive sweeps run clockwise from there.
     */
    private val START_ANGLE_POINT = 360f
    /**
     * Width in pixels; onDraw insets the arc by half of it because a stroke is centred on its
     * path.
     */
    private val strokeWidth = 10f

    private var rect: RectF? = null

    constructor(context: Context) : super(context) {
        initView()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initView()
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        initView()
    }

    /**
     * All three constructors run this, so paint is set before any draw and the non-null assertions
     * in onDraw hold.
     */
    private fun initView() {
        paint = Paint()
        paint!!.isAntiAlias = true
        paint!!.style = Paint.Style.STROKE
        paint!!.strokeWidth = strokeWidth
        paint!!.color = Color.parseColor("#F9E05F")

        angle = 0F

    }

    /**
     * Real screen width over a 1080-pixel reference, so 720 pixels gives about 0.67; API 30 and
     * later read the context's display, and older versions read the window manager's default
     * display.
     */
    private fun getRatioWidth(): Float {
        val displayMetrics = DisplayMetrics()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            context.display!!.getRealMetrics(displayMetrics)
        } else {
            val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            windowManager.defaultDisplay.getMetrics(displayMetrics)
        }
        var width = displayMetrics.widthPixels
        return width.toFloat() / 1080
    }

    /**
     * Horizontal dpi over a 420 reference, so 560 dpi gives about 1.33.
     */
    private fun getRatioXdpi(): Float {
        val displayMetrics = DisplayMetrics()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            context.display!!.getRealMetrics(displayMetrics)
        } else {
            val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            windowManager.defaultDisplay.getMetrics(displayMetrics)
        }
        var dpi = displayMetrics.xdpi
        return dpi / 420
    }

    /**
     * Same lookup as getRatioWidth against a 1920-pixel height, so 1280 pixels gives about 0.67.
     */
    private fun getRatioHeight(): Float {
        val displayMetrics = DisplayMetrics()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            context.display!!.getRealMetrics(displayMetrics)
        } else {
            val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            windowManager.defaultDisplay.getMetrics(displayMetrics)
        }
        var height = displayMetrics.heightPixels
        return height.toFloat() / 1920
    }

    private fun getRatioYdpi(): Float {
        val displayMetrics = DisplayMetrics()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            context.display!!.getRealMetrics(displayMetrics)
        } else {
            val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            windowManager.defaultDisplay.getMetrics(displayMetrics)
        }
        var dpi = displayMetrics.ydpi
        return dpi / 420
    }

    private fun getDpi(): Float {
        val displayMetrics = DisplayMetrics()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            context.display!!.getRealMetrics(displayMetrics)
        } else {
            val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            windowManager.defaultDisplay.getMetrics(displayMetrics)
        }
        return displayMetrics.xdpi
    }

    /**
     * Null until the first onDraw.
     */
    private var mCanvas: Canvas? = null
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        mCanvas = canvas
        // A 100x100 canvas with the 10-pixel stroke gives a rectangle from 5 to 95 on both axes.
        rect = RectF(strokeWidth / 2, strokeWidth / 2, canvas.width - strokeWidth / 2, canvas.height - strokeWidth / 2)
        canvas.drawArc(rect!!, START_ANGLE_POINT, angle, false, paint!!)
    }

    /**
     * CLEAR mode makes every pixel of the stored canvas transparent; nothing happens before the
     * first draw.
     */
    fun clearDraw() {
        var paint = Paint()
        paint.setXfermode(PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        if (mCanvas != null)
            mCanvas!!.drawPaint(paint);
        paint.setXfermode(PorterDuffXfermode(PorterDuff.Mode.SRC));
    }
}
