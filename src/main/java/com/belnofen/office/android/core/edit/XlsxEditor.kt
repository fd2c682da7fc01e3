/*
 * Copies an XLSX zip entry by entry to a new stream, rewriting only the worksheet entries named in
 * the edit or structural-op maps and passing every other entry's bytes through unchanged. For each
 * targeted sheet, cell edits are spliced into the sheetData XML first. Then row and column
 * insert/delete ops renumber rows, cell refs, cols ranges and mergeCell ranges, and the dimension
 * ref is recomputed. No XML parser is used: each helper takes the whole sheet XML, finds rows and
 * cells with the shared regexes, and returns a rebuilt string.
 */
package com.belnofen.office.android.core.edit

import java.io.File
import java.io.OutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream

/**
 * XLSX 结构级保存器：
 * - 逐个复制原包内所有条目，仅改写被编辑的工作表 XML；
 * - 其余条目（图表 / 图片 / 样式 / 共享字符串等）一律原样放行；
 * - 单元格写入时保留原样式索引 s，=开头写公式，纯数字写数值，其余用内联字符串（inlineStr）；
 * - 每行 / 每格的 XML 未纳入对象模型，完好保留；
 * - 工作表找不到已知结构（无 <sheetData>）则不写入单元格改动并记录告警。
 */
object XlsxEditor {

    /**
     * ref is an A1-style reference that is uppercased and trimmed before use, and buildCell
     * decides whether value is written as a formula, a number or text.
     */
    data class CellEdit(val ref: String, val value: String)

    /** 一次结构改动：针对某张表的行 / 列插入与删除，按列表顺序回放。 */
    sealed class StructOp {
        /**
         * at is a 1-based row or column number. Insert shifts everything at or beyond it up by
         * one, and delete removes exactly that position.
         */
        data class InsertRow(val at: Int) : StructOp()
        data class DeleteRow(val at: Int) : StructOp()
        data class InsertColumn(val at: Int) : StructOp()
        data class DeleteColumn(val at: Int) : StructOp()
    }

    /**
     * cells adds the full size of each edit list whose sheet was patched. warnings is the same
     * list passed to save, so any entries the caller already had appear too.
     */
    data class Stats(val cells: Int, val warnings: List<String>)

    /** The lazy [^>]*? stops a self-closing row or cell at its own "/>" rather than the next close tag. */
    private val ROW_REGEX = Regex("""<row\b[^>]*\br="(\d+)"[^>]*?(?:/>|>[\s\S]*?</row>)""")
    /**
     * Group 1 is the cell ref, and only uppercase letters followed by digits match, so cells
     * without such an r attribute are never found.
     */
    private val CELL_REGEX = Regex("""<c\b[^>]*\br="([A-Z]+\d+)"[^>]*?(?:/>|>[\s\S]*?</c>)""")
    /**
     * Checks edit refs after uppercasing: 'b12 ' becomes 'B12' and passes, while 'B' or '12' alone
     * do not.
     */
    private val REF_REGEX = Regex("^[A-Z]+[0-9]+$")
    /**
     * Accepts plain decimals such as -3, 0 and 12.50, but rejects leading zeros like 007,
     * exponents, a '+' sign or a leading dot.
     */
    private val NUMBER_REGEX = Regex("^-?(0|[1-9]\\d*)(\\.\\d+)?$")
    /**
     * Captures the text on both sides of a row's r digits so replaceFirst can swap in only the
     * number.
     */
    private val ROW_ATTR_REGEX = Regex("""(<row\b[^>]*\br=")\d+(")""")
    /**
     * Keeps a cell ref's column letters and replaces just its row digits.
     */
    private val CELL_ROW_REGEX = Regex("""(<c\b[^>]*\br="[A-Z]+)\d+(")""")
    /**
     * Matches only self-closing mergeCell tags, with the two corners of the range in groups 1 and
     * 2.
     */
    private val MERGE_REGEX = Regex("""<mergeCell\b[^>]*\bref="([A-Z]+\d+):([A-Z]+\d+)"[^>]*/>""")

