package com.belnofen.office.android.core.pdf

import android.graphics.Paint
import android.graphics.text.TextRunShaper
import android.os.Build
import com.tom_roush.fontbox.ttf.TTFParser
import com.tom_roush.pdfbox.multipdf.PDFMergerUtility
import com.tom_roush.pdfbox.multipdf.Splitter
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.PDPage
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle
import com.tom_roush.pdfbox.pdmodel.font.PDFont
import com.tom_roush.pdfbox.pdmodel.font.PDType0Font
import com.tom_roush.pdfbox.pdmodel.font.PDType1Font
import com.tom_roush.pdfbox.pdmodel.graphics.image.PDImageXObject
import com.tom_roush.pdfbox.pdmodel.graphics.state.PDExtendedGraphicsState
import com.tom_roush.pdfbox.util.Matrix

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.OutputStream

/** Utility PDF operations built on PdfBox-Android. Input size is capped. */
object PdfToolbox {

    private const val MAX_BYTES = 80L * 1024 * 1024

    fun pageCount(source: File): Int = PDDocument.load(source).use { it.numberOfPages }

    /** Merge all [sources] in order and write the result PDF to [output]. */
    fun merge(sources: List<File>, output: OutputStream) {
        require(sources.isNotEmpty()) { "请至少选择一个 PDF" }
        sources.forEach { checkSize(it) }
        val merger = PDFMergerUtility()
        val tmp = File.createTempFile("merge", ".pdf")
        try {
            sources.forEach { merger.addSource(it) }
            merger.destinationFileName = tmp.absolutePath
            merger.mergeDocuments(null)
            // The merged bytes go through a temporary file. It is deleted below even if the
            // merge fails.
            tmp.inputStream().use { it.copyTo(output) }
        } finally {
            tmp.delete()
        }
    }

    /** Split [source] one page per PDF. [sink] receives (pageIndex1Based, bytes). */
    fun splitPerPage(source: File, sink: (Int, ByteArray) -> Unit) {
        checkSize(source)
        PDDocument.load(source).use { doc ->
            val pages = Splitter().split(doc)
            try {
                pages.forEachIndexed { i, page ->
                    ByteArrayOutputStream().use { baos ->
                        page.save(baos)
                        sink(i + 1, baos.toByteArray())
                    }
                    page.close()
                }
            } finally {
                // A failed save or sink would leave this page and the later ones open. Closing a
                // closed page does nothing.
                pages.forEach { it.close() }
            }
        }
    }

    /** Build a PDF from images, one image per page (fit within A4, aspect preserved). */
    fun imagesToPdf(images: List<File>, output: OutputStream) {
        require(images.isNotEmpty()) { "请至少选择一张图片" }
        PDDocument().use { doc ->
            images.forEach { imgFile ->
                checkSize(imgFile)
                val image = PDImageXObject.createFromFile(imgFile.absolutePath, doc)
                val page = PDPage(PDRectangle.A4)
                doc.addPage(page)
                val pageW = page.mediaBox.width
                val pageH = page.mediaBox.height
                val margin = 24f
                // For A4 with a 24 pt margin and a 1000 × 500 image, scale = min(547 / 1000, 794 /
                // 500) ≈ 0.547. Images smaller than the box are scaled up.
                val scale = minOf(
                    (pageW - 2 * margin) / image.width,
                    (pageH - 2 * margin) / image.height,
                )
                val w = image.width * scale
                val h = image.height * scale
                PDPageContentStream(doc, page).use { cs ->
                    cs.drawImage(image, (pageW - w) / 2f, (pageH - h) / 2f, w, h)
                }
            }
            doc.save(output)
        }
    }

