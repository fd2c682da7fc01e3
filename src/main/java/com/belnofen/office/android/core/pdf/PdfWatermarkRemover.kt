package com.belnofen.office.android.core.pdf

import com.tom_roush.pdfbox.contentstream.operator.Operator
import com.tom_roush.pdfbox.cos.COSArray
import com.tom_roush.pdfbox.cos.COSBase
import com.tom_roush.pdfbox.cos.COSName
import com.tom_roush.pdfbox.cos.COSNumber
import com.tom_roush.pdfbox.cos.COSString
import com.tom_roush.pdfbox.pdfparser.PDFStreamParser
import com.tom_roush.pdfbox.pdfwriter.ContentStreamWriter
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.PDPage
import com.tom_roush.pdfbox.pdmodel.common.PDStream
import com.tom_roush.pdfbox.pdmodel.interactive.annotation.PDAnnotation

import java.io.File
import java.io.OutputStream
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.ceil

/**
 * 去水印：把"看起来是水印"的东西删掉，拿回一份干净可读的 PDF。
 *
 * 水印在 PDF 里有三种来源，这里分别处理：
 *  1. **注解式**：注解 Subtype 含 Watermark —— 直接移除注解；
 *  2. **OC 图层式**：可选内容组名含"水印 / 内部 / watermark / 机密"等 —— 关闭该组；
 *  3. **铺字式**：页面内容流里直接画的文字 —— 删掉按启发式判定为水印的文本块：
 *       - 同一串字跨页重复出现；
 *       - 或者文字倾斜且半透明，或几乎透明。
 *
 * 铺字式自己解析内容流并跟踪渲染状态：
 *  - 扫描到 `BT` 记下起点，`ET` 收住，中间的字串组成一个文本块；
 *  - `Tm / cm` 给出矩阵，由旋转角度判断倾斜；
 *  - `gs` 里的填充透明度（ca）判断是否半透明；
 *  - 按 token 区间重写内容流，把水印块整体剪掉。
 *
 * 返回结果统计（注解 / 图层 / 文字块数），让用户知道实际效果。
 */
object PdfWatermarkRemover {

    /** 一次去水印的结果统计。 */
    data class Result(
        /** 实际删掉的注解数（Subtype 含 Watermark）。 */
        val annotations: Int,
        /** 被关闭的 OC 图层数。 */
        val layers: Int,
        /** 被剪掉的水印文字块数。 */
        val textRuns: Int,
        val pageCount: Int,
    ) {
        val total: Int get() = annotations + layers + textRuns
    }

    /** 超过此大小直接拒绝。 */
    private const val MAX_BYTES = 80L * 1024 * 1024

    /** OC 图层名里可疑为水印的关键词（不区分大小写匹配）。 */
    private val LAYER_KEYWORDS = listOf(
        "水印", "watermark", "机密", "内部", "样张", "confidential", "draft", "sample", "copy",
    )

    /**
     * @param source 待去水印的 PDF。
     * @param output 目标输出流。
     * @throws IllegalArgumentException 文件过大。
     * @throws IllegalStateException PDF 加密（先解密）。
     * @throws java.io.IOException 底层 IO / PDFBox 解析失败。
     */
    fun remove(source: File, output: OutputStream): Result {
        // The size is checked before loading, so oversized files are never parsed.
        require(source.length() <= MAX_BYTES) { "文件过大（>80 MB），暂不支持处理" }
        return PDDocument.load(source).use { doc ->
            check(!doc.isEncrypted) { "这份 PDF 有打开密码，请先用「解密 PDF」另存一份再处理" }

            val annotations = doc.pages.sumOf { page ->
                var removed = 0
                val list: MutableList<PDAnnotation> = page.annotations ?: return@sumOf 0
                val iter = list.iterator()
                while (iter.hasNext()) {
                    // An annotation with no subtype never matches and is kept.
                    val sub = iter.next().subtype ?: ""
                    if (sub.contains("Watermark", ignoreCase = true)) {
                        iter.remove()
                        removed++
                    }
                }
                // The list's iterator removes from the wrapper only, not from the page's /Annots
                // array, so the page is given a fresh array of the annotations kept.
                if (removed > 0) page.annotations = list.toList()
                removed
            }
            val layers = dropWatermarkLayers(doc)
            val textRuns = dropWatermarkText(doc)

            doc.save(output)
            // Page count is read after saving and covers every page, not only those that changed.
            Result(annotations, layers, textRuns, doc.numberOfPages)
        }
    }

