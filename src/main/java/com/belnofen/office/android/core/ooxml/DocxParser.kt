/*
 * Reads a DOCX package through OoxmlZip and turns the main document body into paged HTML, with a
 * status line, warnings and a heading outline. parse finds the main part through the package
 * relationships, then loads the part's relationships, style names and numbering formats into
 * shared maps; renderDocument reads those maps, so the loaders must run first. renderDocument
 * walks the body with one pull parser, building runs into paragraphs and paragraphs into lists,
 * tables or blocks, while warnings and outline grow and are returned as they are. The maps and
 * lists are never cleared, so a second parse on one instance keeps and adds to earlier entries.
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
import org.xmlpull.v1.XmlPullParser
import java.io.File
import java.io.StringReader

/**
 * 基于 OOXML 的 DOCX 解析器，将文档正文渲染为分页视图的 HTML 预览。
 */
class DocxParser(private val file: File) {

    /**
     * Relationship Id to raw Target from the main part's .rels file; imageTag resolves targets
     * against baseDir, while hyperlinks use them unchanged.
     */
    private val relationships = HashMap<String, String>()
    /**
     * styleId to display name from styles.xml, read by headingLevel to detect headings.
     */
    private val styleNames = HashMap<String, String>()
    /**
     * numId to a map from list level to numFmt value, copied from the abstract numbering
     * definition the numId points at.
     */
    private val numbering = HashMap<String, HashMap<Int, String>>()
    private val warnings = ArrayList<String>()
    private val outline = ArrayList<OutlineItem>()

    fun parse(): PreviewContent {
        val html = StringBuilder()
        var paragraphs = 0
        OoxmlZip(file).use { pkg ->
            val mainPart = resolveMainDocument(pkg) ?: "word/document.xml"
            // For "word/document.xml" this gives baseDir "word" and fileName "document.xml"; a
            // part at the package root gets an empty baseDir through the default argument.
            val baseDir = mainPart.substringBeforeLast('/', "")
            val fileName = mainPart.substringAfterLast('/')
            // These three loaders fill the maps that renderDocument reads for links, images,
            // headings and list types, so they must run before it.
            loadRelationships(pkg, baseDir, fileName)
            loadStyles(pkg, baseDir)
            loadNumbering(pkg, baseDir)
            val documentXml = pkg.text(mainPart)
            if (documentXml.isNullOrBlank()) {
                val body = HtmlTemplate.wrap(
                    "<p class=\"empty\">无法读取文档正文</p>",
                    file.name,
                    RenderMode.PAGED,
                )
                // Returning from inside use still closes the package; this result carries its own
                // warning list and no outline.
                return PreviewContent(
                    body, "解析失败", listOf("未找到 $mainPart"), emptyList(), RenderMode.PAGED,
                )
            }
            // Counts opening w:p tags in the raw XML; "[ >]" keeps w:pPr and w:pStyle out, so
            // <w:p> and <w:p w:rsidR=…> count and a self-closing <w:p/> does not. The number only
            // feeds the status text.
            paragraphs = Regex("<w:p[ >]").findAll(documentXml).count()
            renderDocument(pkg, documentXml, baseDir, html)
        }
        val body = HtmlTemplate.wrap(html.toString(), file.name, RenderMode.PAGED)
        // coerceAtLeast(1) makes a body with no matched paragraphs still read as one.
        val statusText = "分页视图 · ${paragraphs.coerceAtLeast(1)} 段"
        return PreviewContent(
            body,
            statusText,
            warnings,
            outline,
            RenderMode.PAGED,
        )
    }

    /**
     * Returns the first officeDocument relationship target, normalized from the package root, or
     * null if there is none.
     */
    private fun resolveMainDocument(pkg: OoxmlZip): String? {
        val rels = pkg.text("_rels/.rels") ?: return null
        val parser = Xml.newPullParser()
        parser.setInput(StringReader(rels))
        var event = parser.eventType
        while (event != XmlPullParser.END_DOCUMENT) {
            if (event == XmlPullParser.START_TAG && parser.name == "Relationship") {
                val type = parser.attr("Type").orEmpty()
                // Matching the end of the Type URI accepts any relationship namespace whose type
                // ends in /officeDocument.
                if (type.endsWith("/officeDocument")) {
                    return OoxmlZip.normalize("", parser.attr("Target").orEmpty())
                }
            }
            event = parser.next()
        }
        return null
    }

