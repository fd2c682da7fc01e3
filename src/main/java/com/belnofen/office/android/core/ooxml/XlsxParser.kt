/*
 * Builds an HTML preview of an .xlsx workbook by reading the shared string table, the sheet list
 * and the workbook relationships from the OOXML package, then rendering each sheet as a table with
 * tab buttons to switch between them. parse() does all reading inside one open package; each
 * sheet's XML is read by separate pull-parser passes, once for column widths, once for merge
 * ranges and once for cells, and a regex pass then pads short rows. Merge ranges and cell
 * positions meet through "row:col" string keys, with a 1-based row and a 0-based column. Output is
 * capped at MAX_ROWS rows and MAX_COLS columns, and renderSheet records any cut in the instance
 * fields that parse later reads for the label and warnings.
 */
package com.belnofen.office.android.core.ooxml

import android.util.Xml
import com.belnofen.office.android.core.HtmlTemplate
import com.belnofen.office.android.core.OoxmlZip
import com.belnofen.office.android.core.PreviewContent
import com.belnofen.office.android.core.RenderMode
import com.belnofen.office.android.core.TextUtil
import java.io.File
import java.io.StringReader
import org.xmlpull.v1.XmlPullParser

class XlsxParser(private val file: File) {
    /**
     * Gets one entry per truncated sheet from renderSheet and is returned by parse as-is; nothing
     * here clears it, so a second parse on the same instance keeps earlier entries.
     */
    private val warnings = mutableListOf<String>()
    private var truncated = false

    /**
     * Returns a failure preview only when xl/workbook.xml cannot be read; missing relationships or
     * sheet parts only drop that sheet's content.
     */
    fun parse(): PreviewContent {
        val sheetTabs = StringBuilder()
        val sheetContent = StringBuilder()
        var sheetCount = 0

        OoxmlZip(file).use { pkg ->
            val shared = parseSharedStrings(pkg)
            val workbook = pkg.text("xl/workbook.xml")
                ?: return PreviewContent(
                    html = HtmlTemplate.wrap("<p class=\"empty\">无法读取工作簿</p>", file.name, RenderMode.SHEETS),
                    pageLabel = "解析失败",
                    warnings = listOf("缺少 xl/workbook.xml"),
                    outline = emptyList(),
                    mode = RenderMode.SHEETS,
                )
            val rels = parseRelationships(pkg, "xl/_rels/workbook.xml.rels")
            val sheets = parseSheets(workbook)
            // Counts every sheet listed with an rId, including ones skipped below, so the label
            // can report more sheets than are rendered.
            sheetCount = sheets.size

            sheets.forEachIndexed { index, (name, rid) ->
                sheetTabs.append("<button class=\"sheet-tab")
                    .append(if (index == 0) " active" else "")
                    .append("\" onclick=\"showSheet(").append(index).append(")\">")
                    .append(TextUtil.escapeHtml(name)).append("</button>")

                // These labelled returns act as continue: the tab button is already written, so a
                // sheet with no relationship or part keeps its tab but gets no sheet-N div, while
                // the other tabs keep their index.
                val target = rels[rid] ?: return@forEachIndexed
                val path = OoxmlZip.normalize("xl", target)
                val xml = pkg.text(path) ?: return@forEachIndexed
                sheetContent.append("<div class=\"sheet")
                    .append(if (index == 0) " active" else "")
                    .append("\" id=\"sheet-").append(index).append("\" data-path=\"")
                    .append(TextUtil.escapeHtml(path)).append("\">")
                renderSheet(xml, shared, sheetContent)
                sheetContent.append("</div>")
            }
        }

        // When no sheet produced content, the collected tab buttons are dropped as well.
        val body = if (sheetContent.isEmpty()) {
            "<p class=\"empty\">工作簿中没有可预览的工作表</p>"
        } else {
            """<div class="sheet-tabs">$sheetTabs</div>$sheetContent"""
        }

        return PreviewContent(
            html = HtmlTemplate.wrap(body, file.name, RenderMode.SHEETS),
            pageLabel = "${sheetCount} 个工作表${if (truncated) " · 已截断" else ""}",
            warnings = warnings,
            outline = emptyList(),
            mode = RenderMode.SHEETS,
        )
    }