    /**
     * 关闭名称含水印关键词的可选内容组。
     * 返回关闭的组数。
     */
    private fun dropWatermarkLayers(doc: PDDocument): Int {
        val oc = doc.documentCatalog?.ocProperties ?: return 0
        var off = 0
        for (group in (oc.optionalContentGroups ?: return 0).toList()) {
            val name = runCatching { group.name }.getOrNull().orEmpty()
            if (LAYER_KEYWORDS.any { name.contains(it, ignoreCase = true) }) {
                // 禁用该组；失败时不计数
                if (runCatching { oc.setGroupEnabled(group, false) }.getOrDefault(false)) off++
            }
        }
        return off
    }

    /**
     * 铺字式水印：跨页重复，或倾斜 / 低透明 = 可疑块，区间剪出 token 流。
     * 返回被剪掉的水印块数（非 token 数）。
     */
    private fun dropWatermarkText(doc: PDDocument): Int {
        val pages = doc.pages.toList()
        if (pages.isEmpty()) return 0

        // 第一遍：扫每页内容流 → (所有 token, 文字 + 渲染属性块)
        val pageInfos = pages.map(::collectTextBlocks)

        // 第二遍：文字块出现在多少页 → 跨页重复数；出现多少块 = 跨页总块数。
        val pageCountByText = HashMap<String, Int>()    // 字串 → 出现页数
        val blockCountByText = HashMap<String, Int>()   // 字串 → 总块数（跨页）
        for (info in pageInfos) {
            // 同一页内重复只算 1 次"页出现"，但每块都计入跨页总块数
            for (t in info.blocks.mapNotNull { it.text }.toSet()) {
                pageCountByText[t] = (pageCountByText[t] ?: 0) + 1
            }
            for (t in info.blocks.mapNotNull { it.text }) {
                blockCountByText[t] = (blockCountByText[t] ?: 0) + 1
            }
        }
        // 重复水印：跨页 ≥ 70% 出现 且 跨页总块数 ≥ pageCount × 2
        val pageThreshold = maxOf(2, ceil(pages.size * 0.7).toInt())
        // Both tests must hold. With 3 pages, a text must appear on at least 3 pages and in at
        // least 6 blocks overall. A single-page document never reaches the threshold of 2 pages,
        // so repetition never applies there.
        val repeated = pageCountByText
            .filter { (t, n) -> n >= pageThreshold && (blockCountByText[t] ?: 0) >= pages.size * 2 }
            .keys

        var removed = 0
        pages.forEachIndexed { i, page ->
            val info = pageInfos[i]
            if (info.blocks.isEmpty()) return@forEachIndexed
            // Indices match because `tokens` is the null-filtered list that block start/end were
            // computed from.
            val keepMask = BooleanArray(info.tokens.size) { true }
            for (b in info.blocks) {
                // A block is dropped if it is rotated or faint on its own, or if its text is a
                // repeated text. Each dropped block counts once, even when both tests match.
                val dropped = b.isRotatedOrFaint() || (b.text != null && b.text in repeated)
                if (dropped) {
                    removed++
                    for (k in b.start..b.end) if (k in keepMask.indices) keepMask[k] = false
                }
            }
            // A page is rewritten only if at least one token was cut. Otherwise its original
            // content is left untouched.
            if (keepMask.any { !it }) {
                val newTokens = info.tokens.filterIndexed { idx, _ -> keepMask[idx] }
                writeBack(doc, page, newTokens)
            }
        }
        return removed
    }

    /** 单页的 token 与文字块（start/end 为 token 下标闭区间）。 */
    private data class PageInfo(
        val tokens: List<Any>,
        val blocks: List<TextBlock>,
    )

    private data class TextBlock(
        val start: Int,            // BT token 下标
        val end: Int,              // ET token 下标（含上限）
        val text: String?,         // 块内提取的字串，用作跨页重复判断的键
        val angle: Float,          // 文字旋转角度（度）
        val alpha: Float,          // /ca 填充透明度
    ) {
        /** 倾斜 ≥ 10° 且填充透明度 ≤ 0.7，或填充透明度 ≤ 0.25 = 水印特征。 */
        fun isRotatedOrFaint(): Boolean = abs(angle) >= 10f && alpha <= 0.7f || alpha <= 0.25f
    }