    /**
     * Entries are written in source order as fresh ZipEntry objects, so only their names carry
     * over. Both maps are keyed by the entry's full name inside the zip, and closing the
     * ZipOutputStream also closes output.
     */
    fun save(
        source: File,
        sheetEdits: Map<String, List<CellEdit>>,
        output: OutputStream,
        warnings: MutableList<String> = mutableListOf(),
        structOps: Map<String, List<StructOp>> = emptyMap(),
    ): Stats {
        var edited = 0
        ZipFile(source).use { zf ->
            ZipOutputStream(output).use { zos ->
                zf.entries().asSequence().forEach { entry ->
                    var bytes = zf.getInputStream(entry).readBytes()
                    val edits = sheetEdits[entry.name]
                    val ops = structOps[entry.name]
                    // Only entries with at least one edit or op are decoded as UTF-8 text, and all
                    // others are copied as raw bytes.
                    if (!edits.isNullOrEmpty() || !ops.isNullOrEmpty()) {
                        var xml = String(bytes, Charsets.UTF_8)
                        // 先单元格改动，再结构改动
                        var changed = false
                        // Cell edits run before structural ops: edit refs address positions the
                        // page showed before the shift, and the shift then moves them too.
                        if (!edits.isNullOrEmpty()) {
                            val patched = applyEdits(xml, edits)
                            if (patched != null) {
                                xml = patched
                                edited += edits.size
                                changed = true
                            } else {
                                // A sheet without sheetData loses its cell edits, but its
                                // structural ops below are still attempted.
                                warnings.add("无法定位工作表结构：${entry.name}")
                            }
                        }
                        if (!ops.isNullOrEmpty()) {
                            // changed is set unconditionally here, so the entry is re-encoded even
                            // if every op left the XML as it was.
                            xml = applyStructural(xml, ops, warnings)
                            changed = true
                        }
                        if (changed) bytes = xml.toByteArray(Charsets.UTF_8)
                    }
                    zos.putNextEntry(ZipEntry(entry.name))
                    zos.write(bytes)
                    zos.closeEntry()
                }
            }
        }
        return Stats(cells = edited, warnings = warnings)
    }

    /** 返回改写后的 sheet XML；结构不识别时返回 null。 */
    private fun applyEdits(xml: String, edits: List<CellEdit>): String? {
        // This is a plain substring check, so both an open sheetData element and a self-closing
        // one pass.
        if (!xml.contains("<sheetData")) return null
        var out = xml
        edits.forEach { edit ->
            val ref = edit.ref.uppercase().trim()
            // Refs that fail the pattern are skipped silently, with no warning added.
            if (!REF_REGEX.matches(ref)) return@forEach
            // Each edit works on the previous result, so a later edit to the same ref wins.
            out = applyCell(out, ref, edit.value)
        }
        return out
    }

    /**
     * The row is matched by comparing its r value as a string with the ref's digits. For ref C4
     * that is "4", so r="04" would not match. Only the matched row's text range is replaced.
     */
    private fun applyCell(xml: String, ref: String, value: String): String {
        val rowNum = ref.indexOfFirst { !it.isLetter() }.let { if (it < 0) "" else ref.substring(it) }
        val rowMatch = ROW_REGEX.findAll(xml).firstOrNull { it.groupValues[1] == rowNum }
        if (rowMatch == null) {
            // 行不存在：按行号顺序插入新行
            val newRow = "<row r=\"$rowNum\">${buildCell(ref, value, null)}</row>"
            return insertRow(xml, rowNum, newRow)
        }
        val rowXml = rowMatch.value
        val patched = applyCellInRow(rowXml, ref, value)
        return xml.replaceRange(rowMatch.range, patched)
    }

