/*
 * Turns a DOCX file into a PDF with Android's PdfDocument and returns how many pages it wrote.
 * render walks the paragraphs of DocxTextModel in order and takes one of three paths. A run of
 * table paragraphs is drawn once from table text parsed by regex. A paragraph whose drawing
 * resolves to media bytes is drawn as a scaled, centred bitmap. Any other paragraph is wrapped
 * into lines of styled pieces and drawn. Inside render, a vertical cursor y and the current page
 * and canvas are shared state that newPage resets, and Paint objects are cached at object level
 * across calls.
 */
package com.belnofen.office.android.core.pdf

import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument

import com.belnofen.office.android.core.OoxmlZip
import com.belnofen.office.android.core.docx.DocxRun
import com.belnofen.office.android.core.docx.DocxTextModel

import java.io.File
import java.io.IOException
import java.io.OutputStream
import kotlin.math.max

object DocxPdfRenderer {

    /**
     * Page size is in PDF units of 1/72 inch, and MARGIN is kept on all four sides, so the usable
     * width is 595 - 2 * 54 = 487.
     */
    private const val PAGE_WIDTH = 595
    private const val PAGE_HEIGHT = 842
    private const val MARGIN = 54f
    private const val LINE_SPACING = 1.45f
    private const val DEFAULT_TEXT_SIZE = 11f

    /**
     * Only the first image relationship id inside a paragraph is used.
     */
    private val REL_EMBED = Regex("r:embed=\"([^\"]+)\"")
    private val EXTENT = Regex("<wp:extent cx=\"(\\d+)\" cy=\"(\\d+)\"")
    /**
     * Matches only when the Id attribute comes before Target inside a Relationship element.
     */
    private val REL_ID = Regex("<Relationship[^>]*Id=\"([^\"]+)\"[^>]*Target=\"([^\"]+)\"")

    /**
     * Returns the final page number, which equals the page count; output is written only after
     * every page is finished, and the document is closed even if writing throws.
     */
    @Throws(Exception::class)
    fun render(source: File, output: OutputStream): Int {
        val model = DocxTextModel.load(source)
        // Tables and grid widths are parsed on their own from the same XML, so entry i of each
        // list refers to the i-th w:tbl match, and tableIndex pairs them with table runs in
        // document order.
        val tables = parseTables(model.xml)
        val gridWidths = parseGridWidths(model.xml)
        val media = readMedia(source)
        val document = PdfDocument()
        var pageNumber = 1
        var page = document.startPage(pageInfo(pageNumber))
        var canvas = page.canvas
        var y = MARGIN
        var tableIndex = 0

        // The old page must be finished before the next one starts, and canvas must be read again
        // because the old canvas belongs to the finished page.
        fun newPage() {
            document.finishPage(page)
            pageNumber += 1
            page = document.startPage(pageInfo(pageNumber))
            canvas = page.canvas
            y = MARGIN
        }

        // If y = 700 and height = 100, then 800 > 842 - 54 = 788, so a new page starts; content
        // taller than a whole page is still drawn and runs past the margin.
        fun ensureSpace(height: Float) {
            if (y + height > PAGE_HEIGHT - MARGIN) newPage()
        }

        var index = 0
        while (index < model.paragraphs.size) {
            val paragraph = model.paragraphs[index]
            if (paragraph.inTable) {
                // An entire table run is rendered once, then skipped.
                while (index < model.paragraphs.size && model.paragraphs[index].inTable) index += 1
                // When no parsed table is left for this index, the table run is skipped and
                // nothing is drawn.
                tables.getOrNull(tableIndex)?.let { table ->
                    val widths = gridWidths.getOrNull(tableIndex)
                    tableIndex += 1
                    // Both lambdas are passed so drawTable always sees the canvas after a page
                    // break and gets back the reset y, which is MARGIN.
                    y = drawTable(table, widths, MARGIN, y, PAGE_WIDTH - 2 * MARGIN, { canvas }) { newPage(); y }
                }
                continue
            }
            val xml = model.xml.substring(paragraph.start, paragraph.end)
            if ("<w:drawing" in xml || "<w:pict" in xml) {
                val embed = REL_EMBED.find(xml)?.groupValues?.get(1)
                val bytes = embed?.let { media[it] }
                if (bytes != null) {
                    // A decoding error or a null bitmap falls through to the text path below.
                    val image = runCatching { BitmapFactory.decodeByteArray(bytes, 0, bytes.size) }.getOrNull()
                    if (image != null) {
                        val extent = EXTENT.find(xml)
                        val rawW = extent?.groupValues?.get(1)?.toFloatOrNull() ?: 0f
                        val rawH = extent?.groupValues?.get(2)?.toFloatOrNull() ?: 0f
                        val maxW = PAGE_WIDTH - 2 * MARGIN
                        // Extents are in EMU; 12700 EMU per point.
                        var w = if (rawW > 0) rawW / 12700f else maxW
                        // With an extent, the height keeps the extent's ratio: cx = 1270000 and cy
                        // = 635000 give w = 100 and h = 50; without one, the bitmap's own aspect
                        // ratio is used.
                        var h = if (rawH > 0 && rawW > 0) rawH / rawW * w else image.height * w / image.width
                        // Scales down proportionally to fit the width: w = 600 and h = 300 become
                        // w = 487 and h = 243.5.
                        if (w > maxW) { h *= maxW / w; w = maxW }
                        ensureSpace(h)
                        // Centres the image between the margins.
                        val x = (maxW - w) / 2 + MARGIN
                        canvas.drawBitmap(image, Rect(0, 0, image.width, image.height), RectF(x, y, x + w, y + h), Paint(Paint.FILTER_BITMAP_FLAG))
                        y += h + 8f
                        image.recycle()
                        index += 1
                        continue
                    }
                }
            }
            // A paragraph with no text still gets one blank line from layout, so empty paragraphs
            // take vertical space.
            val runs = paragraph.runs.filter { it.text.isNotEmpty() }
            val lines = layout(runs, PAGE_WIDTH - 2 * MARGIN)
            lines.forEach { line ->
                ensureSpace(line.height)
                drawLine(canvas, line, paragraph.alignment, MARGIN, y, PAGE_WIDTH - 2 * MARGIN)
                y += line.height
            }
            // Leaves a 4-point gap after each text paragraph.
            y += 4f
            index += 1
        }

        document.finishPage(page)
        try { document.writeTo(output) } finally { document.close() }
        return pageNumber
    }

