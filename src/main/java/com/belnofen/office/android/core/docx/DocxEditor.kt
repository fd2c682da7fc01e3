/*
 * Rewrites a DOCX package with paragraph-level edits applied to its main document XML. save turns
 * replacements, deletions and insertions into offset-based Op records against the model's original
 * xml string. It applies them from the highest offset down so earlier offsets stay valid, then
 * makes sure the body still holds a block. Finally it streams the zip through writePackage,
 * swapping in the new document bytes. renderRuns, renderRun and renderRPr build run XML from a
 * sample run's rPr plus the managed format switches, while isUnchanged and normalizeForCompare
 * decide when an edit can be skipped so the paragraph keeps its original bytes.
 */
package com.belnofen.office.android.core.docx

import java.io.File
import java.io.OutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream

/**
 * DOCX 编辑器。
 *
 *  - 只改写 word/document.xml，其余部件（含 [Content_Types].xml）内容原样复制。
 *  - 编辑以「段」为粒度：修改的段落按原段落骨架重建 XML（保留原 pPr，可改对齐，
 *    替换全部 run）；内容无改动的段落保持原字节不动。
 *  - 段内格式支持粗体/斜体/颜色/字号/底纹/下划线。
 *  - 表格内段落、带分节属性的段落删除时保留段落标记，只清空内容，并写入警告。
 *  - 新增段落借用锚点段（无锚点时用末段）的 pPr（不含分节属性）与首个普通 run 的 rPr。
 */
object DocxEditor {

    /** 单段改动的 run 规格。 */
    data class RunSpan(val text: String, val format: RunFormat = RunFormat.NONE)

    /** 段落改动：把 paragraph[index] 替换为 runs（alignment 为 null 表示不改）。 */
    data class ParagraphEdit(
        val index: Int,
        val runs: List<RunSpan>,
        val alignment: String? = null,
    )

    /** 在 [beforeIndex] 之前插入一个新段（找不到该段时追加到正文末尾）。 */
    data class Insertion(
        val beforeIndex: Int,
        val runs: List<RunSpan>,
        val alignment: String? = null,
    )

    /**
     * Counts returned by save; deleted includes both fully removed and merely cleared paragraphs,
     * and warnings is the same list the caller passed in, with save's messages appended.
     */
    data class Stats(
        val updated: Int,
        val inserted: Int,
        val deleted: Int,
        val warnings: List<String>,
    )