    /**
     * Keeps cells ordered by column: D5 (column 4) in a row holding B5 and F5 is placed just
     * before F5.
     */
    private fun applyCellInRow(rowXml: String, ref: String, value: String): String {
        val existing = CELL_REGEX.findAll(rowXml).firstOrNull { it.groupValues[1] == ref }
        if (existing != null) {
            // 列存在：保留原样式 s，替换单元格内容
            val style = attrValue(existing.value, "s")
            return rowXml.replaceRange(existing.range, buildCell(ref, value, style))
        }
        // 列不存在：按列顺序插入到第一个列号更大的单元格之前
        val col = columnIndex(ref)
        val newCell = buildCell(ref, value, null)
        CELL_REGEX.findAll(rowXml).forEach { cell ->
            if (columnIndex(cell.groupValues[1]) > col) {
                val head = rowXml.substring(0, cell.range.first)
                val tail = rowXml.substring(cell.range.first)
                return head + newCell + tail
            }
        }
        // 全部列号更小：紧贴闭合标签之前插入
        return if (rowXml.endsWith("/>")) {
            rowXml.dropLast(2) + ">" + newCell + "</row>"
        } else {
            val close = rowXml.lastIndexOf("</row>")
            if (close < 0) rowXml else rowXml.substring(0, close) + newCell + rowXml.substring(close)
        }
    }

    // region 行 / 列结构编辑

    private fun applyStructural(xml: String, ops: List<StructOp>, warnings: MutableList<String>): String {
        // Ops are replayed in list order on the previous result, so each later op's position
        // refers to the already shifted sheet.
        var out = xml
        ops.forEach { op ->
            out = when (op) {
                is StructOp.InsertRow -> shiftRows(out, op.at, insert = true)
                is StructOp.DeleteRow -> shiftRows(out, op.at, insert = false)
                is StructOp.InsertColumn -> shiftColumns(out, op.at, insert = true)
                is StructOp.DeleteColumn -> shiftColumns(out, op.at, insert = false)
            }
        }
        // The check looks at the XML from before the ops and only at a bare <f> tag, and formula
        // text itself is never rewritten.
        if (xml.contains("<f>")) warnings.add("公式引用不会随行列调整自动重算，请核对公式结果")
        return updateDimension(out)
    }

    /** 行插入/删除：row 重编号、行内单元格同步改行号、合并区域同步坐标。 */
    private fun shiftRows(xml: String, at: Int, insert: Boolean): String {
        // start is the '>' closing the sheetData opening tag. Without a closing sheetData tag, for
        // example a self-closing one, the XML is returned unchanged.
        val start = xml.indexOf('>', xml.indexOf("<sheetData")).takeIf { it >= 0 } ?: return xml
        val end = xml.indexOf("</sheetData>").takeIf { it >= 0 } ?: return xml
        val body = xml.substring(start + 1, end)
        // Rows are collected in document order, and any text between rows in the body is not kept
        // when the body is rebuilt.
        val rows = ROW_REGEX.findAll(body).map { it.groupValues[1].toInt() to it.value }.toList()
        val sb = StringBuilder()
        var placed = false
        for ((rowNum, rowXml) in rows) {
            when {
                insert -> {
                    // With at=3 and rows 2 and 4, the output is row 2, a new empty row 3, then the
                    // old row 4 renumbered as 5.
                    if (!placed && rowNum >= at) {
                        sb.append("<row r=\"$at\"></row>")
                        placed = true
                    }
                    val newNum = if (rowNum >= at) rowNum + 1 else rowNum
                    sb.append(rewriteRow(rowXml, newNum))
                }
                // Delete drops the row at exactly at, together with all its cells.
                rowNum == at -> Unit
                else -> sb.append(rewriteRow(rowXml, if (rowNum > at) rowNum - 1 else rowNum))
            }
        }
        // If every row lies above at, the empty row is appended at the end of sheetData.
        if (insert && !placed) sb.append("<row r=\"$at\"></row>")
        // Merge ranges are shifted across the whole document, not only inside sheetData.
        return shiftMergeRows(xml.substring(0, start + 1) + sb + xml.substring(end), at, insert)
    }

