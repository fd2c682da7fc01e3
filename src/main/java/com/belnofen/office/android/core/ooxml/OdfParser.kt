/*
 * Turns an OpenDocument package (text, spreadsheet or presentation) into one HTML preview page
 * with a summary line and an outline. The parse method opens the archive and reads content.xml. It
 * first runs loadStyles over that XML to build a table of style names. It then hands the same XML
 * to one renderer chosen by kind, which streams it through a pull parser and appends markup to a
 * StringBuilder. The text renderer uses the style table and fills the outline list. The slide
 * renderer embeds pictures read from the archive as base64 data URIs.
 */
package com.belnofen.office.android.core.ooxml

import android.util.Base64
import android.util.Xml
import com.belnofen.office.android.core.HtmlTemplate
import com.belnofen.office.android.core.OoxmlZip
import com.belnofen.office.android.core.OutlineItem
import com.belnofen.office.android.core.PreviewContent
import com.belnofen.office.android.core.RenderMode
import com.belnofen.office.android.core.TextUtil
import java.io.File
import java.io.StringReader
import org.xmlpull.v1.XmlPullParser

class OdfParser(private val file: File, private val kind: OdfKind) {

    /**
     * Keyed by style name and filled by loadStyles; emitTextBlock reads it, so loadStyles must run
     * before any rendering.
     */
    private val styles = HashMap<String, StyleInfo>()
    private val warnings = ArrayList<String>()
    /**
     * Filled only by emitTextBlock, so only the TEXT kind produces outline entries.
     */
    private val outline = ArrayList<OutlineItem>()

    /**
     * The archive is closed by use on every path, including the early return. A missing
     * content.xml does not throw; it yields a failure preview in scroll mode with one warning.
     */
    fun parse(): PreviewContent = OoxmlZip(file).use { zip ->
        val content = zip.text("content.xml") ?: return@use PreviewContent(
            HtmlTemplate.wrap("<p class=\"empty\">无法读取 ODF 内容</p>", file.name, RenderMode.SCROLL),
            "解析失败", listOf("缺少 content.xml"), emptyList(), RenderMode.SCROLL)
        loadStyles(content)
        val (body, summary, mode) = when (kind) {
            OdfKind.TEXT -> {
                val html = StringBuilder()
                val blocks = renderText(content, zip, html)
                Triple(HtmlTemplate.wrap(html.toString(), file.name, RenderMode.PAGED), "分页视图 · $blocks 段", RenderMode.PAGED)
            }
            OdfKind.SHEET -> {
                val html = StringBuilder()
                val sheets = renderSheets(content, html)
                Triple(HtmlTemplate.wrap(html.toString(), file.name, RenderMode.SHEETS), "$sheets 个工作表", RenderMode.SHEETS)
            }
            OdfKind.SLIDE -> {
                val html = StringBuilder()
                val slides = renderSlides(content, zip, html)
                Triple(HtmlTemplate.wrap(html.toString(), file.name, RenderMode.SLIDES), "$slides 张幻灯片", RenderMode.SLIDES)
            }
        }
        PreviewContent(body, summary, warnings, outline, mode)
    }

    /**
     * Each style start tag resets the accumulated properties, later property tags overwrite
     * earlier ones, and the style's end tag stores the result under its name. A style with no name
     * attribute is never stored.
     */
    private fun loadStyles(xml: String) {
        val parser = Xml.newPullParser().apply { setInput(StringReader(xml)) }
        var event = parser.eventType; var name: String? = null; var size: String? = null
        var bold = false; var italic = false; var color: String? = null; var align: String? = null
        while (event != XmlPullParser.END_DOCUMENT) {
            when (event) {
                XmlPullParser.START_TAG -> when (parser.name) {
                    "style" -> { name = attr(parser, "name"); size = null; bold = false; italic = false; color = null; align = null }
                    "text-properties" -> {
                        attr(parser, "font-size")?.let { size = it }
                        // Accepts the keyword or a numeric weight: "700" gives bold; "normal" or
                        // "500" does not, because a non-number counts as 0.
                        attr(parser, "font-weight")?.let { bold = it == "bold" || (it.toIntOrNull() ?: 0) >= 600 }
                        attr(parser, "font-style")?.let { italic = it == "italic" || it == "oblique" }
                        attr(parser, "color")?.let { color = it }
                    }
                    "paragraph-properties" -> attr(parser, "text-align")?.let { align = it }
                }
                XmlPullParser.END_TAG -> if (parser.name == "style" && name != null)
                    styles[name] = StyleInfo(size, bold, italic, color, align)
            }
            event = parser.next()
        }
    }