    /**
     * The list index equals the number a cell of type s stores, because entries are added in
     * document order. Text of every t inside an si is concatenated, which joins rich-text runs
     * into one string. A missing part gives an empty list, and such cells then show as empty.
     */
    private fun parseSharedStrings(pkg: OoxmlZip): List<String> {
        val xml = pkg.text("xl/sharedStrings.xml") ?: return emptyList()
        val values = mutableListOf<String>()
        val parser = Xml.newPullParser().apply { setInput(StringReader(xml)) }
        var inSi = false
        var inT = false
        // Phonetic reading runs (rPh) carry their own t elements, which are not part of the value.
        var inPhonetic = false
        var current = StringBuilder()
        var event = parser.eventType
        while (event != XmlPullParser.END_DOCUMENT) {
            when (event) {
                XmlPullParser.START_TAG -> when (parser.name) {
                    "si" -> { inSi = true; current = StringBuilder() }
                    "t" -> inT = true
                    "rPh" -> inPhonetic = true
                }
                XmlPullParser.TEXT -> if (inSi && inT && !inPhonetic) current.append(parser.text.orEmpty())
                XmlPullParser.END_TAG -> when (parser.name) {
                    "t" -> inT = false
                    "rPh" -> inPhonetic = false
                    "si" -> { values += current.toString(); inSi = false }
                }
            }
            event = parser.next()
        }
        return values
    }

    /**
     * Maps each Relationship Id to its raw Target; a repeated Id keeps the last Target seen.
     */
    private fun parseRelationships(pkg: OoxmlZip, path: String): Map<String, String> {
        val xml = pkg.text(path) ?: return emptyMap()
        val rels = mutableMapOf<String, String>()
        val parser = Xml.newPullParser().apply { setInput(StringReader(xml)) }
        var event = parser.eventType
        while (event != XmlPullParser.END_DOCUMENT) {
            if (event == XmlPullParser.START_TAG && parser.name == "Relationship") {
                val id = attr(parser, "Id")
                val target = attr(parser, "Target")
                if (id != null && target != null) rels[id] = target
            }
            event = parser.next()
        }
        return rels
    }

    /**
     * Yields (name, rId) pairs in workbook order; a sheet with no attribute value shaped like rId
     * plus digits is dropped, and a missing name becomes Sheet.
     */
    private fun parseSheets(workbook: String): List<Pair<String, String>> {
        val sheets = mutableListOf<Pair<String, String>>()
        val parser = Xml.newPullParser().apply { setInput(StringReader(workbook)) }
        var event = parser.eventType
        while (event != XmlPullParser.END_DOCUMENT) {
            if (event == XmlPullParser.START_TAG && parser.name == "sheet") {
                val name = attr(parser, "name") ?: "Sheet"
                val rid = relationshipId(parser)
                if (rid != null) sheets += name to rid
            }
            event = parser.next()
        }
        return sheets
    }

