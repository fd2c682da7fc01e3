package com.belnofen.office.android.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import com.belnofen.office.android.R
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

class MarkupView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : View(context, attrs) {
    var bitmap: Bitmap? = null
        set(value) {
            // Existing masks are sized to the previous bitmap, so they are dropped, and the fit
            // is worked out again for the new bitmap's size.
            field = value; updateImageRect(); reset()
        }
    private val selections = ArrayList<BooleanArray>()
    private val overlays = HashMap<Int, Bitmap>()
    private var startX = 0f
    private var startY = 0f
    private var lastX = 0f
    private var lastY = 0f
    private var touching = false
    private val imageRect = RectF()
    private val imageMatrix = Matrix()
    private val rectFill = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0x33FF3B30; style = Paint.Style.FILL
    }
    private val rectBorder = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xCCFF3B30.toInt(); style = Paint.Style.STROKE; strokeWidth = 2f
    }
    private val placeholder = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFF9AA9BF.toInt(); textSize = 40f; textAlign =
        Paint.Align.CENTER
    }

    fun reset() {
        selections.clear(); overlays.clear(); touching = false; invalidate()
    }

    fun undo() {
        if (selections.isNotEmpty()) {
            selections.removeAt(selections.size - 1); invalidate()
        }
    }

    val hasMarks get() = selections.isNotEmpty()

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh); updateImageRect()
    }

    private fun updateImageRect() {
        val b = bitmap ?: return
        if (width <= 0 || height <= 0) return
        // This is the uniform fit scale. A 1080×1920 view and a 2000×1000 bitmap give s = 0.54,
        // which draws the image at 1080×540 with a top offset of 690.
        val s = min(width / b.width.toFloat(), height / b.height.toFloat())
        val w = b.width * s;
        val h = b.height * s
        val l = (width - w) / 2f; val t = (height - h) / 2f
        imageRect.set(l, t, l + w, t + h)
        imageMatrix.reset()
        imageMatrix.setRectToRect(
            RectF(0f, 0f, b.width.toFloat(), b.height.toFloat()),
            imageRect,
            Matrix.ScaleToFit.CENTER
        )
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val b = bitmap ?: run {
            canvas.drawText(
                context.getString(R.string.unwatermark_empty),
                width / 2f,
                height / 2f,
                placeholder
            ); return
        }
        // imageRect stays empty when the bitmap was set before the view had a size, so it is
        // computed here too.
        if (imageRect.isEmpty) updateImageRect()
        canvas.drawBitmap(b, imageMatrix, null)
        selections.forEachIndexed { i, mask ->
            val ov = overlays.getOrPut(i) { maskBitmap(mask, b.width, b.height) }
            canvas.drawBitmap(ov, imageMatrix, null)
        }
        if (touching) {
            val r = RectF(
                min(startX, lastX),
                min(startY, lastY),
                max(startX, lastX),
                max(startY, lastY)
            )
            canvas.drawRect(r, rectFill); canvas.drawRect(r, rectBorder)
        }
    }

    private fun maskBitmap(mask: BooleanArray, w: Int, h: Int): Bitmap {
        // The mask length must equal w·h. Unmarked pixels stay fully transparent.
        val pixels = IntArray(mask.size) { if (mask[it]) 0x88FF3B30.toInt() else 0 }
        return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Returning false without a bitmap lets the touch pass to other views.
        val b = bitmap ?: return false
        lastX = event.x; lastY = event.y
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                touching = true; startX = event.x; startY = event.y; invalidate()
            }

            MotionEvent.ACTION_MOVE -> invalidate()
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                touching = false
                val dx = kotlin.math.abs(event.x - startX)
                val dy = kotlin.math.abs(event.y - startY)
                // Both axes must move more than 12 view pixels, so taps and thin strokes add
                // nothing. A cancelled drag adds nothing either.
                if (event.actionMasked == MotionEvent.ACTION_UP && dx > 12 && dy > 12) addSelection(
                    b,
                    RectF(
                        min(startX, event.x),
                        min(startY, event.y),
                        max(startX, event.x),
                        max(startY, event.y)
                    )
                )
                invalidate()
            }
        }
        return true
    }

    private fun addSelection(b: Bitmap, screen: RectF) {
        if (imageRect.isEmpty) return
        // This maps view coordinates into bitmap pixels. For example, with imageRect left at 100,
        // a width of 500 and a bitmap 1000 wide, a screen x of 350 becomes (250/500)·1000 = 500.
        // Clamping keeps drags past the image edge inside the bitmap.
        val left = (((screen.left - imageRect.left) / imageRect.width() * b.width).toInt()).coerceIn(
            0, b.width - 1
        )
        val top = (((screen.top - imageRect.top) / imageRect.height() * b.height).toInt()).coerceIn(
            0, b.height - 1
        )
        val right = (((screen.right - imageRect.left) / imageRect.width() * b.width).toInt()).coerceIn(
            0, b.width - 1
        )
        val bottom = (((screen.bottom - imageRect.top) / imageRect.height() * b.height).toInt()).coerceIn(
            0, b.height - 1
        )
        // The rectangle must span at least 4 bitmap pixels on each axis after clamping.
        if (right - left < 4 || bottom - top < 4) return
        // Overlays are cached by selection index. Clearing them here keeps a cached overlay left
        // at an index by undo from being reused for the new mask.
        overlays.clear()
        selections += textMaskInRect(b, left, top, right, bottom)
            ?: fullRectMask(b, left, top, right, bottom)
    }

    private fun fullRectMask(b: Bitmap, left: Int, top: Int, right: Int, bottom: Int): BooleanArray {
        val out = BooleanArray(b.width * b.height)
        for (y in top..bottom) for (x in left..right) out[y * b.width + x] = true
        return out
    }

    // Marks pixels in the rectangle whose brightness differs strongly from their local mean;
    // returns null when the marked share is too small or too large to look like text.
    private fun textMaskInRect(
        b: Bitmap, left: Int, top: Int, right: Int, bottom: Int
    ): BooleanArray? {
        val w = b.width
        val h = b.height
        val rw = right - left + 1
        val rh = bottom - top + 1

        val allPixels = IntArray(w * h)
        b.getPixels(allPixels, 0, w, 0, 0, w, h)

        val gray = FloatArray(rw * rh)
        for (y in 0 until rh) {
            for (x in 0 until rw) {
                val c = allPixels[(top + y) * w + (left + x)]
                gray[y * rw + x] =
                    0.299f * ((c shr 16) and 0xFF) + 0.587f * ((c shr 8) and 0xFF) + 0.114f * (c and 0xFF)
            }
        }

        // Summed-area table with one row and column of zero padding
        val integral = FloatArray((rw + 1) * (rh + 1))
        for (y in 0 until rh) {
            var rowSum = 0f
            for (x in 0 until rw) {
                rowSum += gray[y * rw + x]
                integral[(y + 1) * (rw + 1) + (x + 1)] =
                    rowSum + integral[y * (rw + 1) + (x + 1)]
            }
        }
        fun areaSum(x0: Int, y0: Int, x1: Int, y1: Int): Float {
            val s = rw + 1
            // Bounds are inclusive. The +1 offsets step over the zero padding row and column.
            return integral[(y1 + 1) * s + (x1 + 1)] - integral[y0 * s + (x1 + 1)] - integral[(y1 + 1) * s + x0] + integral[y0 * s + x0]
        }

        // The window radius grows with the smaller side of the selection. An 80×40 selection gives
        // 40/8 = 5, so each pixel is compared with a mean over up to an 11×11 window. The radius
        // is never below 3.
        val radius = max(3, min(rw, rh) / 8)
        val response = FloatArray(rw * rh)
        var sum = 0f
        for (y in 0 until rh) {
            val y0 = max(0, y - radius)
            val y1 = min(rh - 1, y + radius)
            for (x in 0 until rw) {
                val x0 = max(0, x - radius)
                val x1 = min(rw - 1, x + radius)
                val avg =
                    areaSum(x0, y0, x1, y1) / ((x1 - x0 + 1) * (y1 - y0 + 1)).toFloat()
                val value =
                    abs(gray[y * rw + x] - avg)
                response[y * rw + x] =
                    value; sum += value
            }
        }
        val mean = sum / response.size
        var sq = 0f
        for (v in response) {
            val d = v - mean
            sq += d * d
        }
        // The cutoff is mean plus 1.6 standard deviations, but never below 10 gray levels. For
        // example, a mean of 6 and a deviation of 5 give 14, while a flat area with mean 2 and
        // deviation 1 still needs 10.
        val threshold = max(10f, mean + sqrt(sq / response.size) * 1.6f)
        val local = BooleanArray(rw * rh)
        var selected = 0
        for (i in response.indices) {
            if (response[i] > threshold) {
                local[i] = true; selected++
            }
        }
        val ratio = selected.toFloat() / local.size
        // Only 0.4% to 55% of the rectangle may be marked. Outside that range null is returned,
        // and addSelection falls back to marking the whole rectangle.
        if (ratio < 0.004f || ratio > 0.55f) return null
        val out = BooleanArray(w * h)
        for (y in 0 until rh) for (x in 0 until rw) if (local[y * rw + x]) out[(top + y) * w + (left + x)] =
            true
        return dilate(out, w, h, 2)
    }

    private fun dilate(input: BooleanArray, w: Int, h: Int, radius: Int): BooleanArray {
        var current = input
        repeat(radius) {
            // Neighbours are read from the previous pass, so each pass grows the marks by exactly
            // one 4-connected pixel.
            val next = current.copyOf()
            for (y in 0 until h) for (x in 0 until w) {
                val i = y * w + x
                if (current[i]) continue
                if ((x > 0 && current[i - 1]) || (x < w - 1 && current[i + 1]) || (y > 0 && current[i - w]) || (y < h - 1 && current[i + w])) next[i] =
                    true
            }
            current = next
        }
        return current
    }

    fun exportMask(): BooleanArray? {
        val b = bitmap ?: return null
        if (selections.isEmpty() || imageRect.isEmpty) return null
        val mask = BooleanArray(b.width * b.height)
        for (sel in selections) for (i in sel.indices) if (sel[i]) mask[i] = true
        // Text masks were already dilated by 2 when added, so their marks end up grown by 4 here.
        return dilate(mask, b.width, b.height, 2)
    }
}