    /**
     * Returns the number of top-level paragraphs and headings, reported as at least 1 so the
     * summary never reads zero. Paragraph text builds up in one buffer until its end tag; cell
     * content goes to a separate buffer, which target() selects while inside a cell.
     */
    private fun renderText(xml: String, zip: OoxmlZip, out: StringBuilder): Int {
        val parser = Xml.newPullParser().apply { setInput(StringReader(xml)) }
        var event = parser.eventType
        var blockCount = 0
        var currentStyle: String? = null
        var level = 0
        val paragraph = StringBuilder()
        var inText = false
        // Paragraphs opened inside the current one, as in a footnote or comment; their text joins it.
        var nested = 0
        var listDepth = 0
        var inListItem = false
        var inTable = false
        var inCell = false
        val cell = StringBuilder()
        var colspan = 1
        var rowspan = 1
        fun target() = if (inCell) cell else out
        while (event != XmlPullParser.END_DOCUMENT) {
            when (event) {
                XmlPullParser.START_TAG -> when (parser.name) {
                    "h", "p" -> if (inText) nested++ else {
                        paragraph.setLength(0)
                        currentStyle = attr(parser, "style-name")
                        level = if (parser.name == "h") attr(parser, "outline-level")?.toIntOrNull() ?: 1 else 0
                        inText = true
                    }
                    "line-break" -> if (inText) paragraph.append("<br>")
                    "tab" -> if (inText) paragraph.append("&nbsp;&nbsp;&nbsp;&nbsp;")
                    "s" -> if (inText) paragraph.append("&nbsp;".repeat((attr(parser, "c")?.toIntOrNull() ?: 1).coerceAtMost(8)))
                    "image" -> {
                        val path = attr(parser, "href")
                        val bytes = path?.let { zip.bytes(it) }
                        // Pictures over 3 MiB (3145728 bytes) are dropped without any placeholder.
                        if (bytes != null && bytes.size <= 3145728) {
                            val mime = OoxmlZip.mimeFor(path!!)
                            (if (inText) paragraph else target()).append("<img src=\"data:$mime;base64,")
                                .append(Base64.encodeToString(bytes, Base64.NO_WRAP)).append("\" alt=\"\">")
                        }
                    }
                    "list" -> {
                        // Only the outermost list opens a <ul>; deeper lists just raise the depth,
                        // so their items join the outer list.
                        if (listDepth == 0) target().append("<ul>")
                        listDepth++
                    }
                    "list-item" -> { target().append("<li>"); inListItem = true }
                    "table" -> { target().append("<table>"); inTable = true }
                    "table-row" -> if (inTable) target().append("<tr>")
                    "table-cell", "covered-table-cell" -> {
                        inCell = true
                        cell.setLength(0)
                        colspan = attr(parser, "number-columns-spanned")?.toIntOrNull() ?: 1
                        rowspan = attr(parser, "number-rows-spanned")?.toIntOrNull() ?: 1
                    }
                }
                // Text outside a paragraph or heading is dropped, and all kept text is
                // HTML-escaped before it is stored.
                XmlPullParser.TEXT -> if (inText) paragraph.append(TextUtil.escapeHtml(parser.text ?: ""))
                XmlPullParser.END_TAG -> when (parser.name) {
                    "h", "p" -> if (nested > 0) nested-- else if (inText) {
                        // Inside a cell, tags are stripped and no style is applied. Inside a list
                        // item, the raw paragraph goes straight to the page and is not counted as
                        // a block.
                        if (inCell) cell.append(text(paragraph.toString()))
                        else if (!inListItem) { emitTextBlock(out, paragraph.toString(), currentStyle, level, outline); blockCount++ }
                        else out.append(paragraph)
                        inText = false
                    }
                    "list" -> { listDepth = (listDepth - 1).coerceAtLeast(0); if (listDepth == 0) target().append("</ul>") }
                    "list-item" -> { target().append("</li>"); inListItem = false }
                    "table-row" -> if (inTable) out.append("</tr>")
                    "table-cell", "covered-table-cell" -> {
                        val attrs = StringBuilder()
                        if (colspan > 1) attrs.append(" colspan=\"$colspan\"")
                        if (rowspan > 1) attrs.append(" rowspan=\"$rowspan\"")
                        inCell = false
                        target().append("<td").append(attrs).append(">").append(cell).append("</td>")
                    }
                    "table" -> { out.append("</table>"); inTable = false }
                }
            }
            event = parser.next()
        }
        return blockCount.coerceAtLeast(1)
    }