    private fun pageInfo(number: Int): PdfDocument.PageInfo =
        PdfDocument.PageInfo.Builder(PAGE_WIDTH, PAGE_HEIGHT, number).create()

    /**
     * A stretch of one run's text on one line, with the paint used both to measure and to draw it.
     */
    private data class Piece(val text: String, val run: DocxRun, val paint: Paint)
    /**
     * width is the sum of the measured character widths; height is the largest line spacing among
     * the runs on the line.
     */
    private data class Line(val pieces: List<Piece>, val width: Float, val height: Float)

    /**
     * Keyed by bold, italic, size and colour; underline is not part of the key because drawLine
     * draws it separately.
     */
    private val paintCache = HashMap<String, Paint>()
    private fun paintFor(run: DocxRun): Paint {
        // Sizes are stored in half-points, so 24 gives 12 points.
        val sizePt = run.format.sizeHalfPoints?.let { it / 2f } ?: DEFAULT_TEXT_SIZE
        // The colour is stored as hex without '#'; a value that can't be parsed becomes black.
        val color = run.format.color?.let { runCatching { Color.parseColor("#$it") }.getOrDefault(Color.BLACK) } ?: Color.BLACK
        val key = "${run.format.bold}|${run.format.italic}|$sizePt|$color"
        return paintCache.getOrPut(key) {
            Paint(Paint.ANTI_ALIAS_FLAG).apply { textSize = sizePt; this.color = color; typeface = Typeface.create(Typeface.SERIF, when { run.format.bold && run.format.italic -> Typeface.BOLD_ITALIC; run.format.bold -> Typeface.BOLD; run.format.italic -> Typeface.ITALIC; else -> Typeface.NORMAL }) }
        }
    }

