/*
 * Turns a delimited text file into an HTML table preview in sheet mode. It reads at most 2 MiB,
 * decodes it as UTF-8, drops empty lines and picks the delimiter from the first line. Each line is
 * split with quote handling, and the first line becomes header cells. Output is capped at 500 rows
 * and 40 columns, and notes are added when the size or row limits cut content.
 */
package com.belnofen.office.android.core.ooxml

import com.belnofen.office.android.core.HtmlTemplate
import com.belnofen.office.android.core.OutlineItem
import com.belnofen.office.android.core.PreviewContent
import com.belnofen.office.android.core.RenderMode
import com.belnofen.office.android.core.TextUtil
import java.io.File
import java.io.IOException

class CsvParser(private val file: File) {
    companion object {
        private const val MAX_ROWS = 500
        private const val MAX_COLS = 40
        /**
         * 2 * 1024 * 1024 = 2,097,152 bytes, the "2048 KB" in the note.
         */
        private const val MAX_BYTES = 2 * 1024 * 1024
    }

    @Throws(IOException::class)
    fun parse(): PreviewContent {
        val bytes = file.readBytes()
        val truncated = bytes.size > MAX_BYTES
        // Cutting at a byte count can split a multi-byte character, and that character then
        // decodes as a replacement character.
        val text = bytes
            .let { if (truncated) it.copyOf(MAX_BYTES) else it }
            .toString(Charsets.UTF_8)

        // Each physical line is parsed on its own, so a quoted field containing a line break
        // becomes separate rows.
        val lines = text.lineSequence().filter { it.isNotEmpty() }.toList()
        val delimiter = detectDelimiter(lines.firstOrNull().orEmpty())

        val sb = StringBuilder()
        // The tab label drops a leading "digits-" prefix, e.g. "12-data.csv" shows as "data.csv".
        sb.append("<div class=\"sheet-tabs\"><button class=\"sheet-tab active\">")
            .append(TextUtil.escapeHtml(file.name.replace(Regex("^\\d+-"), "")))
            .append("</button></div><div class=\"sheet active\"><div class=\"grid-wrap\"><table>")

        var rendered = 0
        for ((i, line) in lines.withIndex()) {
            if (rendered >= MAX_ROWS) break
            val cells = split(line, delimiter)
            sb.append("<tr>")
            for (cell in cells.take(MAX_COLS)) {
                val tag = if (i == 0) "th" else "td"
                sb.append("<$tag>").append(TextUtil.escapeHtml(cell)).append("</$tag>")
            }
            sb.append("</tr>")
            rendered++
        }
        sb.append("</table></div></div>")

        val notes = buildList {
            if (truncated) add("文件较大，仅显示前 2048 KB")
            // The cap is 500 rows in the table, but the check uses the count of non-empty lines.
            if (lines.size > MAX_ROWS) add("超过 500 行，已截断")
        }

        return PreviewContent(
            HtmlTemplate.wrap(sb.toString(), file.name, RenderMode.SHEETS),
            "$rendered 行 · CSV",
            notes,
            emptyList<OutlineItem>(),
            RenderMode.SHEETS,
        )
    }

    private fun detectDelimiter(sample: String): Char {
        val candidates = charArrayOf(',', ';', '\t', '|')
        // Counts each candidate in the first line, ignoring quotes. For "a;b;c,d", ';' scores 2
        // and wins. Ties, including an empty file, go to the earliest candidate, so the comma is
        // the default.
        return candidates.maxByOrNull { sample.count { c -> c == it } } ?: ','
    }

    /** 简易 CSV 分割，支持双引号字段与转义引号 */
    private fun split(line: String, delimiter: Char): List<String> {
        val out = ArrayList<String>()
        val sb = StringBuilder()
        var inQuotes = false
        var i = 0
        while (i < line.length) {
            val ch = line[i]
            when {
                // Inside quotes, a doubled quote yields one literal quote and skips the second, so
                // "a""b" gives a"b.
                ch == '"' && inQuotes && i + 1 < line.length && line[i + 1] == '"' -> {
                    sb.append('"'); i++
                }
                // The quote itself is not kept, and a quote in mid-field also toggles the mode.
                ch == '"' -> inQuotes = !inQuotes
                ch == delimiter && !inQuotes -> { out.add(sb.toString()); sb.clear() }
                else -> sb.append(ch)
            }
            i++
        }
        // The last field is always added, so a trailing delimiter produces an empty final cell.
        out.add(sb.toString())
        return out
    }
}