    /**
     * A blank ordinary paragraph still prints a non-breaking space so vertical gaps survive.
     * Headings are capped to HTML levels 1–6, so an outline level of 8 becomes <h6>. Heading ids
     * come from the outline's size at the time: with two entries stored, the next heading gets id
     * "h-3". Only headings with visible text are added to the outline.
     */
    private fun emitTextBlock(out: StringBuilder, raw: String, style: String?, level: Int, items: MutableList<OutlineItem>) {
        val info = style?.let { styles[it] }
        val alignClass = when (info?.align) {
            "center" -> " class=\"align-center\""
            "justify" -> " class=\"align-justify\""
            "right", "end" -> " class=\"align-right\""
            else -> ""
        }
        val plain = text(raw)
        if (raw.isBlank() && level == 0) { out.append("<p>&nbsp;</p>"); return }
        val body = applyStyle(raw, info)
        if (level > 0) {
            val lvl = level.coerceIn(1, 6)
            val id = "h-" + (items.size + 1)
            if (plain.isNotBlank()) items.add(OutlineItem(plain, id, lvl))
            out.append("<h").append(lvl).append(" id=\"").append(id).append("\"").append(alignClass).append(">")
                .append(body).append("</h").append(lvl).append(">")
        } else out.append("<p").append(alignClass).append(">").append(body).append("</p>")
    }

    /**
     * Wrapping goes from the inside out: a span for size and colour, then <em>, then <strong>. For
     * example, 12pt bold gives <strong><span style="font-size:15px">…</span></strong>, because 12
     * × 1.333 = 15.996 and toInt truncates it.
     */
    private fun applyStyle(raw: String, info: StyleInfo?): String {
        if (info == null) return raw
        var out = raw
        if (out.isEmpty()) return out
        val css = buildList {
            info.fontSize?.let { add("font-size:${toPx(it).toInt()}px") }
            // Only colours of the form # followed by 3 to 8 hex digits are used, so other values
            // never reach the style attribute.
            info.color?.takeIf { it.matches(Regex("#[0-9A-Fa-f]{3,8}")) }?.let { add("color:$it") }
        }
        if (css.isNotEmpty()) out = "<span style=\"${css.joinToString(";")}\">$out</span>"
        if (info.italic) out = "<em>$out</em>"
        if (info.bold) out = "<strong>$out</strong>"
        return out
    }

