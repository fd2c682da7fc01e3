/*
 * Fills the masked pixels of a bitmap from the unmasked pixels around them and returns a new
 * opaque ARGB_8888 copy, leaving the source untouched. The mask is row-major with one entry per
 * pixel, so it must hold at least width*height entries matching the bitmap. The work is limited to
 * the mask's bounding box. For each masked pixel it looks up the nearest known pixel above, below,
 * left and right, and blends their colours by inverse squared distance. Two 3x3 averaging passes
 * then soften the result.
 */
package com.belnofen.office.android.core.img

import android.graphics.Bitmap

/**
 * 轻量图像修复：对遮罩区按四向最近已知像素加权填充 + 邻域平滑。
 * 本地离线、决定论，无依赖。
 */
object ImageInpainter {

    fun inpaint(source: Bitmap, mask: BooleanArray, width: Int, height: Int): Bitmap {
        val w = width
        val h = height
        val out = source.copy(Bitmap.Config.ARGB_8888, true)
        val px = IntArray(w * h)
        out.getPixels(px, 0, w, 0, 0, w, h)

        // 遮罩包围盒，仅处理该区域
        var minX = w; var minY = h; var maxX = -1; var maxY = -1
        for (y in 0 until h) for (x in 0 until w) {
            if (mask[y * w + x]) {
                if (x < minX) minX = x
                if (x > maxX) maxX = x
                if (y < minY) minY = y
                if (y > maxY) maxY = y
            }
        }
        // maxX stays -1 only when no mask entry is true, so an empty mask returns the plain copy.
        if (maxX < 0) return out

        // 四向最近已知像素（繁殖源）
        val srcUp = IntArray(w * h) { -1 }
        val srcDown = IntArray(w * h) { -1 }
        val srcLeft = IntArray(w * h) { -1 }
        val srcRight = IntArray(w * h) { -1 }
        for (x in 0 until w) {
            var last = -1
            for (y in 0 until h) { if (!mask[y * w + x]) last = y else srcUp[y * w + x] = last }
            last = -1
            for (y in h - 1 downTo 0) { if (!mask[y * w + x]) last = y else srcDown[y * w + x] = last }
        }
        for (y in 0 until h) {
            var last = -1
            for (x in 0 until w) { if (!mask[y * w + x]) last = x else srcLeft[y * w + x] = last }
            last = -1
            for (x in w - 1 downTo 0) { if (!mask[y * w + x]) last = x else srcRight[y * w + x] = last }
        }

        // 由四向距离平方倒数加权初始化遮罩像素
        val tmp = IntArray(w * h)
        for (y in minY..maxY) {
            val row = y * w
            for (x in minX..maxX) {
                val i = row + x
                if (!mask[i]) continue
                var sr = 0f; var sg = 0f; var sb = 0f; var ws = 0f
                // The distance d is at least 1 because a source is always unmasked while pixel i
                // is masked. A source 1 pixel away weighs 1, while one 2 away weighs 0.25, so
                // nearer colours dominate.
                if (srcUp[i] >= 0) { val d = (y - srcUp[i]).toFloat(); val wgt = 1f / (d * d); val c = px[srcUp[i] * w + x]; sr += ((c shr 16) and 0xFF) * wgt; sg += ((c shr 8) and 0xFF) * wgt; sb += (c and 0xFF) * wgt; ws += wgt }
                if (srcDown[i] >= 0) { val d = (srcDown[i] - y).toFloat(); val wgt = 1f / (d * d); val c = px[srcDown[i] * w + x]; sr += ((c shr 16) and 0xFF) * wgt; sg += ((c shr 8) and 0xFF) * wgt; sb += (c and 0xFF) * wgt; ws += wgt }
                if (srcLeft[i] >= 0) { val d = (x - srcLeft[i]).toFloat(); val wgt = 1f / (d * d); val c = px[row + srcLeft[i]]; sr += ((c shr 16) and 0xFF) * wgt; sg += ((c shr 8) and 0xFF) * wgt; sb += (c and 0xFF) * wgt; ws += wgt }
                if (srcRight[i] >= 0) { val d = (srcRight[i] - x).toFloat(); val wgt = 1f / (d * d); val c = px[row + srcRight[i]]; sr += ((c shr 16) and 0xFF) * wgt; sg += ((c shr 8) and 0xFF) * wgt; sb += (c and 0xFF) * wgt; ws += wgt }
                // If the pixel's whole row and column are masked, no direction has a source and
                // the original pixel is kept. Alpha is always set opaque.
                tmp[i] = if (ws <= 0f) px[i] else (((sr / ws).toInt().coerceIn(0, 255) shl 16) or ((sg / ws).toInt().coerceIn(0, 255) shl 8) or (sb / ws).toInt().coerceIn(0, 255) or 0xFF000000.toInt())
            }
        }
        for (y in minY..maxY) {
            val row = y * w
            // Only masked pixels are copied back; unmasked entries of tmp were never filled.
            for (x in minX..maxX) if (mask[row + x]) px[row + x] = tmp[row + x]
        }

        // 2 轮 3x3 平滑，消除像素级马赛克
        repeat(2) {
            // The snapshot makes each pass average the previous pass's values. Unmasked neighbours
            // are read but never rewritten, so they anchor the edges. Image borders use fewer
            // samples, e.g. 4 at a corner, and integer division truncates.
            val snap = px.copyOf()
            for (y in minY..maxY) {
                val row = y * w
                for (x in minX..maxX) {
                    if (!mask[row + x]) continue
                    var ra = 0; var ga = 0; var ba = 0; var cnt = 0
                    for (dy in -1..1) for (dx in -1..1) {
                        val nx = x + dx; val ny = y + dy
                        if (nx in 0 until w && ny in 0 until h) { val c = snap[ny * w + nx]; ra += (c shr 16) and 0xFF; ga += (c shr 8) and 0xFF; ba += c and 0xFF; cnt++ }
                    }
                    if (cnt > 0) px[row + x] = ((ra / cnt) shl 16) or ((ga / cnt) shl 8) or (ba / cnt) or 0xFF000000.toInt()
                }
            }
        }
        out.setPixels(px, 0, w, 0, 0, w, h)
        return out
    }
}