    private fun loadRelationships(pkg: OoxmlZip, baseDir: String, fileName: String) {
        // For baseDir "word" and fileName "document.xml" this reads
        // "word/_rels/document.xml.rels".
        val relPath = if (baseDir.isEmpty()) "_rels/$fileName.rels" else "$baseDir/_rels/$fileName.rels"
        val rels = pkg.text(relPath) ?: return
        val parser = Xml.newPullParser()
        parser.setInput(StringReader(rels))
        var event = parser.eventType
        while (event != XmlPullParser.END_DOCUMENT) {
            if (event == XmlPullParser.START_TAG && parser.name == "Relationship") {
                val id = parser.attr("Id")
                val target = parser.attr("Target")
                // Entries missing Id or Target are skipped; a repeated Id keeps the last Target
                // read.
                if (!id.isNullOrEmpty() && !target.isNullOrEmpty()) {
                    relationships[id] = target
                }
            }
            event = parser.next()
        }
    }

    private fun loadStyles(pkg: OoxmlZip, baseDir: String) {
        // styles.xml is looked up next to the main part by fixed name, not through a relationship.
        val stylesXml = pkg.text(if (baseDir.isEmpty()) "styles.xml" else "$baseDir/styles.xml") ?: return
        val parser = Xml.newPullParser()
        parser.setInput(StringReader(stylesXml))
        var event = parser.eventType
        var currentId: String? = null
        while (event != XmlPullParser.END_DOCUMENT) {
            if (event == XmlPullParser.START_TAG) {
                // Each style element sets currentId, and the next name element is credited to it;
                // a name before any style is ignored. Element and attribute names are matched
                // without prefixes, as the namespace-aware parser reports local names.
                when (parser.name) {
                    "style" -> currentId = parser.attr("styleId")
                    "name" -> {
                        val name = parser.attr("val")
                        if (currentId != null && name != null) styleNames[currentId] = name
                    }
                }
            }
            event = parser.next()
        }
    }

    /**
     * Reads abstract definitions and num-to-abstract links in one pass, then joins them, since
     * nums may reference abstracts in any order.
     */
    private fun loadNumbering(pkg: OoxmlZip, baseDir: String) {
        val numberingXml = pkg.text(if (baseDir.isEmpty()) "numbering.xml" else "$baseDir/numbering.xml") ?: return
        val abstractFormats = HashMap<String, HashMap<Int, String>>()
        val numToAbstract = HashMap<String, String>()
        val parser = Xml.newPullParser()
        parser.setInput(StringReader(numberingXml))
        var event = parser.eventType
        var currentAbstract: String? = null
        var currentNum: String? = null
        // Stays -1 until a lvl is seen, so a numFmt outside any lvl is not stored; a lvl with no
        // readable ilvl counts as level 0.
        var currentLevel = -1
        while (event != XmlPullParser.END_DOCUMENT) {
            if (event == XmlPullParser.START_TAG) {
                when (parser.name) {
                    "abstractNum" -> {
                        currentAbstract = parser.attr("abstractNumId")
                        currentLevel = -1
                    }
                    "lvl" -> currentLevel = parser.attr("ilvl")?.toIntOrNull() ?: 0
                    "numFmt" -> {
                        val fmt = parser.attr("val")
                        if (currentAbstract != null && fmt != null && currentLevel >= 0) {
                            val levels = abstractFormats.getOrPut(currentAbstract) { HashMap() }
                            levels[currentLevel] = fmt
                        }
                    }
                    "num" -> currentNum = parser.attr("numId")
                    "abstractNumId" -> {
                        val ref = parser.attr("val")
                        if (currentNum != null && ref != null) numToAbstract[currentNum] = ref
                    }
                }
            }
            event = parser.next()
        }
        // A num whose abstract has no formats gets no entry, so resolveNumberFormat returns null
        // and its items render as a bulleted list.
        for ((numId, abstractId) in numToAbstract) {
            val levelMap = abstractFormats[abstractId] ?: continue
            // Copying keeps nums that share one abstract from sharing a mutable map; num 3
            // pointing at abstract 1 with {0: decimal, 1: bullet} gets its own {0: decimal, 1:
            // bullet}.
            numbering[numId] = HashMap(levelMap)
        }
    }