    /** 改写一个 <row ...> 行：行号属性 r 与其下单元格引用的行号两处。 */
    private fun rewriteRow(rowXml: String, newRow: Int): String {
        // Only the first r= in the row is rewritten, then every cell in the row takes the new
        // number, so moving row 4 to 5 turns C4 into C5.
        val renumbered = ROW_ATTR_REGEX.replaceFirst(rowXml, "\$1$newRow\$2")
        return CELL_ROW_REGEX.replace(renumbered) { m -> m.groupValues[1] + newRow + m.groupValues[2] }
    }

    /** 列插入/删除：各行单元格列字母整体平移（删除列的格子丢弃）。 */
    private fun shiftColumns(xml: String, at: Int, insert: Boolean): String {
        val start = xml.indexOf('>', xml.indexOf("<sheetData")).takeIf { it >= 0 } ?: return xml
        val end = xml.indexOf("</sheetData>").takeIf { it >= 0 } ?: return xml
        val body = xml.substring(start + 1, end)
        val sb = StringBuilder()
        // Only rows matched by ROW_REGEX survive in the rebuilt body.
        ROW_REGEX.findAll(body).forEach { row -> sb.append(rewriteRowColumns(row.value, at, insert)) }
        var out = xml.substring(0, start + 1) + sb + xml.substring(end)
        out = shiftColsDef(out, at, insert)
        return shiftMergeColumns(out, at, insert)
    }

    /**
     * With at=2, insert moves B3 to C3 and leaves A3, while delete removes B3 entirely and moves
     * C3 to B3.
     */
    private fun rewriteRowColumns(rowXml: String, at: Int, insert: Boolean): String {
        return CELL_REGEX.replace(rowXml) { m ->
            val ref = m.groupValues[1]
            var col = columnIndex(ref)
            val rowPart = ref.indexOfFirst { !it.isLetter() }.let { if (it < 0) "" else ref.substring(it) }
            if (insert) {
                if (col >= at) col++
            } else {
                if (col == at) col = -1 else if (col > at) col--
            }
            // A col value of -1 marks a deleted cell, which is replaced by an empty string.
            if (col < 0) "" else replaceRef(m.value, ref, colName(col) + rowPart)
        }
    }

    /** 把单元格 XML 里指定引用换成新引用（r="X..."），不触及 t/s 等属性值。 */
    private fun replaceRef(cellXml: String, oldRef: String, newRef: String): String {
        // Only the first r="oldRef" in the cell's text is replaced.
        return cellXml.replaceFirst("r=\"$oldRef\"", "r=\"$newRef\"")
    }

    /** <cols> 段的 min/max 列号同步平移；落在被删列上的 col 定义整段删除。 */
    private fun shiftColsDef(xml: String, at: Int, insert: Boolean): String {
        // Only the first cols block is processed, and a sheet without one is returned as it is.
        val cols = Regex("<cols\\b[^>]*>[\\s\\S]*?</cols>").find(xml) ?: return xml
        val replaced = Regex("<col\\b[^>]*/>").replace(cols.value) { m ->
            val tag = m.value
            // A col tag without a numeric min is left untouched, and a missing max defaults to
            // min.
            val min0 = attrValue(tag, "min")?.toIntOrNull() ?: return@replace tag
            val max0 = attrValue(tag, "max")?.toIntOrNull() ?: min0
            // An empty replacement drops a definition whose whole range was deleted.
            val mapped = mapColumnRange(min0, max0, at, insert) ?: return@replace ""
            if (mapped.first == min0 && mapped.second == max0) tag
            else tag.replaceFirst("min=\"$min0\"", "min=\"${mapped.first}\"")
                .replaceFirst("max=\"$max0\"", "max=\"${mapped.second}\"")
        }
        return xml.replaceRange(cols.range, replaced)
    }