    /**
     * Greedy wrapping one character at a time, so a line can break inside a word; the default line
     * height is 11 * 1.45 = 15.95.
     */
    private fun layout(runs: List<DocxRun>, maxWidth: Float): List<Line> {
        val lines = ArrayList<Line>()
        var current = ArrayList<Piece>()
        var width = 0f
        var height = DEFAULT_TEXT_SIZE * LINE_SPACING
        fun flush() {
            if (current.isEmpty()) return
            lines.add(Line(ArrayList(current), width, height))
            current = ArrayList()
            width = 0f
            height = DEFAULT_TEXT_SIZE * LINE_SPACING
        }
        runs.forEach { run ->
            val paint = paintFor(run)
            // A 14-point run raises the height of the current line to 14 * 1.45 = 20.3.
            height = max(height, paint.textSize * LINE_SPACING)
            val buffer = StringBuilder()
            run.text.replace('\n', ' ').forEach { ch ->
                val chWidth = paint.measureText(ch.toString())
                // A break happens only when the line already holds something, so a single
                // character wider than maxWidth is still placed on a line by itself.
                if (width + chWidth > maxWidth && (current.isNotEmpty() || buffer.isNotEmpty())) {
                    if (buffer.isNotEmpty()) { current.add(Piece(buffer.toString(), run, paint)); buffer.setLength(0) }
                    flush()
                    // The new line goes on with this run, so it takes the run's height too.
                    height = max(height, paint.textSize * LINE_SPACING)
                }
                // Leading spaces of a line are dropped.
                if (current.isNotEmpty() || buffer.isNotEmpty() || ch != ' ') {
                    buffer.append(ch)
                    width += chWidth
                }
            }
            if (buffer.isNotEmpty()) current.add(Piece(buffer.toString(), run, paint))
        }
        flush()
        // Keeps at least one line so the caller always moves y down.
        if (lines.isEmpty()) lines.add(Line(emptyList(), 0f, DEFAULT_TEXT_SIZE * LINE_SPACING))
        return lines
    }

    /**
     * Only "center", "right" and "end" change the start position; any other value, including null,
     * draws from the left edge.
     */
    private fun drawLine(canvas: Canvas, line: Line, alignment: String?, left: Float, top: Float, maxWidth: Float) {
        var x = left
        when (alignment) {
            "center" -> x += (maxWidth - line.width) / 2f
            "right", "end" -> x = x + maxWidth - line.width
        }
        line.pieces.forEach { piece ->
            val baseline = top - piece.paint.ascent()
            canvas.drawText(piece.text, x, baseline, piece.paint)
            if (piece.run.format.underline) {
                val w = piece.paint.measureText(piece.text)
                // Underline is a filled strip 1.2 points thick, from 2 to 3.2 points below the
                // baseline, in the run's paint.
                canvas.drawRect(x, baseline + 2f, x + w, baseline + 3.2f, piece.paint)
            }
            x += piece.paint.measureText(piece.text)
        }
    }

    /**
     * Maps each relationship id whose target contains "media/" to that part's bytes; if an error
     * occurs, whatever was collected so far is returned.
     */
    private fun readMedia(source: File): Map<String, ByteArray> {
        val result = HashMap<String, ByteArray>()
        runCatching {
            OoxmlZip(source).use { zip ->
                val rels = zip.text("word/_rels/document.xml.rels") ?: return result
                val pairs = REL_ID
                    .findAll(rels).map { it.groupValues[1] to it.groupValues[2] }.toList()
                pairs.forEach { (id, target) ->
                    if ("media/" in target) zip.bytes(OoxmlZip.normalize("word", target))?.let { result[id] = it }
                }
            }
        }
        return result
    }

    /**
     * Returns one list of gridCol widths per w:tbl match, or an empty list when a table has no
     * grid; drawTable uses only their proportions.
     */
    fun parseGridWidths(xml: String): List<List<Float>> {
        val tables = ArrayList<List<Float>>()
        val tblRegex = Regex("<w:tbl(?:\\s[^>]*)?>([\\s\\S]*?)</w:tbl>")
        val gridRegex = Regex("<w:tblGrid>([\\s\\S]*?)</w:tblGrid>")
        val colRegex = Regex("<w:gridCol[^>]*w:w=\"(\\d+)\"")
        tblRegex.findAll(xml).forEach { table ->
            val grid = gridRegex.find(table.groupValues[1])?.groupValues?.get(1) ?: ""
            tables.add(colRegex.findAll(grid).map { it.groupValues[1].toFloat() }.toList())
        }
        return tables
    }