    /**
     * 一遍扫全页：收集文字块与对应 token 下标范围；同时跟踪当前的旋转角度与填充透明度。
     * 返回的 tokens 是 [PDFStreamParser.parse] 后剪完 null 的干净列表。
     */
    private fun collectTextBlocks(page: PDPage): PageInfo {
        // If parsing fails, the page gets no tokens and no blocks, so it is skipped when
        // rewriting.
        val tokens = runCatching { PDFStreamParser(page).run { parse(); this.tokens } }
            .getOrNull()?.filterNotNull()
            ?: return PageInfo(emptyList(), emptyList())
        // 资源字典只需读透明度，拿不到就按正文算
        val resources = runCatching { page.resources }.getOrNull()

        val blocks = ArrayList<TextBlock>()
        var blockStart = -1
        // 上一个 Tm / cm 给的角度（度）
        var angle = 0f
        var alpha = 1f
        // Angle and alpha carry over into later blocks. Only Tm, cm and gs change them; BT/ET and
        // Q do not reset them.
        tokens.forEachIndexed { idx, t ->
            val op = t as? Operator ?: return@forEachIndexed
            when (op.name) {
                "BT" -> blockStart = idx
                "ET" -> {
                    // An ET with no open BT is ignored. A second BT before ET moves the start, so
                    // the block only covers the span from the later BT.
                    if (blockStart >= 0) {
                        val str = extractText(tokens.subList(blockStart, idx + 1))
                        // Blocks whose text is shorter than 2 characters are never recorded, so
                        // they are never dropped, even when rotated or faint.
                        if (str != null) blocks += TextBlock(blockStart, idx, str, angle, alpha)
                        blockStart = -1
                    }
                }
                "Tm" -> {
                    // 文字矩阵 a/b = 旋转 cos/sin → 角度 = atan2(b, a)
                    val p = tokens.getOrNull(idx - 1) as? COSArray
                    if (p != null && p.size() >= 6) {
                        val a = (p.getObject(0) as? COSNumber)?.floatValue() ?: 1f
                        val b = (p.getObject(1) as? COSNumber)?.floatValue() ?: 0f
                        angle = Math.toDegrees(atan2(b.toDouble(), a.toDouble())).toFloat()
                    }
                }
                "cm" -> {
                    // 旋转角度可能由累计 cm 算出；这里简化为"看 a/b", 不做连乘
                    val a = (tokens.getOrNull(idx - 6) as? COSNumber)?.floatValue()
                    val b = (tokens.getOrNull(idx - 5) as? COSNumber)?.floatValue()
                    if (a != null && b != null) angle = Math.toDegrees(atan2(b.toDouble(), a.toDouble())).toFloat()
                }
                "gs" -> {
                    val name = tokens.getOrNull(idx - 1) as? COSName
                    // If the name or the ExtGState lookup is missing or fails, alpha keeps its
                    // previous value.
                    val gs = if (name != null) runCatching { resources?.getExtGState(name) }.getOrNull() else null
                    val ca = runCatching { gs?.nonStrokingAlphaConstant }.getOrNull()
                    if (ca != null) alpha = ca
                }
            }
        }
        return PageInfo(tokens, blocks)
    }

    /** 块内的文字 = BT 到 ET 之间所有 Tj / TJ / ' / " 的字串，仅用作跨页重复判断；不足 2 字返回 null。 */
    private fun extractText(tokens: List<Any>): String? {
        val sb = StringBuilder()
        // `last` holds the most recent string or array operand. It is cleared after each show
        // operator so that a stale operand is not reused.
        var last: COSBase? = null
        for (t in tokens) {
            when (t) {
                is COSString, is COSArray -> last = t as COSBase
                is Operator -> when (t.name) {
                    "TJ" -> {
                        val a = last as? COSArray
                        // Only the string elements of a TJ array are kept; kerning numbers are
                        // skipped.
                        if (a != null) for (i in 0 until a.size()) (a.getObject(i) as? COSString)?.let { sb.append(it.string) }
                        last = null
                    }
                    "Tj", "'", "\"" -> {
                        (last as? COSString)?.let { sb.append(it.string) }
                        last = null
                    }
                }
            }
        }
        val str = sb.toString().trim()
        return if (str.length >= 2) str else null
    }

    private fun writeBack(doc: PDDocument, page: PDPage, tokens: List<Any>) {
        val stream = PDStream(doc).also { s ->
            s.createOutputStream(COSName.FLATE_DECODE).use { ContentStreamWriter(it).writeTokens(tokens) }
        }
        page.setContents(stream)
    }
}