    /**
     * Tab buttons and sheet bodies are built in separate buffers and joined at the end, so every
     * tab comes before every sheet. The first sheet is marked active. If the content has no
     * tables, nothing is written and 0 is returned.
     */
    private fun renderSheets(xml: String, out: StringBuilder): Int {
        val parser = Xml.newPullParser().apply { setInput(StringReader(xml)) }
        var event = parser.eventType
        var count = 0
        val tabs = StringBuilder()
        val body = StringBuilder()
        val cell = StringBuilder()
        var inCell = false
        var colspan = 1; var rowspan = 1; var repeated = 1; var explicitValue: String? = null
        var inTable = false
        while (event != XmlPullParser.END_DOCUMENT) {
            when (event) {
                XmlPullParser.START_TAG -> when (parser.name) {
                    "table" -> {
                        val name = attr(parser, "name") ?: "Sheet ${count + 1}"
                        tabs.append("<button class=\"sheet-tab${if (count == 0) " active" else ""}\" onclick=\"showSheet($count)\">").append(TextUtil.escapeHtml(name)).append("</button>")
                        body.append("<div class=\"sheet${if (count == 0) " active" else ""}\" id=\"sheet-$count\"><div class=\"grid-wrap\"><table>")
                        count++; inTable = true
                    }
                    "table-row" -> if (inTable) body.append("<tr>")
                    "table-cell", "covered-table-cell" -> {
                        inCell = true
                        cell.setLength(0)
                        colspan = attr(parser, "number-columns-spanned")?.toIntOrNull() ?: 1
                        rowspan = attr(parser, "number-rows-spanned")?.toIntOrNull() ?: 1
                        repeated = attr(parser, "number-columns-repeated")?.toIntOrNull() ?: 1
                        // A non-blank value attribute takes priority over the cell's displayed
                        // text at the end tag.
                        explicitValue = attr(parser, "value")?.takeIf { it.isNotBlank() }
                    }
                }
                XmlPullParser.TEXT -> if (inCell) cell.append(parser.text ?: "")
                XmlPullParser.END_TAG -> when (parser.name) {
                    "table" -> if (inTable) { body.append("</table></div></div>"); inTable = false }
                    "table-row" -> if (inTable) body.append("</tr>")
                    "table-cell", "covered-table-cell" -> {
                        val attrs = StringBuilder()
                        if (colspan > 1) attrs.append(" colspan=\"$colspan\"")
                        if (rowspan > 1) attrs.append(" rowspan=\"$rowspan\"")
                        val value = explicitValue ?: cell.toString().trim()
                        // Repeated columns are written once per repeat, up to 20 copies, so a
                        // row-filling cell with a huge repeat count stays small.
                        repeat(repeated.coerceAtMost(20)) {
                            body.append("<td").append(attrs).append(">").append(TextUtil.escapeHtml(value)).append("</td>")
                        }
                        inCell = false
                    }
                }
            }
            event = parser.next()
        }
        if (count > 0) out.append("<div class=\"sheet-tabs\">").append(tabs).append("</div>").append(body)
        return count
    }