    /**
     * Appends one table for a sheet to out. The first row element becomes the thead, and later
     * rows go into the tbody. Cells are placed by the column letters of their r attribute, falling
     * back to the running column.
     */
    private fun renderSheet(xml: String, shared: List<String>, out: StringBuilder) {
        val colWidths = parseColumnWidths(xml)
        val merges = parseMerges(xml)
        val parser = Xml.newPullParser().apply { setInput(StringReader(xml)) }
        var rows = 0
        var maxCols = 0
        // Taken from the row's r attribute, else the previous row number plus one.
        var currentRow = 0
        // Next 0-based column to write in the current row; it advances by a cell's colspan, so
        // columns inside a merge are not written again.
        var currentCol = 0
        var currentRef: String? = null
        var cellType: String? = null
        var inValue = false
        var inFormula = false
        var value = StringBuilder()
        var formula = StringBuilder()
        var inCell = false
        var cut = false

        out.append("<div class=\"grid-wrap\"><table>")
        if (colWidths.isNotEmpty()) {
            out.append("<colgroup>")
            // maxIndex is at most MAX_COLS - 1 because parseColumnWidths caps its range; columns
            // with no width get a bare col, so later widths stay at their index.
            val maxIndex = colWidths.keys.maxOrNull() ?: 0
            for (i in 0..maxIndex) {
                val width = colWidths[i]
                if (width != null) out.append("<col style=\"width:").append(width).append("px\">")
                else out.append("<col>")
            }
            out.append("</colgroup>")
        }
        var event = parser.eventType
        while (event != XmlPullParser.END_DOCUMENT) {
            when (event) {
                // Both v and the t of an inline string feed value, while f text goes to formula,
                // which is shown only when value gives no display text.
                XmlPullParser.START_TAG -> when (parser.name) {
                    "row" -> {
                        // This break leaves the whole while loop, so reading stops at the 301st
                        // row and rows stays at 300.
                        if (rows >= MAX_ROWS) { cut = true; break }
                        rows++
                        currentRow = attr(parser, "r")?.toIntOrNull() ?: (currentRow + 1)
                        // First row is rendered as the table header
                        if (rows == 1) out.append("<thead>")
                        out.append("<tr data-row=\"").append(currentRow).append("\">")
                        currentCol = 0
                    }
                    "c" -> {
                        currentRef = attr(parser, "r")
                        cellType = attr(parser, "t")
                        inCell = true
                        value = StringBuilder()
                        formula = StringBuilder()
                    }
                    "v" -> inValue = true
                    "f" -> inFormula = true
                    "t" -> inValue = true
                }
                XmlPullParser.TEXT -> if (inCell) {
                    if (inValue) value.append(parser.text.orEmpty())
                    else if (inFormula) formula.append(parser.text.orEmpty())
                }
                XmlPullParser.END_TAG -> when (parser.name) {
                    "row" -> {
                        if (rows <= MAX_ROWS) {
                            out.append("</tr>")
                            // Closing the first row switches from thead to tbody, so even a
                            // one-row sheet gets a tbody, which is closed after the loop.
                            if (rows == 1) out.append("</thead><tbody>")
                        }
                    }
                    "v", "t" -> inValue = false
                    "f" -> inFormula = false
                    "c" -> {
                        if (inCell && rows <= MAX_ROWS) {
                            // For example, "C4" gives 2; with no r attribute the cell lands on the
                            // running column.
                            val col = columnIndex(currentRef) ?: currentCol
                            val ref = "$currentRow:$col"
                            // A covered cell writes nothing and does not advance currentCol; the
                            // colspan or rowspan on its merge's start cell fills that place.
                            if (ref !in merges.covered) {
                                // Example: a row 3 holding only B3 and D3 writes an empty A3
                                // before B3, leaving currentCol at 2, then an empty C3 before D3.
                                // Gap cells are always td, even in the header row.
                                while (currentCol < col && currentCol < MAX_COLS) {
                                    val missingRef = "${columnName(currentCol)}$currentRow"
                                    if ("$currentRow:$currentCol" !in merges.covered) out.append("<td data-cell=\"").append(missingRef).append("\" data-v=\"\"></td>")
                                    currentCol++
                                }
                                // A cell starting at or beyond the 30th column is dropped and the
                                // sheet is marked as cut.
                                if (currentCol < MAX_COLS) {
                                    val span = merges.starts[ref]
                                    val attrs = buildString {
                                        if (span != null && span.colSpan > 1) append(" colspan=\"${span.colSpan}\"")
                                        if (span != null && span.rowSpan > 1) append(" rowspan=\"${span.rowSpan}\"")
                                    }
                                    val tag = if (rows == 1) "th" else "td"
                                    val cellRef = currentRef ?: "${columnName(currentCol)}$currentRow"
                                    // Shared-string, boolean and error types are turned into text
                                    // first; a cell with no value text shows its formula prefixed
                                    // with =.
                                    val display = cellText(cellType, value.toString(), shared).ifEmpty {
                                        if (formula.isNotEmpty()) "=$formula" else ""
                                    }
                                    out.append("<$tag$attrs data-cell=\"")
                                        .append(TextUtil.escapeHtml(cellRef))
                                        .append("\" data-v=\"")
                                        .append(TextUtil.escapeHtml(display))
                                        .append("\">")
                                        .append(TextUtil.escapeHtml(display))
                                        .append("</$tag>")
                                    currentCol += span?.colSpan ?: 1
                                    maxCols = maxOf(maxCols, currentCol)
                                } else {
                                    cut = true
                                }
                            }
                        }
                        inCell = false
                    }
                }
            }
            event = parser.next()
        }
        if (rows >= 1) out.append("</tbody>")
        out.append("</table></div>")
        // right-fill rows to consistent width so columns stay aligned
        val gridStart = out.lastIndexOf("<div class=\"grid-wrap\">").coerceAtLeast(0)
        if (gridStart > 0) {
            val padded = padRows(out.substring(gridStart), maxCols, merges.covered)
            out.setLength(gridStart)
            out.append(padded)
        }
        // Both limits share one flag, so the warning text names both; one warning is added per cut
        // sheet.
        if (cut) { truncated = true; warnings += "工作表超过 300 行 / 30 列，已截断显示" }
    }