    /** 把一个列区间按插入/删除平移；区间被删除时返回 null。 */
    private fun mapColumnRange(min0: Int, max0: Int, at: Int, insert: Boolean): Pair<Int, Int>? {
        return if (insert) {
            when {
                min0 >= at -> Pair(min0 + 1, max0 + 1)
                max0 >= at -> Pair(min0, max0 + 1)
                else -> Pair(min0, max0)
            }
        } else {
            when {
                max0 < at -> Pair(min0, max0)
                min0 > at -> Pair(min0 - 1, max0 - 1)
                min0 == at && max0 == at -> null
                max0 - 1 >= min0 -> Pair(min0, max0 - 1)
                else -> null
            }
        }
    }

    /** 合并区域行平移：区域整体落在被删行上则删除。 */
    private fun shiftMergeRows(xml: String, at: Int, insert: Boolean): String {
        // Ranges with an unparsable corner keep their original text. Shifted ranges are rebuilt
        // with only the ref attribute, and a range that inverts or collapses to one cell is
        // dropped. Insert with at=3 turns A2:B4 into A2:B5.
        return MERGE_REGEX.replace(xml) { m ->
            val a = splitRef(m.groupValues[1])
            val b = splitRef(m.groupValues[2])
            if (a.second <= 0 || b.second <= 0 || a.first <= 0 || b.first <= 0) return@replace m.value
            var r1 = a.second
            var r2 = b.second
            if (insert) {
                if (r1 >= at) r1++
                if (r2 >= at) r2++
            } else {
                if (r1 == at && r2 == at) return@replace ""
                if (r1 > at) r1--
                if (r2 >= at) r2--
            }
            if (r2 < r1 || (r1 == r2 && a.first == b.first)) return@replace ""
            "<mergeCell ref=\"${colName(a.first)}$r1:${colName(b.first)}$r2\"/>"
        }
    }

    /**
     * Uses the same mapping as the cols block. Deleting column 2 turns A1:C3 into A1:B3 and
     * removes B1:B4 entirely, and a range left as a single cell is also dropped.
     */
    private fun shiftMergeColumns(xml: String, at: Int, insert: Boolean): String {
        return MERGE_REGEX.replace(xml) { m ->
            val a = splitRef(m.groupValues[1])
            val b = splitRef(m.groupValues[2])
            if (a.first <= 0 || a.second <= 0 || b.first <= 0 || b.second <= 0) return@replace m.value
            val mapped = mapColumnRange(a.first, b.first, at, insert) ?: return@replace ""
            if (mapped.second < mapped.first ||
                (mapped.first == mapped.second && a.second == b.second)
            ) return@replace ""
            "<mergeCell ref=\"${colName(mapped.first)}${a.second}:${colName(mapped.second)}${b.second}\"/>"
        }
    }

    /** 把 A1 样式引用拆成（列号，行号）；行号缺失或非法时为 0。 */
    private fun splitRef(ref: String): Pair<Int, Int> {
        // AB12 gives (28, 12), and a ref with only letters gives row 0, which both merge shifters
        // treat as unparsable.
        val letters = ref.indexOfFirst { !it.isLetter() }.let { if (it < 0) ref else ref.substring(0, it) }
        val digits = ref.indexOfFirst { !it.isLetter() }.let { if (it < 0) "" else ref.substring(it) }
        val row = digits.toIntOrNull() ?: 0
        return Pair(columnIndex(letters), row)
    }

    /** dimension ref 依据新内容重算。 */
    private fun updateDimension(xml: String): String {
        // Scans every cell ref in the XML and tracks the largest row and largest column
        // separately, always starting at A1, so cells B7 and D2 give A1:D7. With no dimension tag
        // or no cells, the XML is unchanged.
        val dim = Regex("<dimension\\b[^>]*\\bref=\"[^\"]*\"[^>]*/>").find(xml) ?: return xml
        var maxRow = 0
        var maxCol = 0
        CELL_REGEX.findAll(xml).forEach { m ->
            val ref = m.groupValues[1]
            val row = ref.indexOfFirst { !it.isLetter() }.let { if (it < 0) "" else ref.substring(it) }.toIntOrNull()
            if (row != null) {
                maxRow = maxOf(maxRow, row)
                maxCol = maxOf(maxCol, columnIndex(ref))
            }
        }
        if (maxRow == 0) return xml
        return xml.replaceRange(dim.range, "<dimension ref=\"A1:${colName(maxCol)}$maxRow\"/>")
    }

