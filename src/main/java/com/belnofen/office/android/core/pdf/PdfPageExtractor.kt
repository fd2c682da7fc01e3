/*
 * Builds a new PDF from chosen pages of a source file. It first tries a PDFBox page import, and if
 * that throws, it renders the same pages to bitmaps instead. Both paths get the page list sorted
 * and de-duplicated, so the requested order and any repeats are lost. Each path opens and closes
 * its own handles to the source and writes to the caller's stream only after the whole document is
 * built, and neither closes that stream.
 */
package com.belnofen.office.android.core.pdf

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.pdf.PdfDocument
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader
import com.tom_roush.pdfbox.pdmodel.PDDocument
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.OutputStream
import kotlin.ranges.coerceAtLeast

/**
 * 根据 1-based 页码列表生成新 PDF。
 *
 * 默认保持原始 PDF 页内容并导入新文档；矢量导入失败（如加密、结构异常或 PDFBox
 * 运行期失败）时，退到 PdfRenderer → Bitmap 的 2x 栅格版本。[Result.mode] 表明结果是否已变成图片。
 */
object PdfPageExtractor {

    enum class Mode { VECTOR, BITMAP }

    /**
     * pages counts the pages written to the output.
     */
    data class Result(val pages: Int, val mode: Mode)

    fun extract(
        context: Context,
        source: File,
        pages: List<Int>,
        output: OutputStream
    ): Result {
        /**
         * For example, [5,2,2] becomes [2,5].
         */
        val sorted = pages.distinct().sorted()
        require(sorted.isNotEmpty()) { "未选择页面" }
        /**
         * A failed resource-loader init is ignored here; any failure it causes later in the vector
         * path still leads to the bitmap path.
         */
        runCatching { PDFBoxResourceLoader.init(context.applicationContext) }
        /**
         * getOrElse catches anything the vector path throws, including an out-of-range page. For a
         * bad page, the bitmap path then throws its own out-of-bounds error to the caller.
         */
        return runCatching { extractVector(source, sorted, output) }
            .getOrElse { extractBitmap(source, sorted, output) }
    }

    private fun extractVector(source: File, pages: List<Int>, output: OutputStream): Result {
        PDDocument.load(source).use { input ->
            if (input.isEncrypted) throw IllegalStateException("加密 PDF 暂不支持提取")
            // save runs inside the input's use block, so the source document is still open while
            // the imported pages are written.
            PDDocument().use { extracted ->
                pages.forEach { pageNumber ->
                    val index = pageNumber - 1
                    if (index !in 0 until input.numberOfPages) throw IndexOutOfBoundsException("页码越界：$pageNumber")
                    extracted.importPage(input.getPage(index))
                }
                if (extracted.numberOfPages == 0) throw IllegalStateException("没有可写入的页面")
                // Saved to memory first, so a save that fails partway leaves the output untouched
                // for the bitmap fallback.
                ByteArrayOutputStream().also { extracted.save(it) }.writeTo(output)
                return Result(extracted.numberOfPages, Mode.VECTOR)
            }
        }
    }

    private fun extractBitmap(source: File, pages: List<Int>, output: OutputStream): Result {
        val descriptor = ParcelFileDescriptor.open(source, ParcelFileDescriptor.MODE_READ_ONLY)
        // If the constructor fails, the finally block below has not been entered yet, so the
        // descriptor must be closed here.
        val renderer = try { PdfRenderer(descriptor) } catch (e: Exception) { descriptor.close(); throw e }
        val document = PdfDocument()
        try {
            pages.forEachIndexed { offset, pageNumber ->
                val index = pageNumber - 1
                if (index !in 0 until renderer.pageCount) throw IndexOutOfBoundsException("页码越界：$pageNumber")
                renderer.openPage(index).use { page ->
                    val width = (page.width * 2f).toInt().coerceAtLeast(1)
                    val height = (page.height * 2f).toInt().coerceAtLeast(1)
                    // A new ARGB bitmap starts transparent, so it is filled with white first and
                    // unpainted areas come out white rather than clear.
                    val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }
                    page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_PRINT)
                    // The output page takes the bitmap's pixel size as its dimensions, so it is
                    // twice the source page's size, and its page numbers run 1, 2, 3 in order.
                    val outputPage = document.startPage(PdfDocument.PageInfo.Builder(width, height, offset + 1).create())
                    outputPage.canvas.drawBitmap(bitmap, 0f, 0f, null)
                    document.finishPage(outputPage)
                    // Each bitmap is freed before the next page is rendered, so only one full-size
                    // bitmap is held at a time.
                    bitmap.recycle()
                }
            }
            document.writeTo(output)
            return Result(pages.size, Mode.BITMAP)
        } finally {
            // Each close is wrapped separately, so one failing close neither skips the others nor
            // replaces an exception already being thrown.
            runCatching { document.close() }
            runCatching { renderer.close() }
            runCatching { descriptor.close() }
        }
    }
}