    /**
     * Paragraph start/end offsets must refer to model.xml; an index present in both edits and
     * deletions is only deleted, and indexes that match no paragraph are silently ignored.
     */
    fun save(
        source: File,
        model: DocxTextModel,
        edits: List<ParagraphEdit>,
        insertions: List<Insertion>,
        deletions: Set<Int>,
        output: OutputStream,
        warnings: MutableList<String> = mutableListOf(),
    ): Stats {
        var xml = model.xml
        /**
         * Computed once on the unmodified xml because every Op position is an offset into that
         * original string.
         */
        val bodySectStart = bodySectPrStart(xml)
        val ops = mutableListOf<Op>()
        val deletedIndexes = mutableSetOf<Int>()
        /**
         * Insertion sequence number, used as the last tie-breaker when ops share position and end.
         */
        var order = 0

        // ── 1) 段落替换（保留原 pPr，重建 run）──
        var updated = 0
        for (edit in edits) {
            // Deletion wins over an edit of the same paragraph.
            if (edit.index in deletions) continue
            val para = model.paragraphs.firstOrNull { it.index == edit.index } ?: continue
            // An edit whose normalized content and alignment match the original produces no op.
            if (isUnchanged(para, edit.runs, edit.alignment)) continue  // 字节不动
            ops += Op(para.start, para.end, rebuildParagraph(para, edit.runs, edit.alignment, model, warnings), order++)
            updated++
        }

        // ── 2) 段落删除 ──
        // 普通段（不在表格内、不带分节属性）→ 整段删除。
        // 表格内段落 / 带分节属性的段落 → 保留段落标记与 pPr，只清空内容。
        var deleted = 0
        for (idx in deletions) {
            val para = model.paragraphs.firstOrNull { it.index == idx } ?: continue
            deletedIndexes += idx
            // Only a plain paragraph loses its mark; otherwise openTag plus pPr are kept, so a
            // section break carried in pPr survives as an empty paragraph.
            if (!para.inTable && !para.pPrXml.contains("<w:sectPr")) {
                ops += Op(para.start, para.end, "", order++)          // 删除整段（标记一并移除）
            } else {
                warnings += "第 ${idx + 1} 段为表格/分节标记，保留段落但已清空内容"
                ops += Op(para.start, para.end, para.openTag + para.pPrXml + "</w:p>", order++)
            }
            deleted++
        }

        // ── 3) 插入新段 ──
        var inserted = 0
        for (ins in insertions) {
            // A negative or unmatched beforeIndex leaves anchor null, so the paragraph goes to
            // bodySectStart, just before the body-level sectPr or </w:body>.
            val anchor = if (ins.beforeIndex >= 0)
                model.paragraphs.firstOrNull { it.index == ins.beforeIndex } else null
            // 插在末段之后时，应在正文末尾节属性之前，避免落入表格或改动 sectPr。
            val pos = anchor?.start ?: bodySectStart
            // With no anchor the last paragraph lends its pPr and rPr; if the model has no
            // paragraphs the new one gets no pPr and no rPr.
            val sample = anchor ?: model.paragraphs.lastOrNull()
            // 锚点段的分节属性不随之复制，否则新段会多出一个分节符。
            val pPr = sample?.let { applyAlignment(it.pPrXml.replace(SECT_PR, ""), ins.alignment) } ?: ""
            val sampleRun = sample?.runs?.firstOrNull { !it.special }
            val runs = renderRuns(ins.runs, sampleRun)
            val newXml = "<w:p>$pPr$runs</w:p>"
            // A zero-width op: position equals removeEnd, so nothing is removed.
            ops += Op(pos, pos, newXml, order++)
            inserted++
        }

        // ── 应用 ops（倒序，零宽最后）──
        for (op in ops.sortedWith(
            compareByDescending<Op> { it.position }
                .thenByDescending { it.removeEnd }
                .thenByDescending { it.order }
        )) {
            // Ranges are assumed not to overlap. At equal position the wider replacement runs
            // first, and among insertions the later order runs first, so an insertion before
            // paragraph 3 lands ahead of paragraph 3's rebuilt XML, and several insertions at one
            // spot keep request order.
            xml = xml.substring(0, op.position) + op.replacement + xml.substring(op.removeEnd)
        }

        // ── 保险底线：body 内至少留 1 个段落 ──
        // 让整个 body 删空后 Word 仍能正常打开。
        val finalXml = ensureBodyHasBlock(xml)

        writePackage(source, model.path, finalXml, output)

        /**
         * One summary warning, added only when at least one requested deletion matched a
         * paragraph.
         */
        if (deletedIndexes.isNotEmpty()) {
            warnings += "${deletedIndexes.size} 个段落，Word 打开后可能提示更新域"
        }

        return Stats(updated = updated, inserted = inserted, deleted = deleted, warnings = warnings)
    }

    // ── 段落重建：原 pPr（可选改对齐）+ 新 run ──
    private fun rebuildParagraph(
        para: EditableParagraph,
        runs: List<RunSpan>,
        alignment: String?,
        model: DocxTextModel,
        warnings: MutableList<String>,
    ): String {
        // Original openTag and pPr are kept; the first non-special run's rPr becomes the template
        // for every new run.
        val pPr = applyAlignment(para.pPrXml, alignment)
        val base = para.runs.firstOrNull { !it.special }
        val body = renderRuns(runs, base)
        // 保留该段的"特殊 run"（图片/域/文本框等，按原文 XML 拼回）
        val special = if (para.hasSpecialContent) {
            warnings += "第 ${para.index + 1} 段含有图片/域/文本框，已保留原对象但文字格式按纯文本重建"
            // Special runs are re-appended after all new text, in their original order, whatever
            // position they held in the paragraph.
            para.runs.filter { it.special }.joinToString("") { model.xml.substring(it.start, it.end) }
        } else ""
        // This check only adds a warning; the rebuilt XML is the same either way.
        val seg = model.xml.substring(para.start, para.end)
        if (seg.contains("<w:hyperlink") || seg.contains("<w:bookmark")) {
            warnings += "第 ${para.index + 1} 段含超链接/书签，已按纯文本重建"
        }
        return para.openTag + pPr + body + special + "</w:p>"
    }