    private fun renderDocument(pkg: OoxmlZip, documentXml: String, baseDir: String, out: StringBuilder) {
        val parser = Xml.newPullParser()
        parser.setInput(StringReader(documentXml))

        var inParagraph = false
        var inText = false
        var inTableCell = false
        var colspan = 1

        var runText = StringBuilder()
        var runBold = false
        var runItalic = false
        var runUnderline = false
        var runFontSize: String? = null // half-points
        var runColor: String? = null
        var runHighlight: String? = null

        var paragraphHtml = StringBuilder()
        var paragraphStyleId: String? = null
        var paragraphAlign: String? = null
        var paragraphNumId: String? = null
        var paragraphIlvl = 0
        var hyperlinkTarget: String? = null

        // null means no list is open, true an open <ol>, false an open <ul>; one variable serves
        // all levels, which are shown by margin rather than nested lists.
        var listOrdered: Boolean? = null
        var cellHtml = StringBuilder()
        // Buffers and spans of the cells that enclose a table nested in a cell, innermost last.
        val outerCells = ArrayList<Pair<StringBuilder, Int>>()

        // paragraphIndex is the zero-based number of the current w:p, written to data-p;
        // paragraphTotal counts every w:p start seen so far.
        var paragraphIndex = 0
        var paragraphTotal = 0

        // Output goes to the current cell's buffer inside a table cell and straight to the
        // document otherwise.
        fun target(): StringBuilder = if (inTableCell) cellHtml else out

        fun closeList(sb: StringBuilder, ordered: Boolean?) {
            when (ordered) {
                true -> sb.append("</ol>")
                false -> sb.append("</ul>")
                else -> Unit
            }
        }

        // A missing format, "bullet" or "none" gives an unordered list; any other format, such as
        // decimal, gives an ordered one.
        fun isOrdered(numId: String, ilvl: Int): Boolean {
            val fmt = resolveNumberFormat(numId, ilvl)
            return fmt != null && fmt != "bullet" && fmt != "none"
        }

        // A numbered paragraph reopens the list only when its type changes, so consecutive items
        // of one type share a list even across numIds; an item at ilvl 2 gets a margin of 20 + 2 ×
        // 22 = 64px. Any other paragraph closes the open list first.
        fun emitParagraph() {
            val sb = target()
            val numId = paragraphNumId
            if (numId != null) {
                val ordered = isOrdered(numId, paragraphIlvl)
                if (listOrdered != ordered) {
                    closeList(sb, listOrdered)
                    sb.append(if (ordered) "<ol>" else "<ul>")
                    listOrdered = ordered
                }
                val content = paragraphHtml.toString()
                sb.append("<li data-p=\"").append(paragraphIndex)
                    .append("\" style=\"margin-left:").append(20 + paragraphIlvl * 22).append("px\">")
                    .append(if (content.isBlank()) "&nbsp;" else content)
                    .append("</li>")
                return
            }
            closeList(sb, listOrdered)
            listOrdered = null
            emitBlock(sb, paragraphHtml.toString(), paragraphStyleId, paragraphAlign, outline, paragraphIndex)
        }

        var event = parser.eventType
        while (event != XmlPullParser.END_DOCUMENT) {
            when (event) {
                XmlPullParser.START_TAG -> when (parser.name) {
                    "p" -> {
                        inParagraph = true
                        paragraphHtml = StringBuilder()
                        paragraphStyleId = null
                        paragraphAlign = null
                        paragraphNumId = null
                        paragraphIlvl = 0
                        // Post-increment gives the first paragraph index 0 and the next 1.
                        paragraphIndex = paragraphTotal++
                    }
                    "pStyle" -> parser.attr("val")?.let { paragraphStyleId = it }
                    "jc" -> paragraphAlign = parser.attr("val")
                    // numId 0 switches numbering off, so the paragraph is no list item.
                    "numId" -> paragraphNumId = parser.attr("val")?.takeIf { it != "0" }
                    "ilvl" -> paragraphIlvl = parser.attr("val")?.toIntOrNull() ?: 0
                    "r" -> {
                        runText = StringBuilder()
                        runBold = false
                        runItalic = false
                        runUnderline = false
                        runFontSize = null
                        runColor = null
                        runHighlight = null
                    }
                    "b" -> runBold = enabled(parser)
                    "i" -> runItalic = enabled(parser)
                    "u" -> runUnderline = enabled(parser) && parser.attr("val") != "none"
                    "sz" -> runFontSize = parser.attr("val")
                    "color" -> runColor = parser.attr("val")
                    "highlight" -> runHighlight = parser.attr("val")
                    "t" -> inText = true
                    "tab" -> if (inParagraph) runText.append("<span data-tab=\"1\">&nbsp;&nbsp;&nbsp;&nbsp;</span>")
                    "br" -> {
                        // Other breaks, including line and column breaks, become a plain <br>.
                        if (parser.attr("type") == "page") {
                            // Appended to the current run, so it lands after the run's text
                            // before it.
                            runText.append("<br class=\"page-break-inline\">")
                        } else {
                            runText.append("<br>")
                        }
                    }
                    "hyperlink" -> {
                        // The relationship id is found by the form of an attribute's value, not
                        // its name; a hyperlink with no such id gets no anchor.
                        val relId = relationshipIdAttr(parser)
                        val target = relId?.let { relationships[it] }
                        // A target with a javascript, vbscript or data scheme gets no anchor;
                        // hyperlinkTarget records that one was opened so the end tag closes only
                        // that one.
                        if (target != null && !isScriptUrl(target)) {
                            paragraphHtml.append("<a href=\"").append(escape(target)).append("\">")
                            hyperlinkTarget = target
                        }
                    }
                    "blip" -> {
                        // a:blip r:embed 或 r:link
                        val relId = parser.attr("embed") ?: parser.attr("link")
                        // An image is placed in the run text, so decorate wraps it in the run's
                        // formatting like text.
                        val imgTag = relId?.let { imageTag(pkg, baseDir, it) }
                        if (imgTag != null) runText.append(imgTag)
                    }
                    "tbl" -> {
                        // An open list is closed before the table starts, in whichever buffer is
                        // current.
                        closeList(target(), listOrdered)
                        target().append("<table>")
                        listOrdered = null
                    }
                    "tr" -> target().append("<tr>")
                    "tc" -> {
                        // A cell inside a cell saves the outer buffer and span so the end tag can
                        // return to them.
                        if (inTableCell) outerCells.add(cellHtml to colspan)
                        inTableCell = true
                        cellHtml = StringBuilder()
                        colspan = 1
                    }
                    "gridSpan" -> colspan = parser.attr("val")?.toIntOrNull()?.coerceAtLeast(1) ?: 1
                }
                XmlPullParser.TEXT -> {
                    // Only character data inside w:t within a paragraph is kept, HTML-escaped, so
                    // text in other elements is dropped.
                    if (inText && inParagraph) runText.append(escape(parser.text ?: ""))
                }
                XmlPullParser.END_TAG -> when (parser.name) {
                    "t" -> inText = false
                    "r" -> {
                        // A run outside a paragraph is discarded; inside one it is appended only
                        // when its end tag arrives, after any hyperlink opening tag.
                        if (inParagraph) {
                            paragraphHtml.append(
                                decorate(
                                    runText.toString(), runBold, runItalic, runUnderline,
                                    runFontSize, runColor, runHighlight,
                                ),
                            )
                        }
                    }
                    "hyperlink" -> {
                        if (hyperlinkTarget != null) {
                            paragraphHtml.append("</a>")
                            hyperlinkTarget = null
                        }
                    }
                    "p" -> {
                        if (inParagraph) {
                            emitParagraph()
                            paragraphHtml = StringBuilder()
                        }
                        inParagraph = false
                    }
                    "tc" -> {
                        // The span is taken before the outer cell's colspan is restored below, so
                        // it reflects this cell's gridSpan.
                        val span = if (colspan > 1) " colspan=\"$colspan\"" else ""
                        // A list still open in the cell is closed inside it.
                        closeList(cellHtml, listOrdered)
                        listOrdered = null
                        val cell = cellHtml.toString()
                        val outer = outerCells.removeLastOrNull()
                        // The enclosing cell, if any, is restored first so that target() returns
                        // its buffer, or else the document output, rather than this cell's buffer.
                        inTableCell = outer != null
                        cellHtml = outer?.first ?: StringBuilder()
                        colspan = outer?.second ?: 1
                        target().append("<td$span>").append(cell).append("</td>")
                    }
                    "tr" -> target().append("</tr>")
                    "tbl" -> target().append("</table>")
                }
            }
            event = parser.next()
        }
        // A list still open at the end of the body is closed in the document output.
        closeList(out, listOrdered)
    }

