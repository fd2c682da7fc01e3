/*
 * Shows a bitmap scaled to fit and centered in the view, and lets the user paint translucent red
 * marks over it by touch. Each touch point is mapped through the inverse of the fit transform into
 * bitmap pixels, saved in a stroke, and stamped as a circle into an overlay bitmap the same size
 * as the source. onDraw draws the source and the overlay into the same destination rectangle, so
 * the marks line up with the image. undo replays the remaining strokes into a cleared overlay, and
 * exportMask turns the overlay's alpha into a per-pixel mask.
 */
package com.belnofen.office.android.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

class ImageMarkupView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : View(context, attrs) {

    private var source: Bitmap? = null
    private var overlay: Bitmap? = null
    private val strokes = ArrayList<Stroke>()
    private var current: Stroke? = null
    private val bitmapPaint = Paint(Paint.FILTER_BITMAP_FLAG)
    private val markPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.argb(150, 255, 60, 60)
        style = Paint.Style.FILL
    }
    private val dst = RectF()
    private val matrix = Matrix()
    private val inverse = Matrix()

    /**
     * Measured in view pixels; any value below 4 is raised to 4.
     */
    var brushRadius = 24f
        set(value) { field = value.coerceAtLeast(4f) }

    fun setBitmap(bitmap: Bitmap) {
        source = bitmap
        // The overlay matches the source's pixel size, so exportMask can index both with one
        // width; old strokes are dropped because their points belong to the previous image.
        overlay = Bitmap.createBitmap(bitmap.width, bitmap.height, Bitmap.Config.ARGB_8888)
        strokes.clear()
        invalidate()
    }

    fun currentBitmap(): Bitmap? = source
    fun hasMarks(): Boolean = strokes.isNotEmpty()

    fun undo() {
        if (strokes.isNotEmpty()) {
            strokes.removeAt(strokes.size - 1)
            rebuildOverlay()
            invalidate()
        }
    }

    fun clearMarks() {
        strokes.clear()
        overlay?.eraseColor(Color.TRANSPARENT)
        invalidate()
    }

    /** True for every bitmap pixel whose overlay alpha exceeds 16. */
    fun exportMask(): BooleanArray? {
        val mark = overlay ?: return null
        val bitmap = source ?: return null
        val width = bitmap.width
        val height = bitmap.height
        val pixels = IntArray(width * height)
        mark.getPixels(pixels, 0, width, 0, 0, width, height)
        // Pixels are row-major, so pixel (x, y) sits at index y * width + x; shifting right by 24
        // leaves only the alpha byte, which is 150 inside a solid mark.
        return BooleanArray(pixels.size) { index -> (pixels[index] ushr 24) > 16 }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val bitmap = source ?: return
        updateDestination(bitmap)
        canvas.drawBitmap(bitmap, null, dst, bitmapPaint)
        overlay?.let { canvas.drawBitmap(it, null, dst, bitmapPaint) }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val bitmap = source ?: return false
        updateDestination(bitmap)
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // The radius is stored in bitmap pixels: with a 2000px-wide bitmap shown 1000px
                // wide, scale is 0.5, so a 24px brush becomes 48.
                val stroke = Stroke(ArrayList(), brushRadius / scale())
                strokes.add(stroke)
                current = stroke
                addPoint(stroke, event.x, event.y)
                return true
            }
            MotionEvent.ACTION_MOVE -> {
                val stroke = current ?: return false
                addPoint(stroke, event.x, event.y)
                return true
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                current = null
                invalidate()
                return true
            }
        }
        return super.onTouchEvent(event)
    }

    private fun addPoint(stroke: Stroke, x: Float, y: Float) {
        val values = floatArrayOf(x, y)
        // The inverse of the fit transform turns view coordinates into bitmap coordinates, so
        // marks stay fixed to the image at any view size.
        inverse.mapPoints(values, floatArrayOf(x, y))
        val point = PointF(values[0], values[1])
        stroke.points.add(point)
        overlay?.let { mark ->
            val paint = Paint(markPaint).apply { strokeWidth = stroke.radius * 2f }
            Canvas(mark).drawCircle(point.x, point.y, stroke.radius, paint)
        }
        invalidate()
    }

    private fun rebuildOverlay() {
        val mark = overlay ?: return
        // The overlay is a raster, so removing a stroke means erasing everything and redrawing
        // every point of the strokes that remain.
        mark.eraseColor(Color.TRANSPARENT)
        val canvas = Canvas(mark)
        strokes.forEach { stroke ->
            val paint = Paint(markPaint).apply { strokeWidth = stroke.radius * 2f }
            stroke.points.forEach { canvas.drawCircle(it.x, it.y, stroke.radius, paint) }
        }
    }

    private fun scale(): Float = if (dst.width() <= 0f) 1f else dst.width() / (source?.width ?: 1)

    private fun updateDestination(bitmap: Bitmap) {
        val availableWidth = width.toFloat()
        val availableHeight = height.toFloat()
        if (availableWidth <= 0f || availableHeight <= 0f) return
        // Fit-center: a 2000x1000 bitmap in a 1080x1920 view uses scale 0.54, which gives 1080x540
        // placed 690px from the top.
        val scale = minOf(availableWidth / bitmap.width, availableHeight / bitmap.height)
        val drawWidth = bitmap.width * scale
        val drawHeight = bitmap.height * scale
        val left = (availableWidth - drawWidth) / 2f
        val top = (availableHeight - drawHeight) / 2f
        dst.set(left, top, left + drawWidth, top + drawHeight)
        matrix.reset()
        matrix.setRectToRect(RectF(0f, 0f, bitmap.width.toFloat(), bitmap.height.toFloat()), dst, Matrix.ScaleToFit.CENTER)
        matrix.invert(inverse)
    }

    private data class Stroke(val points: MutableList<PointF>, val radius: Float)
}