    /**
     * 段落内容是否与指定 runs 一致（标准化后比较；一致时返回 true）。
     *
     * @param alignment 段落对齐目标：null = 不改对齐，只比较 runs；
     *                  传入具体值时按 end→right / justify→both / center / distribute 归一
     *                  后与原段对比，不同则返回 false。
     */
    fun isUnchanged(para: EditableParagraph, runs: List<RunSpan>, alignment: String?): Boolean {
        // 对齐检查：指定了 alignment 才对比；alignment == null 视为"未改对齐"，仅看 runs
        if (alignment != null) {
            // Both sides are normalized, so "end" matches "right" and a null original alignment
            // counts as "left".
            val desiredAlign = normalizeAlign(alignment)
            val origAlign = normalizeAlign(para.alignment)  // 默认 left 哨兵
            if (desiredAlign != origAlign) return false
        }
        return normalizeForCompare(para.canonicalRuns()) == normalizeForCompare(runs)
    }

    /** 合并相邻同格式 run，去掉空 run。 */
    fun mergeRuns(runs: List<RunSpan>): List<RunSpan> {
        val merged = mutableListOf<RunSpan>()
        for (r in runs) {
            // Empty spans are dropped, and spans merge only when their RunFormat values are equal.
            if (r.text.isEmpty()) continue
            val last = merged.lastOrNull()
            if (last != null && last.format == r.format) {
                merged[merged.size - 1] = last.copy(text = last.text + r.text)
            } else merged += r
        }
        return merged
    }

    /**
     * 标准化段落 runs，用于比较：
     *  - 合并相邻同格式 run（[mergeRuns]）。
     *  - 去掉首个 run 的开头空白与末个 run 的结尾空白，变空的 run 一并去掉。
     *  - 中间空白保持不变。
     */
    fun normalizeForCompare(runs: List<RunSpan>): List<RunSpan> {
        // Example: (" Hello", plain), ("world  ", bold) gives ("Hello", plain), ("world", bold); a
        // first run that is only whitespace is removed, and the next run is not trimmed.
        val merged = mergeRuns(runs).toMutableList()
        if (merged.isNotEmpty()) {
            val first = merged.first()
            val left = first.text.trimStart()
            if (left.isEmpty()) merged.removeAt(0)
            else merged[0] = first.copy(text = left)
        }
        if (merged.isNotEmpty()) {
            val last = merged.last()
            val right = last.text.trimEnd()
            if (right.isEmpty()) merged.removeAt(merged.size - 1)
            else merged[merged.size - 1] = last.copy(text = right)
        }
        return merged
    }

    /** 对齐字符串归一到 OOXML 值（left/center/right/both/distribute）。 */
    fun normalizeAlign(v: String?): String = when (v?.lowercase()) {
        "center" -> "center"
        "right", "end" -> "right"
        "justify", "both" -> "both"
        "distribute" -> "distribute"
        else -> "left"
    }

    /**
     * A null alignment returns pPr untouched; an empty or blank pPr becomes a new pPr holding only
     * w:jc.
     */
    private fun applyAlignment(pPr: String, alignment: String?): String {
        if (alignment == null) return pPr
        val jc = normalizeAlign(alignment)
        if (pPr.isEmpty() || pPr == "<w:pPr/>" || pPr == "<w:pPr></w:pPr>") {
            return "<w:pPr><w:jc w:val=\"$jc\"/></w:pPr>"
        }
        // 只处理带闭合标签的 pPr
        if (!pPr.contains("</w:pPr>")) return pPr
        // Only matches a self-closing jc whose first attribute is w:val.
        val jcRegex = Regex("""<w:jc\s+w:val="[^"]*"/>""")
        return if (jcRegex.containsMatchIn(pPr)) {
            jcRegex.replace(pPr) { "<w:jc w:val=\"$jc\"/>" }
        } else {
            // w:jc 须排在这些元素之前；都没有时放在 </w:pPr> 前
            val insertAt = listOf(
                "<w:textDirection", "<w:textAlignment", "<w:textboxTightWrap",
                "<w:outlineLvl", "<w:divId", "<w:cnfStyle", "<w:rPr>", "<w:sectPr",
                "<w:pPrChange",
            ).mapNotNull { pPr.indexOf(it).takeIf { p -> p >= 0 } }.minOrNull()
                ?: pPr.lastIndexOf("</w:pPr>")
            if (insertAt < 0) pPr else
                pPr.substring(0, insertAt) + "<w:jc w:val=\"$jc\"/>" + pPr.substring(insertAt)
        }
    }

    private fun renderRuns(runs: List<RunSpan>, base: DocxRun?): String {
        // Adjacent same-format spans are merged first, so each w:r differs in format, and all of
        // them share the same base rPr.
        val merged = mergeRuns(runs)
        return merged.joinToString("") { run -> renderRun(run, base) }
    }