    /** 把列号（1 起）换回 A/B/.../AA 样式列字母；0 及以下得到空串。 */
    private fun colName(n0: Int): String {
        val sb = StringBuilder()
        var n = n0
        while (n > 0) {
            n--
            sb.insert(0, ('A' + n % 26))
            n /= 26
        }
        return sb.toString()
    }

    // endregion

    /** 插入到第一个行号更大的行之前；若都更小（追加末行）则插在 </sheetData> 前。 */
    private fun insertRow(xml: String, rowNumber: String, newRow: String): String {
        // A non-numeric row number leaves the XML unchanged. Rows are searched across the whole
        // XML, so adding row 5 among rows 3 and 8 places it before 8.
        val target = rowNumber.toIntOrNull() ?: return xml
        ROW_REGEX.findAll(xml).forEach { match ->
            val num = match.groupValues[1].toIntOrNull() ?: return@forEach
            if (num > target) {
                val head = xml.substring(0, match.range.first)
                val tail = xml.substring(match.range.first)
                return head + newRow + tail
            }
        }
        val close = xml.indexOf("</sheetData>")
        // 空表的 <sheetData/> 自闭合：展开后放入新行。
        if (close < 0) return Regex("""<sheetData\s*/>""").find(xml)?.let {
            xml.replaceRange(it.range, "<sheetData>$newRow</sheetData>")
        } ?: xml
        return xml.substring(0, close) + newRow + xml.substring(close)
    }

    /** 构造单元格 XML：=开头按公式写入，纯数字写数值，其余内联字符串。 */
    private fun buildCell(ref: String, value: String, style: String?): String {
        // The value is trimmed after non-breaking spaces become spaces. ' =SUM(A1:A3) ' becomes an
        // f element, '42' a v element, a lone '=' falls through to text, and empty text keeps only
        // the style.
        val styleAttr = if (style != null) " s=\"$style\"" else ""
        val text = value.replace('\u00A0', ' ').trim()
        if (text.isEmpty()) return "<c r=\"$ref\"$styleAttr/>"
        if (text.length > 1 && text.startsWith("=")) {
            val formula = text.substring(1).trim()
            if (formula.isNotEmpty()) {
                return "<c r=\"$ref\"$styleAttr><f>${escapeXml(formula)}</f></c>"
            }
        }
        if (NUMBER_REGEX.matches(text)) {
            return "<c r=\"$ref\"$styleAttr><v>$text</v></c>"
        }
        // An inline string stores the text in the cell itself rather than the shared string table,
        // and xml:space="preserve" keeps inner whitespace.
        return "<c r=\"$ref\"$styleAttr t=\"inlineStr\"><is><t xml:space=\"preserve\">" +
            escapeXml(text) + "</t></is></c>"
    }

    /**
     * Returns the value of the first name="..." attribute in the tag, or null if none exists.
     */
    private fun attrValue(tag: String, name: String): String? =
        Regex("""\b$name="([^"]*)"""").find(tag)?.groupValues?.get(1)

    /** A=1, B=2, ... Z=26, AA=27 */
    private fun columnIndex(ref: String): Int {
        var col = 0
        for (ch in ref) {
            if (ch !in 'A'..'Z') break
            col = col * 26 + (ch - 'A' + 1)
        }
        return col
    }

    /**
     * Escapes only &, < and >, and quotes pass through unchanged because the result is used as
     * element text.
     */
    private fun escapeXml(value: String): String {
        val sb = StringBuilder()
        for (ch in value) {
            when (ch) {
                '&' -> sb.append("&amp;")
                '<' -> sb.append("&lt;")
                '>' -> sb.append("&gt;")
                else -> sb.append(ch)
            }
        }
        return sb.toString()
    }
}