    /** Stamp a diagonal semi-transparent text watermark across every page. */
    fun watermark(source: File, text: String, output: OutputStream) {
        checkSize(source)
        val content = text.ifBlank { "One Office" }
        PDDocument.load(source).use { doc ->
            val runs = watermarkRuns(doc, content)
            doc.pages.forEach { page ->
                val w = page.mediaBox.width.toDouble()
                val h = page.mediaBox.height.toDouble()
                // A4 (595 × 842) gives 595 / 12 ≈ 49.6. Very small or very large pages are clamped
                // to 18–64.
                val fontSize = (minOf(w, h) / 12.0).coerceIn(18.0, 64.0).toFloat()
                val alpha = 0.18f
                val gs = PDExtendedGraphicsState().apply { nonStrokingAlphaConstant = alpha }
                // APPEND keeps the existing page content. The final true resets its graphics state
                // first, so earlier transforms do not skew the watermark.
                PDPageContentStream(
                    doc, page,
                    PDPageContentStream.AppendMode.APPEND, true, true,
                ).use { cs ->
                    cs.saveGraphicsState()
                    cs.setGraphicsStateParameters(gs)
                    // Rotates 35 degrees and moves the origin to the page centre, so text drawn at
                    // (0, 0) is centred on the page. Other pages may have different sizes, so this
                    // is computed for each page.
                    val m = Matrix.getRotateInstance(Math.toRadians(35.0), (w / 2).toFloat(), (h / 2).toFloat())
                    cs.transform(m)
                    cs.beginText()
                    // Font widths are in thousandths of the font size. A width of 5000 at size 50
                    // gives 250 points.
                    val tw = runs.sumOf { (font, part) -> font.getStringWidth(part).toDouble() }.toFloat() / 1000f * fontSize
                    // Moves back by half the text width along the rotated baseline, which centres
                    // the string on the page midpoint.
                    cs.newLineAtOffset(-tw / 2f, 0f)
                    runs.forEach { (font, part) -> cs.setFont(font, fontSize); cs.showText(part) }
                    cs.endText()
                    cs.restoreGraphicsState()
                }
            }
            doc.save(output)
        }
    }

    /**
     * [text] cut into runs of one font each: Helvetica Bold where it can encode a character, and
     * for the others (Chinese, for example) a TrueType font with a glyph for each of them,
     * embedded as a subset. That font is the first such one among those Android shapes the text
     * with, then the rest of their folder (/system/fonts before API 31); pdfbox cannot embed CFF
     * outlines (.otf, .ttc). With no such font, Helvetica stays and the stamp fails as before.
     */
    private fun watermarkRuns(doc: PDDocument, text: String): List<Pair<PDFont, String>> {
        val chars = text.codePoints().toArray().map { String(Character.toChars(it)) }
        val other = chars.filter { runCatching { PDType1Font.HELVETICA_BOLD.encode(it) }.isFailure }.joinToString("")
        val shaped = if (other.isNotEmpty() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) TextRunShaper.shapeTextRun(other, 0, other.length, 0, other.length, 0f, 0f, false, Paint()) else null
        val used = shaped?.let { s -> (0 until s.glyphCount()).mapNotNull { s.getFont(it).file } }.orEmpty()
        val folder = if (other.isEmpty()) emptyList() else (used.firstOrNull()?.parentFile ?: File("/system/fonts")).listFiles()?.sorted().orEmpty()
        val file = (used + folder).distinct().filter { it.name.endsWith(".ttf") }.firstOrNull { f ->
            runCatching { TTFParser().parse(f).use { ttf -> other.codePoints().allMatch { ttf.unicodeCmapLookup.getGlyphId(it) > 0 } } }.getOrDefault(false)
        }
        val font = file?.let { PDType0Font.load(doc, it) } ?: PDType1Font.HELVETICA_BOLD
        val runs = ArrayList<Pair<PDFont, StringBuilder>>()
        chars.forEach { c ->
            val f = if (c in other) font else PDType1Font.HELVETICA_BOLD
            if (runs.lastOrNull()?.first != f) runs += f to StringBuilder()
            runs.last().second.append(c)
        }
        return runs.map { (f, part) -> f to part.toString() }
    }

    private fun checkSize(file: File) {
        // The limit is 83,886,080 bytes. A missing file reports a length of 0 and passes this
        // check.
        if (file.length() > MAX_BYTES) {
            throw IllegalArgumentException("文件过大（>80 MB），暂不支持处理")
        }
    }
}