    /**
     * Newlines split first, then tabs: "a\tb\nc" renders as t(a), tab, t(b), br, t(c); text that
     * sanitize empties, such as "\r", still gets one empty w:t.
     */
    private fun renderRun(span: RunSpan, base: DocxRun?): String {
        val text = sanitize(span.text)
        val rPr = renderRPr(base?.rPrXml, span.format)
        val inner = StringBuilder()
        text.split('\n').forEachIndexed { li, line ->
            if (li > 0) inner.append("<w:br/>")
            line.split('\t').forEachIndexed { ti, part ->
                if (ti > 0) inner.append("<w:tab/>")
                if (part.isNotEmpty()) {
                    inner.append("<w:t xml:space=\"preserve\">").append(escape(part)).append("</w:t>")
                }
            }
        }
        if (inner.isEmpty()) inner.append("<w:t xml:space=\"preserve\"></w:t>")
        return "<w:r>$rPr$inner</w:r>"
    }

    /**
     * 由原 rPr 注入/覆盖受管格式，得到新 rPr（原字体等不变）。
     * 加粗/斜体关闭时移除对应开关（存在性开关，无关闭写法）。
     */
    private fun renderRPr(baseXml: String?, f: RunFormat): String {
        // 原 rPr 内层（保留 rFonts / lang 等原值）
        var inner = if (baseXml.isNullOrBlank() || baseXml.endsWith("/>")) ""
        else {
            // Takes the content between the first '>' and the last </w:rPr>; a self-closing or
            // blank rPr yields no inherited properties.
            val open = baseXml.indexOf('>')
            val close = baseXml.lastIndexOf("</w:rPr>")
            if (open >= 0 && close > open) baseXml.substring(open + 1, close) else ""
        }
        // 受管的几项：先剥除，再按需注入（粗体/斜体为存在性开关，颜色/字号/底纹带值）
        val managed = Regex("""<w:(b|bCs|i|iCs|color|sz|szCs|highlight|u)\b[^>]*/>""")
        // 末尾 w:rPrChange 记录的旧属性原样保留，只剥除 run 自身的受管项。
        val change = inner.indexOf("<w:rPrChange").let { if (it < 0) inner.length else it }
        inner = inner.substring(0, change).replace(managed, "") + inner.substring(change)
        val toAdd = StringBuilder()
        if (f.bold) toAdd.append("<w:b/><w:bCs/>")
        if (f.italic) toAdd.append("<w:i/><w:iCs/>")
        // Accepts exactly six letters or digits and uppercases them: "ff0000" becomes "FF0000",
        // while "red" adds no color.
        val color = f.color?.takeIf { it.length == 6 && it.all { c -> c.isLetterOrDigit() } }
        if (color != null) toAdd.append("<w:color w:val=\"").append(color.uppercase()).append("\"/>")
        // Size is in half-points, so 24 means 12 pt; values outside 2..4196 add nothing.
        val half = f.sizeHalfPoints?.takeIf { it in 2..4196 }   // 字号带值范围守护（半点单位）
        if (half != null) toAdd.append("<w:sz w:val=\"").append(half).append("\"/><w:szCs w:val=\"").append(half).append("\"/>")
        // 底纹 w:highlight：只收 HIGHLIGHTS 中的 ST_HighlightColor 取值
        val hl = f.highlight?.takeIf { it in HIGHLIGHTS }
        if (hl != null) toAdd.append("<w:highlight w:val=\"").append(hl).append("\"/>")
        // 下划线 w:u：写 single 即生效
        if (f.underline) toAdd.append("<w:u w:val=\"single\"/>")
        // Returning "" makes the run carry no rPr element at all.
        if (toAdd.isEmpty() && inner.isBlank()) return ""

        // 开头的 <w:rStyle>/<w:rFonts> 在 rPr 中须排在最前，保持在注入项之前。
        val front = StringBuilder()
        var tail = inner
        // Only rStyle/rFonts elements at the very start of inner are moved: "<w:rFonts/><w:lang/>"
        // with bold gives rFonts, b, bCs, lang in that order.
        while (true) {
            val m = Regex("""^<w:(?:rStyle|rFonts)\b[^>]*/>""").find(tail) ?: break
            front.append(m.value)
            tail = tail.substring(m.value.length)
        }
        return "<w:rPr>$front$toAdd$tail</w:rPr>"
    }