    private fun emitBlock(
        out: StringBuilder,
        content: String,
        styleId: String?,
        align: String?,
        outline: MutableList<OutlineItem>,
        paragraphIndex: Int,
    ) {
        // Zero means an ordinary paragraph, 1 to 4 a heading level.
        val level = headingLevel(styleId)
        // An empty non-heading paragraph still gets &nbsp; so its vertical space is kept. An empty
        // heading is rendered but not added to the outline.
        if (content.isBlank() && level == 0) {
            out.append("<p data-p=\"").append(paragraphIndex).append("\">&nbsp;</p>")
            return
        }
        // Both "right" and "end" map to right alignment, both "justify" and "both" to justified
        // text; any other value adds no class.
        val alignClass = when (align) {
            "center" -> " class=\"align-center\""
            "right", "end" -> " class=\"align-right\""
            "justify", "both" -> " class=\"align-justify\""
            else -> ""
        }
        if (level > 0) {
            // Anchors run h-1, h-2, … based on how many outline entries exist so far. A heading
            // left out of the outline gets no id, so the next heading's anchor stays its own.
            val anchor = "h-${outline.size + 1}"
            val plain = plainText(content)
            // Only headings with visible text enter the outline and get an id.
            if (plain.isNotBlank()) outline.add(OutlineItem(plain, anchor, level))
            val id = if (plain.isNotBlank()) " id=\"$anchor\"" else ""
            out.append("<h$level$id data-p=\"$paragraphIndex\"$alignClass>")
                .append(content).append("</h$level>")
        } else {
            out.append("<p data-p=\"").append(paragraphIndex).append("\"").append(alignClass).append(">")
                .append(content).append("</p>")
        }
    }

