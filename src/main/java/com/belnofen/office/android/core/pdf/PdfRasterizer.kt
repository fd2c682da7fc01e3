/*
 * Renders every page of a PDF file to a bitmap with Android's PdfRenderer, at the width of the
 * chosen Quality while keeping the page's aspect ratio. render opens a read-only descriptor and
 * then handles pages in order: it opens one, draws it on a white bitmap, passes it to the callback
 * and recycles it. The page, the renderer and the descriptor are closed even when a step throws.
 * pageCount opens the file the same way only to read the count.
 */
package com.belnofen.office.android.core.pdf

import android.graphics.Bitmap
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import java.io.File

/**
 * 基于 Android 内置的 [PdfRenderer] 将 PDF 页面逐页渲染为位图。
 */
object PdfRasterizer {

    /** 渲染质量档位（渲染宽度，高度按原页比例等比放大）。 */
    enum class Quality(val widthPx: Int, val label: String) {
        STANDARD(1080, "标清 1080px"),
        HIGH(1440, "高清 1440px"),
        ULTRA(2160, "超清 2160px")
    }

    /**
     * 渲染全部页面。对每页回调 [onPage]（页码从 1 开始、总页数、该页位图）。
     * 回调返回后位图即被回收，调用方若需长期持有请自行拷贝。
     *
     * @return 总页数
     */
    fun render(source: File, quality: Quality, onPage: (index: Int, total: Int, bitmap: Bitmap) -> Unit): Int {
        ParcelFileDescriptor.open(source, ParcelFileDescriptor.MODE_READ_ONLY).use { pfd ->
            val renderer = PdfRenderer(pfd)
            try {
                val total = renderer.pageCount
                repeat(total) { i ->
                    val page = renderer.openPage(i)
                    try {
                        // For a 612×792 page at STANDARD, the scale is 1080/612 ≈ 1.765, so the
                        // height becomes 1397. The width floor of 1 prevents division by zero.
                        val scale = quality.widthPx.toFloat() / page.width.coerceAtLeast(1)
                        val w = quality.widthPx
                        val h = (page.height * scale).toInt().coerceAtLeast(1)
                        val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
                        // Areas the page does not paint would otherwise stay transparent.
                        bitmap.eraseColor(android.graphics.Color.WHITE)
                        page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                        onPage(i + 1, total, bitmap)
                        // The bitmap is freed right after the callback, so the callback must not
                        // keep it.
                        bitmap.recycle()
                    } finally {
                        page.close()
                    }
                }
                return total
            } finally {
                renderer.close()
            }
        }
    }

    /** 取页数；无法打开的文档会抛出异常。 */
    fun pageCount(source: File): Int {
        ParcelFileDescriptor.open(source, ParcelFileDescriptor.MODE_READ_ONLY).use { pfd ->
            PdfRenderer(pfd).use { return it.pageCount }
        }
    }
}
