/*
 * Reads the main part of a DOCX package into a read-only list of paragraphs, each with its runs
 * and their formatting, using regex and index scanning rather than an XML parser. load opens the
 * package, finds the main part through the officeDocument relationship (falling back to
 * word/document.xml) and hands its text to parse. parse asks locateParagraphs for the spans of the
 * outermost paragraphs, then reads each span's paragraph properties and runs. Every start and end
 * offset stored in paragraphs and runs is absolute within the same xml string kept on the model.
 */
package com.belnofen.office.android.core.docx

import com.belnofen.office.android.core.OoxmlZip
import java.io.File

/**
 * document.xml 的结构化视图（只读）。
 *
 * 用 [locateParagraphs] 按 `<w:p>/</w:p>` 配对定位段落（处理 `<w:p/>` 空段与嵌套），再用 [parseRuns]
 * 在每个段落内逐 run 扫描，保留每个 run 的 `<w:rPr>` 属性（粗/斜/下划线/字号/颜色/高亮）。
 * 含 `<w:drawing>/<w:pict>/<w:object>/<w:fldChar>/<w:instrText>/<w:footnoteReference>/<w:endnoteReference>/
 * <w:commentReference>/<w:txbxContent>` 的 run 标记为特殊 run。
 */
class DocxTextModel(val xml: String, val paragraphs: List<EditableParagraph>, val path: String = "word/document.xml") {