    /**
     * Example: ref "A1:C2" stores starts["1:0"] = Span(2, 3) and covers 1:1, 1:2, 2:0, 2:1 and
     * 2:2.
     */
    private fun parseMerges(xml: String): Merges {
        val starts = mutableMapOf<String, Span>()
        val covered = mutableSetOf<String>()
        val parser = Xml.newPullParser().apply { setInput(StringReader(xml)) }
        var event = parser.eventType
        while (event != XmlPullParser.END_DOCUMENT) {
            if (event == XmlPullParser.START_TAG && parser.name == "mergeCell") {
                val ref = attr(parser, "ref") ?: ""
                val parts = ref.split(":")
                if (parts.size == 2) {
                    // An unreadable endpoint becomes (0, 0), which the check below rejects: a bad
                    // start gives r1 = 0, and a bad end gives r2 = 0, below r1.
                    val (r1, c1) = cellPosition(parts[0]) ?: (0 to 0)
                    val (r2, c2) = cellPosition(parts[1]) ?: (0 to 0)
                    if (r1 > 0 && r2 >= r1 && c2 >= c1) {
                        starts["$r1:$c1"] = Span(r2 - r1 + 1, c2 - c1 + 1)
                        for (r in r1..r2) for (c in c1..c2) {
                            if (r != r1 || c != c1) covered += "$r:$c"
                        }
                    }
                }
            }
            event = parser.next()
        }
        return Merges(starts, covered)
    }

    // "A1" -> (row=1, col=0)
    private fun cellPosition(ref: String): Pair<Int, Int>? {
        // Letters are read in base 26 with A as 1, so "AB7" gives 28 and returns column 27 on row
        // 7. Lowercase letters are accepted. The result is null when there are no leading letters
        // or the rest is not a number.
        var colIdx = 0
        var i = 0
        while (i < ref.length && ref[i].isLetter()) {
            colIdx = colIdx * 26 + (ref[i].uppercaseChar().code - 'A'.code + 1)
            i++
        }
        if (i == 0) return null
        val rowNum = ref.substring(i).toIntOrNull() ?: return null
        return rowNum to (colIdx - 1)
    }

    // Column widths by 0-based index from sheet XML <col min=".." max=".." width="..">
    private fun parseColumnWidths(xml: String): Map<Int, Int> {
        val widths = mutableMapOf<Int, Int>()
        val parser = Xml.newPullParser().apply { setInput(StringReader(xml)) }
        var event = parser.eventType
        while (event != XmlPullParser.END_DOCUMENT) {
            if (event == XmlPullParser.START_TAG && parser.name == "col") {
                val min = attr(parser, "min")?.toIntOrNull()
                if (min != null) {
                    val max = attr(parser, "max")?.toIntOrNull() ?: min
                    val width = attr(parser, "width")?.toFloatOrNull()
                    if (width != null) {
                        // character-width approximation -> pixels
                        val px = (width * 7f + 5f).toInt().coerceIn(40, 320)
                        // Example: width 8.43 gives 64 px, and results clamp to 40..320. The range
                        // stops at MAX_COLS, so keys shift to 0-based and never pass 29.
                        for (i in min..max.coerceAtMost(MAX_COLS)) widths[i - 1] = px
                    }
                }
            }
            event = parser.next()
        }
        return widths
    }