    /**
     * Each cell's text is its w:t contents joined, unescaped and trimmed; rows with no cells and
     * tables with no rows are dropped.
     */
    @Throws(IOException::class)
    fun parseTables(xml: String): List<List<List<String>>> {
        val tables = ArrayList<List<List<String>>>()
        val tableRegex = Regex("<w:tbl(?:\\s[^>]*)?>([\\s\\S]*?)</w:tbl>")
        val rowRegex = Regex("<w:tr(?:\\s[^>]*)?>([\\s\\S]*?)</w:tr>")
        val cellRegex = Regex("<w:tc(?:\\s[^>]*)?>([\\s\\S]*?)</w:tc>")
        val textRegex = Regex("<w:t(?:\\s[^>]*)?>([\\s\\S]*?)</w:t>")
        tableRegex.findAll(xml).forEach { table ->
            val rows = ArrayList<List<String>>()
            rowRegex.findAll(table.groupValues[1]).forEach { row ->
                val cells = ArrayList<String>()
                cellRegex.findAll(row.groupValues[1]).forEach { cell ->
                    cells.add(textRegex.findAll(cell.groupValues[1]).joinToString("") { DocxTextModel.unescape(it.groupValues[1]) }.trim())
                }
                if (cells.isNotEmpty()) rows.add(cells)
            }
            if (rows.isNotEmpty()) tables.add(rows)
        }
        return tables
    }

    /**
     * Returns the y position below the table; rows are never split, and each cell is drawn on
     * whichever canvas canvasRef returns at that moment.
     */
    private fun drawTable(
        rows: List<List<String>>,
        gridWidths: List<Float>?,
        left: Float,
        top: Float,
        maxWidth: Float,
        canvasRef: () -> Canvas,
        newPage: () -> Float
    ): Float {
        if (rows.isEmpty()) return top
        // The column count is the widest row; shorter rows get empty cells.
        val columns = rows.maxOf { it.size }.coerceAtLeast(1)
        val cellWidths = FloatArray(columns) { maxWidth / columns }
        // Grid widths are used only if their count matches: grid widths 2000 and 1000 with
        // maxWidth 487 give 324.67 and 162.33.
        if (gridWidths != null && gridWidths.size == columns) {
            val total = gridWidths.sum().takeIf { it > 0f }
            if (total != null) for (i in 0 until columns) cellWidths[i] = gridWidths[i] / total * maxWidth
        }
        val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textSize = 10f; color = Color.BLACK; typeface = Typeface.create(Typeface.SERIF, Typeface.NORMAL) }
        val headerPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textSize = 10f; color = Color.BLACK; typeface = Typeface.create(Typeface.SERIF, Typeface.BOLD) }
        val borderPaint = Paint().apply { style = Paint.Style.STROKE; strokeWidth = 0.8f; color = Color.parseColor("#808080") }
        val fillPaint = Paint().apply { color = Color.parseColor("#F1F5F4") }
        var y = top
        rows.forEachIndexed { rowIndex, row ->
            val isHeader = rowIndex == 0
            val paint = if (isHeader) headerPaint else textPaint
            val cellLines = (0 until columns).map { col -> wrap(row.getOrNull(col) ?: "", cellWidths[col] - 10f, paint) }
            // Each cell line takes 15 points, plus 10 points of padding, so three lines give 55.
            val cellHeight = (cellLines.maxOf { it.size }.coerceAtLeast(1) * 15f) + 10f
            // A row that doesn't fit moves whole to a new page; a row taller than a page
            // overflows.
            if (y + cellHeight > PAGE_HEIGHT - MARGIN) { y = newPage() }
            var x = left
            for (col in 0 until columns) {
                val right = x + cellWidths[col]
                val c = canvasRef()
                if (isHeader) c.drawRect(x, y, right, y + cellHeight, fillPaint)
                c.drawRect(x, y, right, y + cellHeight, borderPaint)
                // The first baseline sits 16 points below the top of the row.
                var ty = y + 5f + 15f - 4f
                cellLines[col].forEach { line ->
                    c.drawText(line, x + 5f, ty, paint)
                    ty += 15f
                }
                x = right
            }
            y += cellHeight
        }
        // Leaves 10 points after the table.
        return y + 10f
    }

    /**
     * Wraps at any character, not at word breaks; blank text gives one empty line so every cell
     * has a height.
     */
    private fun wrap(text: String, maxWidth: Float, paint: Paint): List<String> {
        if (text.isBlank()) return listOf("")
        val lines = ArrayList<String>()
        val buffer = StringBuilder()
        text.forEach { ch ->
            if (paint.measureText(buffer.toString() + ch) > maxWidth && buffer.isNotEmpty()) {
                lines.add(buffer.toString()); buffer.clear()
            }
            buffer.append(ch)
        }
        if (buffer.isNotEmpty()) lines.add(buffer.toString())
        return lines.ifEmpty { listOf("") }
    }

}