    /**
     * The first pass groups frames by page. The second pass lays them out as absolutely placed
     * pictures or text boxes on slides 540px high, using one scale factor for all slides.
     */
    private fun renderSlides(xml: String, zip: OoxmlZip, out: StringBuilder): Int {
        val parser = Xml.newPullParser().apply { setInput(StringReader(xml)) }
        val slides = ArrayList<ArrayList<Frame>>()
        var event = parser.eventType
        var slide: ArrayList<Frame>? = null
        var text = StringBuilder()
        var image: String? = null
        var fx = 0.0; var fy = 0.0; var fw = 0.0; var fh = 0.0
        var inFrame = false; var inTextBox = false
        while (event != XmlPullParser.END_DOCUMENT) {
            when (event) {
                XmlPullParser.START_TAG -> when (parser.name) {
                    "page" -> { slide = ArrayList(); slides.add(slide) }
                    // Speaker notes close a page; their frames belong to no slide.
                    "notes" -> slide = null
                    "frame" -> {
                        // Each frame starts with empty text and no picture. Its position and size
                        // are converted to pixels now, and scaling happens after all pages are
                        // read.
                        inFrame = true; text = StringBuilder(); image = null
                        fx = toPx(attr(parser, "x")); fy = toPx(attr(parser, "y"))
                        fw = toPx(attr(parser, "width")); fh = toPx(attr(parser, "height"))
                    }
                    "text-box" -> inTextBox = true
                    "image" -> attr(parser, "href")?.let { image = it }
                    "p" -> if (inTextBox && text.isNotEmpty()) text.append("<br>")
                }
                XmlPullParser.TEXT -> if (inFrame && inTextBox) text.append(TextUtil.escapeHtml(parser.text ?: ""))
                XmlPullParser.END_TAG -> when (parser.name) {
                    "frame" -> { slide?.add(Frame(fx, fy, fw, fh, text.toString(), image)); inFrame = false; inTextBox = false }
                }
            }
            event = parser.next()
        }
        // Scale all frames down so the widest slide content fits in 960px.
        val slideWidth = slides.flatten().maxOfOrNull { it.x + it.w.coerceAtLeast(120.0) } ?: 960.0
        val scale = if (slideWidth > 960.0) 960.0 / slideWidth else 1.0
        slides.forEach { shapes ->
            out.append("<div class=\"slide\" style=\"height:540px\">")
            shapes.forEach { shape ->
                val left = (shape.x * scale).toInt()
                val top = (shape.y * scale).toInt()
                // Frames get a floor of 80×40px before scaling, so zero-size frames still show.
                val width = (shape.w.coerceAtLeast(80.0) * scale).toInt()
                val height = (shape.h.coerceAtLeast(40.0) * scale).toInt()
                val path = shape.imagePath
                val bytes = path?.let { zip.bytes(it) }
                // A picture that is missing or over 5 MiB falls back to the frame's text. A frame
                // with neither is left out.
                if (bytes != null && bytes.size <= 5242880) {
                    out.append("<img class=\"pic\" alt=\"\" style=\"left:${left}px;top:${top}px;width:${width}px;height:${height}px\" src=\"data:")
                        .append(OoxmlZip.mimeFor(path!!)).append(";base64,").append(Base64.encodeToString(bytes, Base64.NO_WRAP)).append("\">")
                } else if (shape.text.isNotBlank()) {
                    out.append("<div class=\"shape\" style=\"left:${left}px;top:${top}px;width:${width}px;height:${height}px;font-size:18px\">").append(shape.text).append("</div>")
                }
            }
            out.append("</div>")
        }
        return slides.size
    }

    /**
     * Strips tags and turns &nbsp; into spaces. Other entities stay escaped, so the result is
     * still safe to put into HTML.
     */
    private fun text(html: String) = html.replace(Regex("<[^>]+>"), "").replace("&nbsp;", " ").trim()

    /**
     * Uses the first number in the string with an optional unit and converts it at 96 pixels per
     * inch. For example, "2.5cm" becomes 94.49 and "1.5in" becomes 144. Unitless and px values
     * pass through unchanged, and anything unparsable gives 0.
     */
    private fun toPx(value: String?): Double {
        if (value.isNullOrBlank()) return 0.0
        val match = Regex("([0-9.]+)\\s*(cm|mm|in|pt|px|em)?").find(value) ?: return 0.0
        val number = match.groupValues[1].toDoubleOrNull() ?: return 0.0
        return when (match.groupValues[2]) {
            "cm" -> number * 37.795
            "mm" -> number * 3.7795
            "in" -> number * 96
            "pt" -> number * 1.333
            "em" -> number * 16
            else -> number
        }
    }

    /**
     * Returns the value of the first attribute whose reported name equals name exactly, or null if
     * none matches.
     */
    private fun attr(parser: XmlPullParser, name: String): String? =
        (0 until parser.attributeCount).firstNotNullOfOrNull { index -> parser.getAttributeValue(index).takeIf { parser.getAttributeName(index) == name } }

    /**
     * Holds the raw attribute strings from the XML. fontSize keeps its unit until applyStyle
     * converts it.
     */
    private data class StyleInfo(val fontSize: String? = null, val bold: Boolean = false, val italic: Boolean = false, val color: String? = null, val align: String? = null)

    /**
     * Position and size are unscaled pixels. The text is already escaped HTML with <br> between
     * paragraphs.
     */
    private data class Frame(val x: Double, val y: Double, val w: Double, val h: Double, val text: String, val imagePath: String?)
}