    /**
     * Appends empty cells to each row whose colspan total is below maxCols, the widest row seen in
     * renderSheet, keeping the columns aligned.
     */
    private fun padRows(html: String, maxCols: Int, covered: Set<String>): String {
        if (maxCols <= 0) return html
        val rowRe = Regex("<tr data-row=\"(\\d+)\">([\\s\\S]*?)</tr>")
        return rowRe.replace(html) { m ->
            val row = m.groupValues[1]
            val content = m.groupValues[2]
            val filled = countColumns(content)
            if (filled >= maxCols) m.value else {
                // Rows before the first closing thead get th pads; with no thead, indexOf gives -1
                // and every pad is td.
                val tag = if (m.range.first < html.indexOf("</thead>")) "th" else "td"
                // Each cell sits on the next column no merge covers, so the row ends after the
                // last of them; merged columns take no pad.
                var end = 0
                var cells = Regex("<t[dh]\\b").findAll(content).count()
                // Example: with merge A1:B1 covering 1:1, a cell C1 and maxCols 4, two cells walk
                // end past 0, skip 1 and pass 2, ending at 3, so only D1 is added.
                while (cells > 0) { if ("$row:$end" !in covered) cells--; end++ }
                val pad = buildString {
                    for (c in end until maxCols) {
                        if ("$row:$c" in covered) continue
                        append("<$tag data-cell=\"").append(columnName(c)).append(row)
                            .append("\" data-v=\"\"></$tag>")
                    }
                }
                "<tr data-row=\"$row\">$content$pad</tr>"
            }
        }
    }

    /**
     * Sums colspan but ignores rowspan, so a row under a vertical merge counts short and goes
     * through padding, where the covered keys skip the merged column.
     */
    private fun countColumns(rowHtml: String): Int {
        val cellRe = Regex("<t[dh]\\b[^>]*>")
        var total = 0
        cellRe.findAll(rowHtml).forEach { m ->
            val span = Regex("colspan=\"(\\d+)\"").find(m.value)?.groupValues?.get(1)?.toIntOrNull() ?: 1
            total += span
        }
        return total
    }

    /**
     * Error cells always show #ERROR whatever their code, and a boolean is TRUE only for raw "1";
     * numbers and other types pass through unformatted.
     */
    private fun cellText(type: String?, raw: String, shared: List<String>): String = when (type) {
        "s" -> raw.toIntOrNull()?.let { shared.getOrNull(it) } ?: ""
        "e" -> "#ERROR"
        "b" -> if (raw == "1") "TRUE" else "FALSE"
        else -> raw
    }

    /**
     * rowSpan and colSpan count the rows and columns of a merge, including its start cell.
     */
    private data class Span(val rowSpan: Int, val colSpan: Int)
    /**
     * starts is keyed by each merge's top-left "row:col"; covered holds every other cell of each
     * range.
     */
    private class Merges(val starts: Map<String, Span>, val covered: Set<String>)

    /**
     * Unlike cellPosition, only uppercase A..Z count here, so "b2" returns null and the caller
     * uses the running column.
     */
    private fun columnIndex(ref: String?): Int? {
        ref ?: return null
        var idx = 0
        var count = 0
        for (ch in ref) {
            if (ch in 'A'..'Z') { idx = idx * 26 + (ch - 'A' + 1); count++ } else break
        }
        return if (count == 0) null else idx - 1
    }

    /**
     * Takes the first attribute, in attribute order, whose value looks like rId plus digits,
     * whatever that attribute's name.
     */
    private fun relationshipId(parser: XmlPullParser): String? =
        (0 until parser.attributeCount).map { parser.getAttributeValue(it) }
            .firstOrNull { it != null && it.matches(Regex("^rId\\d+$")) }

    /**
     * Null when the element has no attribute of exactly that name.
     */
    private fun attr(parser: XmlPullParser, name: String): String? =
        (0 until parser.attributeCount).firstOrNull { parser.getAttributeName(it) == name }?.let { parser.getAttributeValue(it) }

    /**
     * Bijective base 26 with A for 1: index 27 gives n = 28, and 27 % 26 = 1 puts B, then n = 1
     * becomes 0 and puts A, which gives "AB".
     */
    private fun columnName(index: Int): String {
        var n = index + 1
        val out = StringBuilder()
        while (n > 0) {
            n--
            out.insert(0, ('A' + (n % 26)))
            n /= 26
        }
        return out.toString()
    }

    companion object {
        /**
         * Row and column limits for each sheet; exceeding either sets truncated and adds a
         * warning.
         */
        private const val MAX_ROWS = 300
        private const val MAX_COLS = 30
    }
}