    /**
     * A level with no format falls back to level 0 of the same num; with only level 0 defined,
     * level 4 uses level 0's format.
     */
    private fun resolveNumberFormat(numId: String, level: Int): String? {
        return numbering[numId]?.get(level) ?: numbering[numId]?.get(0)
    }

    /**
     * A missing val means on; "0" or "false" in any case means off; other values such as "1" or
     * "true" mean on.
     */
    private fun enabled(parser: XmlPullParser): Boolean {
        val value = parser.attr("val")
        return value == null || (value != "0" && !value.equals("false", ignoreCase = true))
    }

    private fun decorate(
        text: String,
        bold: Boolean,
        italic: Boolean,
        underline: Boolean,
        fontSize: String?,
        color: String?,
        highlight: String?,
    ): String {
        // A run with no text yields nothing, whatever its formatting.
        if (text.isEmpty()) return text
        val cssParts = ArrayList<String>()
        if (fontSize != null) {
            // sz is in half-points: "24" gives 12pt, times 1.333 is 15.996, truncated to 15px.
            fontSize.toFloatOrNull()?.let { cssParts.add("font-size:${(it / 2f * 1.333f).toInt()}px") }
        }
        // Only six-character colour values are used, so a value such as "auto" adds no colour.
        if (color != null && color.length == 6) cssParts.add("color:#${escape(color)}")
        if (highlight != null) {
            // Only these highlight names get a background; any other still appears in data-hl
            // below.
            val bg = when (highlight.lowercase()) {
                "yellow" -> "#fff59d"
                "green" -> "#c8e6c9"
                "cyan" -> "#b2ebf2"
                "magenta" -> "#f8bbd0"
                "blue" -> "#bbdefb"
                "red" -> "#ffcdd2"
                else -> null
            }
            if (bg != null) cssParts.add("background:$bg")
        }
        // The data attributes keep the source values so the HTML can be mapped back to run
        // formatting.
        val attrs = StringBuilder()
        if (fontSize != null) attrs.append(" data-sz=\"${escape(fontSize)}\"")
        if (color != null && color.length == 6) attrs.append(" data-color=\"${escape(color.uppercase())}\"")
        if (highlight != null) attrs.append(" data-hl=\"${escape(highlight.lowercase())}\"")
        // A style attribute wins, then data attributes alone, then bare text with no span.
        var result = if (cssParts.isNotEmpty()) {
            "<span$attrs style=\"${cssParts.joinToString(";")}\">$text</span>"
        } else if (attrs.isNotEmpty()) {
            "<span$attrs>$text</span>"
        } else {
            text
        }
        // Bold ends outermost: <strong><em><u>…</u></em></strong>.
        if (underline) result = "<u>$result</u>"
        if (italic) result = "<em>$result</em>"
        if (bold) result = "<strong>$result</strong>"
        return result
    }

