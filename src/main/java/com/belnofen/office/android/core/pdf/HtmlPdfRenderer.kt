/*
 * Turns the HTML from the spreadsheet and slide parsers into PDF with Android's PdfDocument,
 * reading its structure with regular expressions instead of an HTML parser. For sheets,
 * extractSheets turns each table into rows of plain cell text plus any column widths, and
 * renderSheets draws them as bordered grids on portrait A4 pages. When a row will not fit, it
 * starts a new page and repeats the header row. For slides, renderSlides gives each slide div its
 * own landscape page and draws base64 images, then shape text, scaled from a 960px viewport. Both
 * renderers write to the given stream, close the document and return a page count of at least 1.
 */
package com.belnofen.office.android.core.pdf

import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import android.util.Base64
import java.io.OutputStream
import kotlin.text.Regex

// Lightweight HTML -> PDF renderers for the HTML produced by the
// Excel/PowerPoint parsers.
object HtmlPdfRenderer {

    /**
     * Sizes are in PDF points (1/72 inch); renderSlides swaps them to get a landscape page.
     */
    private const val A4_WIDTH = 595 // pt
    private const val A4_HEIGHT = 842 // pt
    private const val MARGIN = 36f

    // ---- Excel sheet structure -------------------------------------------

    data class SheetTable(val rows: List<List<String>>, val colWidths: List<Float>)

    // Parses the <table><tr><td>... structure emitted by XlsxParser; tables
    // without any non-empty row are skipped.
    fun extractSheets(html: String): List<SheetTable> {
        /**
         * The lazy [\s\S]*? lets a match span newlines and stop at the first closing tag that
         * follows.
         */
        val tableRe = Regex("<table>([\\s\\S]*?)</table>")
        val rowRe = Regex("<tr[^>]*>([\\s\\S]*?)</tr>")
        val cellRe = Regex("<t[dh][^>]*>([\\s\\S]*?)</t[dh]>")
        /**
         * Only this exact attribute form with whole-pixel widths is read; widths written any other
         * way fall back to equal columns in renderSheets.
         */
        val colRe = Regex("<col style=\"width:(\\d+)px\">")

        return tableRe.findAll(html).mapNotNull { tableMatch ->
            val body = tableMatch.groupValues[1]
            // A row with cells counts even when every cell is blank. A table whose rows hold no
            // cells at all yields null and is dropped.
            val rows = rowRe.findAll(body).map { row ->
                cellRe.findAll(row.groupValues[1]).map { unescape(it.groupValues[1]) }.toList()
            }.filter { it.isNotEmpty() }.toList()
            if (rows.isEmpty()) return@mapNotNull null
            // Widths are collected from anywhere in the table body, in document order.
            val widths = colRe.findAll(body).map { it.groupValues[1].toFloat() }.toList()
            SheetTable(rows, widths)
        }.toList()
    }