    /** 正文（到正文级 sectPr 之前）若没有任何段落或表格，补一个空段。 */
    private fun ensureBodyHasBlock(xml: String): String {
        val bodyOpen = xml.indexOf("<w:body")
        if (bodyOpen < 0) return xml
        // Finds the end of the <w:body> start tag; if either the tag or its '>' is missing, the
        // xml is returned unchanged.
        val open = xml.indexOf('>', bodyOpen)
        if (open < 0) return xml
        val contentStart = open + 1
        val insertAt = bodySectPrStart(xml)
        if (insertAt <= contentStart) return xml
        val content = xml.substring(contentStart, insertAt)
        // Any "<w:p" or "<w:tbl" substring between body start and the body-level sectPr counts as
        // content.
        if (content.contains("<w:p") || content.contains("<w:tbl")) return xml
        return xml.substring(0, insertAt) + "<w:p/>" + xml.substring(insertAt)
    }

    /**
     * Returns the last sectPr before </w:body> only if it starts after the last </w:pPr> and
     * </w:p>; a sectPr inside a paragraph's pPr therefore yields the </w:body> offset, and a
     * missing </w:body> yields the string length.
     */
    private fun bodySectPrStart(xml: String): Int {
        val close = xml.lastIndexOf("</w:body>")
        if (close < 0) return xml.length
        val sectPr = xml.lastIndexOf("<w:sectPr", close)
        // 最后一个 sectPr 之后仍有段落内容结束时，它属于段内分节，不是正文级 sectPr。
        val between = maxOf(
            xml.lastIndexOf("</w:pPr>"),
            xml.lastIndexOf("</w:p>"),
        )
        if (sectPr < 0 || sectPr <= between) return close
        return sectPr
    }

    /**
     * Drops CR and other controls below space except LF and tab; a vertical tab becomes a line
     * break and a no-break space becomes a plain space.
     */
    private fun sanitize(s: String): String = buildString {
        s.forEach { c ->
            when {
                c == '\r' -> Unit
                c == '\u000B' -> append('\n')   // 垂直制表符 → 强制换行
                c == '\u00A0' -> append(' ')     // 不间断空格 → 普通空格
                c < ' ' && c != '\n' && c != '\t' -> Unit   // 其它不可见控制字符丢弃
                else -> append(c)
            }
        }
    }

    /**
     * Apostrophes are left as is; the capacity is only a size hint.
     */
    private fun escape(s: String): String = buildString(s.length + 8) {
        s.forEach { c ->
            when (c) {
                '&' -> append("&amp;")
                '<' -> append("&lt;")
                '>' -> append("&gt;")
                '"' -> append("&quot;")
                else -> append(c)
            }
        }
    }

    /** 重写 zip：document.xml 用新内容，其余部件内容原样复制（含 [Content_Types].xml）。 */
    private fun writePackage(src: File, documentPath: String, newDocument: String, output: OutputStream) {
        // Entries are copied in source order under their own names with default entry settings;
        // closing ZipOutputStream also closes the caller's output stream.
        ZipInputStream(src.inputStream().buffered()).use { zin ->
            ZipOutputStream(output.buffered()).use { zout ->
                var entry = zin.nextEntry
                while (entry != null) {
                    val name = entry.name
                    // The name must match documentPath exactly; otherwise the old document is
                    // copied and no error is raised.
                    if (name == documentPath) {
                        zout.putNextEntry(ZipEntry(name))
                        zout.write(newDocument.toByteArray(Charsets.UTF_8))
                        zout.closeEntry()
                        // Skips the unread bytes of the replaced entry before moving to the next
                        // one.
                        zin.closeEntry()
                    } else {
                        zout.putNextEntry(ZipEntry(name))
                        zin.copyTo(zout, 1 shl 15)
                        zout.closeEntry()
                        zin.closeEntry()
                    }
                    entry = zin.nextEntry
                }
            }
        }
    }

    /**
     * Matches a self-closing sectPr or, non-greedily, one up to its first closing tag.
     */
    private val SECT_PR = Regex("""<w:sectPr\b[^>]*/>|<w:sectPr\b[\s\S]*?</w:sectPr>""")

    /** 允许写入的 ST_HighlightColor 取值。 */
    private val HIGHLIGHTS = setOf(
        "yellow", "green", "cyan", "magenta", "blue", "red", "darkYellow",
        "darkGreen", "darkCyan", "darkMagenta", "darkBlue", "darkRed", "lightGray",
        "darkGray", "black", "white",
    )

    /** save() 收集的改动操作（按 position 倒序应用，零宽插入放最后）。 */
    private data class Op(val position: Int, val removeEnd: Int, val replacement: String, val order: Int)
}