    /** 按样式名/styleId 识别标题层级。 */
    private fun headingLevel(styleId: String?): Int {
        if (styleId == null) return 0
        // The display name is matched first, falling back to the styleId: id "Heading2" with no
        // name gives "heading2" and level 2, name "heading 1" gives level 1, and only an exact
        // "title" gives 1.
        val name = styleNames[styleId] ?: styleId
        val key = name.lowercase()
        return when {
            key.contains("heading 1") || key.contains("heading1") -> 1
            key.contains("heading 2") || key.contains("heading2") -> 2
            key.contains("heading 3") || key.contains("heading3") -> 3
            key.contains("heading 4") || key.contains("heading4") -> 4
            key == "title" -> 1
            else -> 0
        }
    }

    // 大纲去除 HTML 标签仅保留纯文本
    private fun plainText(html: String): String {
        // Removes tags and turns &nbsp; into spaces; other entities such as &amp; stay as written.
        return html.replace(Regex("<[^>]+>"), "").replace("&nbsp;", " ").trim()
    }

    private fun imageTag(pkg: OoxmlZip, baseDir: String, relId: String): String? {
        val target = relationships[relId] ?: return null
        // The target is resolved against the main part's folder, so "media/a.png" under "word"
        // reads word/media/a.png.
        val path = OoxmlZip.normalize(baseDir, target)
        val data = pkg.bytes(path) ?: return null
        // Images over this byte limit are left out, with a warning naming the path and its size.
        if (data.size > 3145728) {
            warnings.add("跳过大图：$path (${TextUtil.humanSize(data.size)})")
            return null
        }
        // NO_WRAP keeps line breaks out of the data URI inside the src attribute.
        val base64 = Base64.encodeToString(data, Base64.NO_WRAP)
        return "<img src=\"data:${OoxmlZip.mimeFor(path)};base64,$base64\" alt=\"\">"
    }

    // MARK: - XML 属性辅助

    private fun XmlPullParser.attr(name: String): String? {
        // Returns the first attribute whose local name matches, ignoring its prefix.
        for (i in 0 until attributeCount) {
            if (getAttributeName(i) == name) return getAttributeValue(i)
        }
        return null
    }

    /** 获取 r:id / r:embed / r:link 等形如 rId123 的关系引用属性。 */
    private fun relationshipIdAttr(parser: XmlPullParser): String? {
        // Returns the first attribute value of the form rId plus digits, whatever the attribute's
        // name; ids in any other form are not found.
        for (i in 0 until parser.attributeCount) {
            val value = parser.getAttributeValue(i) ?: continue
            if (value.matches(Regex("^rId\\d+$"))) return value
        }
        return null
    }

    private fun isScriptUrl(target: String): Boolean {
        // Characters at or below space are removed before the scheme is read, so " java script:x"
        // yields "javascript"; a target with no colon yields an empty scheme and passes.
        val scheme = target.filter { it > ' ' }.substringBefore(':', "").lowercase()
        return scheme == "javascript" || scheme == "vbscript" || scheme == "data"
    }

    private fun escape(value: String): String = TextUtil.escapeHtml(value)
}