    /**
     * newPage is called before the sheet loop, so input with no tables still produces one blank
     * page.
     */
    fun renderSheets(html: String, output: OutputStream): Int {
        val sheets = extractSheets(html)
        val document = PdfDocument()
        var pageNo = 0
        // These vars are shared and mutated by the nested newPage and drawRow functions.
        var currentPage: PdfDocument.Page? = null
        var canvas: Canvas? = null
        var y = MARGIN

        val cellPadding = 3f
        val rowHeight = 20f
        val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            textSize = 9f
            color = Color.BLACK
            typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL)
        }
        val boldPaint = Paint(textPaint).apply {
            typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
        }
        val borderPaint = Paint().apply {
            style = Paint.Style.STROKE
            strokeWidth = 0.6f
            color = Color.parseColor("#B0BEC5")
        }

        // PdfDocument allows only one open page, so the previous page is finished before the next
        // one starts.
        fun newPage() {
            currentPage?.let { document.finishPage(it) }
            pageNo++
            val info = PdfDocument.PageInfo.Builder(A4_WIDTH, A4_HEIGHT, pageNo).create()
            currentPage = document.startPage(info)
            canvas = currentPage?.canvas
            y = MARGIN
        }

        // Vertical usable range (points).
        val bottomLimit = A4_HEIGHT - MARGIN

        // Rows are 20pt high and usable height runs from 36 to 806. A row fits while y is at most
        // 786, so y = 36 + 20k gives 38 rows per page (k = 0..37). The recursive header draw
        // cannot overflow again because newPage has reset y to MARGIN.
        fun drawRow(cells: List<String>, bold: Boolean, headerRow: List<String>, colWidths: List<Float>, colCount: Int) {
            if (y + rowHeight > bottomLimit) {
                newPage()
                // The header row itself is not repeated, or it would be drawn twice.
                if (cells !== headerRow) drawRow(headerRow, true, headerRow, colWidths, colCount) // re-repeat header row
            }
            // canvas is null only if no page was started; in that case nothing is drawn.
            val pageCanvas = canvas ?: return
            var x = MARGIN
            for (i in 0 until colCount) {
                val w = colWidths[i]
                pageCanvas.drawRect(x, y, x + w, y + rowHeight, borderPaint)
                // Rows shorter than colCount still get empty bordered cells.
                val text = cells.getOrNull(i).orEmpty()
                if (text.isNotEmpty()) {
                    val paint = if (bold) boldPaint else textPaint
                    var drawText = text
                    // Drops one trailing character at a time until the text fits the width less
                    // padding on both sides. It always keeps at least one character, even if that
                    // character overflows.
                    while (drawText.length > 1 && paint.measureText(drawText) > w - cellPadding * 2) {
                        drawText = drawText.dropLast(1)
                    }
                    // The baseline sits 6pt above the bottom edge of the row.
                    pageCanvas.drawText(drawText, x + cellPadding, y + rowHeight - 6f, paint)
                }
                x += w
            }
            y += rowHeight
        }

        newPage()

        for (sheet in sheets) {
            if (sheet.rows.isEmpty()) continue
            // colCount comes from the widest row and is at least 1, so the division below never
            // divides by zero.
            val colCount = sheet.rows.maxOf { it.size }.coerceAtLeast(1)
            // 595 - 2 * 36 = 523pt of drawable width.
            val totalWidth = A4_WIDTH - MARGIN * 2
            // The first colCount source widths are scaled to fill the page width: widths 100 and
            // 300 become 130.75 and 392.25. Extra widths are ignored, and the floor on the sum
            // guards against all-zero widths.
            val colWidths = if (sheet.colWidths.size >= colCount) {
                sheet.colWidths.take(colCount).let { widths ->
                    val sum = widths.sum().coerceAtLeast(1f)
                    widths.map { it / sum * totalWidth }
                }
            } else {
                // With too few widths, columns split evenly: 3 columns get about 174.33pt each.
                List(colCount) { totalWidth / colCount }
            }

            // The first row is always treated as the header: it is drawn bold and repeated after
            // page breaks.
            val header = sheet.rows.first()
            drawRow(header, true, header, colWidths, colCount)
            for (r in 1 until sheet.rows.size) {
                drawRow(sheet.rows[r], false, header, colWidths, colCount)
            }
            // Blank gap between sheets.
            y += rowHeight * 0.7f
        }

        // The open page must be finished before writeTo. close runs even if the write throws.
        currentPage?.let { document.finishPage(it) }
        try { document.writeTo(output) } finally { document.close() }
        return pageNo.coerceAtLeast(1)
    }

    private fun unescape(value: String): String {
        // &amp; is decoded last so that "&amp;lt;" becomes "&lt;", not "<".
        return value.replace(Regex("<[^>]+>"), "")
            .replace("&nbsp;", " ")
            .replace("&lt;", "<")
            .replace("&gt;", ">")
            .replace("&quot;", "\"")
            .replace("&#39;", "'")
            .replace("&amp;", "&")
            .trim()
    }

    // ---- PowerPoint slide structure -------------------------------------

    fun renderSlides(html: String, output: OutputStream): Int {
        val document = PdfDocument()
        // scale = 842 / 960 ≈ 0.877, so a shape at left:100px is drawn at about 87.7pt.
        val viewportWidth = 960f
        // Landscape A4 pages; the 960px-wide HTML slide viewport is scaled
        // to the page width.
        val pageWidth = A4_HEIGHT
        val pageHeight = A4_WIDTH
        val scale = pageWidth / viewportWidth

        // The lookahead ends each slide at the next slide div, the closing </div></body>, or the
        // end of input, without consuming that text. If nothing matches, the whole HTML is
        // rendered as one slide.
        val slideRe = Regex("<div class=\"slide\"[^>]*>([\\s\\S]*?)(?=<div class=\"slide\"|</div></body>|\$)")
        // Matches only when style comes before src and the source is a base64 data URI.
        val picRe = Regex("<img class=\"pic\"[^>]*style=\"([^\"]*)\"[^>]*src=\"data:([^;]+);base64,([^\"]+)\"\\s*>")
        // A shape's content runs up to its first closing </div>.
        val shapeRe = Regex("<div class=\"shape\"[^>]*style=\"([^\"]*)\"[^>]*>([\\s\\S]*?)</div>")
        val pTextRe = Regex("<p[^>]*>([\\s\\S]*?)</p>")

        val slides = slideRe.findAll(html).map { it.groupValues[1] }.toList().ifEmpty { listOf(html) }

        var pageNo = 0
        for (slideHtml in slides) {
            pageNo++
            val info = PdfDocument.PageInfo.Builder(pageWidth, pageHeight, pageNo).create()
            val page = document.startPage(info)
            val canvas = page.canvas
            canvas.drawColor(Color.WHITE)

            // Images.
            for (picMatch in picRe.findAll(slideHtml)) {
                val style = picMatch.groupValues[1]
                val base64 = picMatch.groupValues[3]
                // A decode exception or a null bitmap skips just this image.
                val bitmap = runCatching {
                    val bytes = Base64.decode(base64, Base64.DEFAULT)
                    BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                }.getOrNull() ?: continue
                val left = styleValue(style, "left") * scale
                val top = styleValue(style, "top") * scale
                val width = styleValue(style, "width") * scale
                val height = styleValue(style, "height") * scale
                // A null source rect stretches the whole bitmap into the scaled box. A missing
                // width or height defaults to 0 and gives an empty box.
                canvas.drawBitmap(
                    bitmap,
                    null,
                    android.graphics.RectF(left, top, left + width, top + height),
                    Paint(Paint.FILTER_BITMAP_FLAG),
                )
                // Each bitmap is used once, so its pixel memory is released right after drawing.
                bitmap.recycle()
            }

            // Shapes / text.
            for (shapeMatch in shapeRe.findAll(slideHtml)) {
                val style = shapeMatch.groupValues[1]
                val inner = shapeMatch.groupValues[2]
                val left = styleValue(style, "left") * scale
                val top = styleValue(style, "top") * scale
                // The 40pt floor leaves the wrapping loop room for at least some text.
                val width = (styleValue(style, "width") * scale).coerceAtLeast(40f)
                // font-size is read in px (default 18), so the default becomes about 15.8pt, with
                // a floor of 6pt.
                val fontPt = styleValue(style, "font-size", 18f) * scale
                val textSize = fontPt.coerceAtLeast(6f)

                val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    this.textSize = textSize
                    color = Color.BLACK
                    typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL)
                }

                // Each <p> is one paragraph; a shape without <p> tags is treated as a single
                // paragraph.
                val lines = pTextRe.findAll(inner).map { stripTags(it.groupValues[1]) }.toList()
                    .ifEmpty { listOf(stripTags(inner)) }
                // The first baseline sits one text size below the top of the shape.
                var lineY = top + textSize
                for (line in lines) {
                    // An empty paragraph still advances one 1.3× line height.
                    if (line.isEmpty()) { lineY += textSize * 1.3f; continue }
                    // Naive character wrapping within shape width.
                    val sb = StringBuilder()
                    for (ch in line) {
                        val probe = sb.toString() + ch
                        // Wrapping happens character by character. The sb.isNotEmpty check stops a
                        // single character wider than the shape from looping; that character is
                        // drawn anyway.
                        if (textPaint.measureText(probe) > width && sb.isNotEmpty()) {
                            canvas.drawText(sb.toString(), left, lineY, textPaint)
                            lineY += textSize * 1.3f
                            sb.clear()
                        }
                        sb.append(ch)
                    }
                    if (sb.isNotEmpty()) {
                        canvas.drawText(sb.toString(), left, lineY, textPaint)
                        lineY += textSize * 1.3f
                    }
                }
            }

            document.finishPage(page)
        }

        try { document.writeTo(output) } finally { document.close() }
        return pageNo.coerceAtLeast(1)
    }

    private fun stripTags(value: String): String =
        value.replace(Regex("<[^>]+>"), "").trim()

    private fun styleValue(style: String, key: String, default: Float = 0f): Float {
        // Only px values are matched, with an optional minus sign and decimals: "left: 120.5px"
        // gives 120.5. Other units, or a missing key, return default.
        val match = Regex("$key:\\s*(-?\\d+(?:\\.\\d+)?)px").find(style) ?: return default
        return match.groupValues[1].toFloatOrNull() ?: default
    }
}