    companion object {
        /**
         * Matches paragraph open tags (including self-closing ones), paragraph close tags and
         * table open and close tags; the optional-whitespace group keeps w:pPr and w:tblPr from
         * matching.
         */
        private val blockTag = Regex("""<w:p(?:\s[^>]*)?/?>|</w:p>|<w:tbl(?:\s[^>]*)?>|</w:tbl>""")
        private val styleVal = Regex("""<w:pStyle[^>]*w:val="([^"]+)"""")
        private val jcVal = Regex("""<w:jc[^>]*w:val="([^"]+)"""")
        /**
         * The lookahead stops w:szCs from matching, so only the w:sz value is read as the size.
         */
        private val szVal = Regex("""<w:sz(?=[\s/>])[^>]*w:val="(\d+)"""")
        /**
         * Only a six-digit hex value matches, so a value such as auto gives a null colour.
         */
        private val colorVal = Regex("""<w:color[^>]*w:val="([0-9A-Fa-f]{6})"""")
        private val highlightVal = Regex("""<w:highlight[^>]*w:val="([^"]+)"""")
        /**
         * Group 1 holds the w:t text and is null for a tab or break; DOT_MATCHES_ALL lets the text
         * span line breaks.
         */
        private val textToken = Regex("""<w:t(?:\s[^>]*)?>(.*?)</w:t>|<w:tab\s*/>|<w:(?:br|cr)(?:\s[^>]*)?/>""", RegexOption.DOT_MATCHES_ALL)
        private val numericEntity = Regex("""&#(x?)([0-9A-Fa-f]+);""")
        private val SPECIAL_MARKERS = listOf(
            "<w:drawing", "<w:pict", "<w:object", "<w:fldChar", "<w:instrText",
            "<w:footnoteReference", "<w:endnoteReference", "<w:commentReference", "<w:txbxContent"
        )

        /**
         * use closes the package even when parsing throws.
         */
        fun load(file: File): DocxTextModel = OoxmlZip(file).use { pkg ->
            val mainPath = resolveMainPath(pkg) ?: "word/document.xml"
            val text = pkg.text(mainPath) ?: throw IllegalStateException("不是有效的 DOCX：缺少 $mainPath")
            parse(text, mainPath)
        }

        /** 从 `_rels/.rels` 定位主文档 part（officeDocument 关系）。 */
        private fun resolveMainPath(pkg: OoxmlZip): String? {
            val rels = pkg.text("_rels/.rels") ?: return null
            // Only the first Relationship element whose Type ends in /officeDocument is taken.
            val rel = Regex("""<Relationship[^>]*Type="[^"]*/officeDocument"[^>]*>""").find(rels)?.value ?: return null
            val target = Regex("""Target="([^"]+)"""").find(rel)?.groupValues?.get(1) ?: return null
            return OoxmlZip.normalize("", target)
        }

        fun parse(xml: String, path: String = "word/document.xml"): DocxTextModel {
            val spans = locateParagraphs(xml)
            // Each span becomes one paragraph, in document order.
            val paragraphs = spans.map { span ->
                val inner = xml.substring(span.start, span.end)
                val pPrXml = element(inner, "<w:pPr", "</w:pPr>") ?: ""
                // 同 run：段落属性不取 w:pPrChange 里记录的旧属性。
                val ownPPr = pPrXml.substringBefore("<w:pPrChange")
                val styleId = styleVal.find(ownPPr)?.groupValues?.get(1)
                val align = jcVal.find(ownPPr)?.groupValues?.get(1)
                // The span start is passed as the base, so run offsets are absolute rather than
                // relative to the paragraph.
                val runs = parseRuns(inner, span.start)
                val text = runs.joinToString("") { it.text }
                // openTag：只取 <w:p ...> 开标签，自闭合形式改写为开标签
                val close = inner.indexOf('>')
                var openTag = if (close >= 0) inner.substring(0, close + 1) else inner
                // For example, a self-closing <w:p w:rsidR="1"/> becomes <w:p w:rsidR="1">.
                if (openTag.endsWith("/>")) openTag = openTag.dropLast(2) + ">"
                val hasSpecial = runs.any { r -> r.special }
                EditableParagraph(
                    span.index,
                    text,
                    styleId,
                    span.inTable,
                    span.start,
                    span.end,
                    runs,
                    align,
                    pPrXml,
                    openTag,
                    ownPPr.contains("<w:numPr"),
                    hasSpecial
                )
            }
            return DocxTextModel(xml, paragraphs, path)
        }

        /**
         * index counts every paragraph tag seen, so it can differ from the span's position in the
         * returned list.
         */
        private data class ParagraphSpan(val index: Int, val start: Int, val end: Int, val inTable: Boolean)

        /** 用 `<w:p ...>`/`</w:p>` 栈式配对定位段落（处理 `<w:p/>` 自闭合与嵌套）。 */
        private fun locateParagraphs(xml: String): List<ParagraphSpan> {
            val out = ArrayList<ParagraphSpan>()
            var pStart = -1
            /**
             * pIndex, pStart and inTable are captured only at an outermost paragraph open, so
             * nested paragraphs never reset them.
             */
            var pIndex = -1
            var pDepth = 0
            var tblDepth = 0
            var idx = 0
            var inTable = false
            for (m in blockTag.findAll(xml)) {
                val token = m.value
                when {
                    token == "</w:p>" -> {
                        if (pDepth > 0) {
                            pDepth--
                            if (pDepth == 0 && pStart >= 0) {
                                out.add(ParagraphSpan(pIndex, pStart, m.range.last + 1, inTable))
                                pStart = -1
                            }
                        }
                    }
                    // A stray table close is clamped at zero, so it cannot drive the depth
                    // negative.
                    token == "</w:tbl>" -> tblDepth = (tblDepth - 1).coerceAtLeast(0)
                    token.startsWith("<w:tbl") -> tblDepth++
                    else -> { // <w:p ...>
                        val selfClose = token.endsWith("/>")
                        val outermost = pDepth == 0
                        if (outermost) {
                            pStart = m.range.first
                            inTable = tblDepth > 0
                            pIndex = idx
                        }
                        // 每个 <w:p> 标签（含嵌套）都计数
                        idx++
                        if (!selfClose) {
                            pDepth++
                        } else if (outermost && pStart >= 0) {
                            out.add(ParagraphSpan(pIndex, pStart, m.range.last + 1, inTable))
                            pStart = -1
                        }
                    }
                }
            }
            /**
             * A paragraph that never closes before the end of the text yields no span.
             */
            return out
        }

        /** 逐 run 扫描段落内容：每个 `<w:r>` 独立解析，保留 rPr。 */
        private fun parseRuns(pXml: String, pBaseOffset: Int): List<DocxRun> {
            val runs = ArrayList<DocxRun>()
            var pos = 0
            while (pos < pXml.length) {
                val s = nextRunOpen(pXml, pos)
                if (s < 0) break
                val e = findRunEnd(pXml, s)
                if (e < 0) break
                val raw = pXml.substring(s, e)
                runs.add(buildRun(raw, pBaseOffset + s, pBaseOffset + e))
                // Scanning resumes after the whole run, so runs nested inside it are not reported
                // separately.
                pos = e
            }
            return runs
        }

        /** 找到下一个 `<w:r` 开始标记（避开 `<w:rPr`/`<w:rubyPr`/`<w:rFonts` 等子元素）。 */
        private fun nextRunOpen(s: String, from: Int): Int {
            var i = from
            while (true) {
                i = s.indexOf("<w:r", i)
                if (i < 0) return -1
                val nxt = s.getOrNull(i + 4)
                // Requiring '>', whitespace or '/' after <w:r is what excludes <w:rPr, <w:rFonts
                // and similar tags.
                if (nxt != null && nxt in setOf('>', ' ', '\t', '\n', '/')) return i
                i = i + 4
            }
        }

        /** 找到与 open 标记配对的 `</w:r>`（处理嵌套同名元素）。 */
        private fun findRunEnd(s: String, open: Int): Int {
            // depth counts open non-self-closing runs, starting from the run at open; the result
            // is the index just past the matching </w:r>, which is six characters long.
            var depth = 0
            var i = open
            while (i < s.length) {
                val nextOpen = nextRunOpen(s, i)
                val nextClose = s.indexOf("</w:r>", i)
                if (nextClose < 0) return -1
                if (nextOpen in 0..<nextClose) {
                    val e = s.indexOf('>', nextOpen)
                    // If the open tag has no '>' before the next close, that close is taken as the
                    // end of the run.
                    if (e < 0 || e > nextClose) return nextClose + 6
                    i = e + 1
                    depth += if (s[e - 1] == '/') 0 else 1
                } else {
                    depth--
                    i = nextClose + 6
                    // For <w:r><w:t>a</w:t></w:r>, the first open sets depth to 1 and the single
                    // close brings it to 0, returning the text length.
                    if (depth <= 0) return i
                }
            }
            return -1
        }

        private fun buildRun(raw: String, absStart: Int, absEnd: Int): DocxRun {
            val rPrXml = element(raw, "<w:rPr", "</w:rPr>") ?: ""
            // 格式取 run 自身的属性，不取 w:rPrChange 里记录的旧属性（它按架构排在 rPr 末尾）。
            val rPr = rPrXml.substringBefore("<w:rPrChange")
            // A plain substring test over the whole run, so a marker inside a nested run also
            // marks the outer run as special.
            val special = SPECIAL_MARKERS.any { raw.contains(it) }
            val fmt = RunFormat(
                flagOn(rPr, "b"),
                flagOn(rPr, "i"),
                underlineOn(rPr),
                szVal.find(rPr)?.groupValues?.get(1)?.toIntOrNull(),
                colorVal.find(rPr)?.groupValues?.get(1)?.uppercase(),
                highlightVal.find(rPr)?.groupValues?.get(1)?.lowercase()
            )
            val text = StringBuilder()
            // Text, tabs and breaks are appended in document order, so the run text keeps their
            // original positions.
            for (tm in textToken.findAll(raw)) {
                val t = tm.groups[1]
                when {
                    t != null -> text.append(unescape(t.value))
                    tm.value.startsWith("<w:tab") -> text.append('\t')
                    else -> text.append('\n') // <w:br/> / <w:cr/>
                }
            }
            return DocxRun(text.toString(), fmt, absStart, absEnd, rPrXml, special)
        }

        private fun flagOn(rPr: String, tag: String): Boolean {
            // The lookahead keeps w:b from matching w:bCs and w:i from matching w:iCs.
            val m = Regex("""<w:$tag(?=[\s/>])([^>]*)>""").find(rPr) ?: return false
            val v = Regex("""w:val="([^"]*)"""").find(m.groupValues[1])?.groupValues?.get(1)?.lowercase()
            // A flag with no w:val counts as on; for example <w:b w:val="0"/> gives false and
            // <w:b/> gives true.
            return v == null || v == "1" || v == "true" || v == "on"
        }

        private fun underlineOn(rPr: String): Boolean {
            val m = Regex("""<w:u(?=[\s/>])([^>]*)>""").find(rPr) ?: return false
            val v = Regex("""w:val="([^"]*)"""").find(m.groupValues[1])?.groupValues?.get(1)
            // Any underline style other than none, such as single, counts as underlined.
            return v == null || !v.equals("none", true)
        }

        /** 取元素原文（含内容或自闭合标签），`open` 起、到 `close`。 */
        private fun element(xml: String, open: String, close: String): String? {
            val s = xml.indexOf(open, 0)
            if (s < 0) return null
            val e = xml.indexOf('>', s)
            if (e < 0) return null
            // A self-closing element, such as an empty <w:rPr/>, is returned as its tag alone.
            if (xml[e - 1] == '/') return xml.substring(s, e + 1)
            var c = xml.indexOf(close, e)
            // w:rPrChange / w:pPrChange 内嵌同名的旧属性集，其闭合标签在前；越过该变更元素再找。
            val change = xml.indexOf(open + "Change", e)
            // For <w:rPr><w:b/><w:rPrChange><w:rPr><w:i/></w:rPr></w:rPrChange></w:rPr>, the first
            // </w:rPr> belongs to the change, so the search restarts after </w:rPrChange> and
            // takes the outer close.
            if (change in 0..<c) c = xml.indexOf(close, xml.indexOf(close.dropLast(1) + "Change>", change))
            return if (c < 0) null else xml.substring(s, c + close.length)
        }

        fun unescape(value: String): String {
            // Text without '&' is returned unchanged, with no regex work.
            if (value.indexOf('&') < 0) return value
            // Numeric references are decoded first and &amp; is replaced last, so &amp;lt; becomes
            // the literal &lt; rather than <; a number that does not parse in its radix keeps its
            // original text.
            return numericEntity.replace(value) { m ->
                val radix = if (m.groupValues[1].isEmpty()) 10 else 16
                m.groupValues[2].toIntOrNull(radix)?.let { String(Character.toChars(it)) } ?: m.value
            }.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&")
        }
    }
}
