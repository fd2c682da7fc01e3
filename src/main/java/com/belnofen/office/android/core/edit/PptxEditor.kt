/*
 * Rewrites the text of chosen shapes inside a .pptx package. save copies every zip entry to the
 * output, and for each entry named in the edit map it calls applySlide. applySlide finds each
 * shape by its cNvPr id and swaps its txBody for one built by rebuildTxBody and buildParagraph.
 * All XML handling is regex over the slide text. The old body properties and the first paragraph
 * and run formatting serve as the template for the new text.
 */
package com.belnofen.office.android.core.edit

import java.io.File
import java.io.OutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream

object PptxEditor {

    /**
     * 把 [slideEdits]（slideEntryName → 形状编辑列表）写入到 pptx 输出流。
     * 未修改的 zip 条目按原样拷回；某页未定位到任何文本框时会追加到 [warnings]。
     */
    fun save(
        source: File,
        slideEdits: Map<String, List<ShapeEdit>>,
        output: OutputStream,
        warnings: MutableList<String> = ArrayList()
    ): Stats {
        var shapes = 0
        ZipFile(source).use { zip ->
            ZipOutputStream(output).use { out ->
                val entries = zip.entries()
                while (entries.hasMoreElements()) {
                    val entry = entries.nextElement()
                    // Each entry is read fully into memory. A fresh ZipEntry carries over only the
                    // name, so the original timestamps and compression settings are not kept.
                    val bytes = zip.getInputStream(entry).readBytes()
                    val edits = slideEdits[entry.name]
                    val newBytes = if (edits.isNullOrEmpty()) bytes else {
                        val src = String(bytes, Charsets.UTF_8)
                        val (patched, n) = applySlide(src, edits)
                        // When no edit matched a shape, the original bytes are kept rather than
                        // the re-encoded string.
                        if (n == 0) {
                            warnings.add("未在 ${entry.name} 中定位到对应文本框")
                            bytes
                        } else {
                            shapes += n
                            patched.toByteArray(Charsets.UTF_8)
                        }
                    }
                    out.putNextEntry(ZipEntry(entry.name))
                    out.write(newBytes)
                    out.closeEntry()
                }
            }
        }
        return Stats(shapes, warnings)
    }

    data class ShapeEdit(val shapeId: String, val paragraphs: List<String>)
    data class Stats(val shapes: Int, val warnings: List<String>)

    /**
     * Returns the patched XML and the number of edits applied. An edit is skipped silently when
     * its id is absent or its shape has no txBody. Two edits for one id are both applied and both
     * counted.
     */
    private fun applySlide(slideXml: String, edits: List<ShapeEdit>): Pair<String, Int> {
        var xml = slideXml
        var n = 0
        for (edit in edits) {
            // The shapes are rescanned for every edit because each replacement shifts the ranges
            // of later matches.
            val shapeMatch = SP_REGEX.findAll(xml).firstOrNull { shapeIdOf(it.value) == edit.shapeId } ?: continue
            val block = shapeMatch.value
            val tx = TX_BODY_REGEX.find(block) ?: continue
            val newTxBody = rebuildTxBody(tx.value, edit.paragraphs)
            // tx.range is relative to block, so the body is replaced inside the block first, and
            // then the block is replaced in the whole XML.
            val newBlock = block.replaceRange(tx.range, newTxBody)
            xml = xml.replaceRange(shapeMatch.range, newBlock)
            n++
        }
        return xml to n
    }

    private val SP_REGEX = Regex("<p:sp\\b[^>]*>[\\s\\S]*?</p:sp>")
    private val TX_BODY_REGEX = Regex("<p:txBody\\b[^>]*>[\\s\\S]*?</p:txBody>")
    /**
     * Captures the first id attribute of a cNvPr tag; for example, <p:cNvPr id="4" name="Title
     * 1"/> yields "4".
     */
    private val CNVPR_REGEX = Regex("<p:cNvPr\\b[^>]*\\bid=\"([^\"]+)\"")
    private val BODY_PR_REGEX = Regex("<a:bodyPr\\b[^>]*/>|<a:bodyPr\\b[^>]*>[\\s\\S]*?</a:bodyPr>")
    private val LST_STYLE_REGEX = Regex("<a:lstStyle\\b[^>]*/>|<a:lstStyle\\b[^>]*>[\\s\\S]*?</a:lstStyle>")
    /**
     * The self-closing form is tried first so that <a:p/> is not taken as an opening tag that runs
     * on to a later </a:p>. \b stops <a:pPr> from matching.
     */
    private val PARA_REGEX = Regex("<a:p\\b[^>]*/>|<a:p\\b[^>]*>[\\s\\S]*?</a:p>")
    private val PPR_REGEX = Regex("<a:pPr\\b[^>]*/>|<a:pPr\\b[^>]*>[\\s\\S]*?</a:pPr>")
    private val RPR_REGEX = Regex("<a:rPr\\b[^>]*/>|<a:rPr\\b[^>]*>[\\s\\S]*?</a:rPr>")

    private fun shapeIdOf(block: String): String? = CNVPR_REGEX.find(block)?.groupValues?.get(1)

    /**
     * Each string becomes its own paragraph, and each paragraph reuses the first pPr and rPr found
     * in any old paragraph. For example, ["A","","B"] gives three a:p elements, and the middle one
     * holds only an endParaRPr.
     */
    private fun rebuildTxBody(txBody: String, paragraphs: List<String>): String {
        val bodyPr = BODY_PR_REGEX.find(txBody)?.value ?: "<a:bodyPr/>"
        val lstStyle = LST_STYLE_REGEX.find(txBody)?.value ?: ""
        val existingParas = PARA_REGEX.findAll(txBody).map { it.value }.toList()
        val pPr = existingParas.firstNotNullOfOrNull { PPR_REGEX.find(it)?.value }
        val rPr = existingParas.firstNotNullOfOrNull { RPR_REGEX.find(it)?.value }
        return buildString {
            append("<p:txBody>")
            append(bodyPr)
            append(lstStyle)
            // An empty list still writes one empty paragraph.
            for (text in (if (paragraphs.isEmpty()) listOf("") else paragraphs)) {
                append(buildParagraph(text, pPr, rPr))
            }
            append("</p:txBody>")
        }
    }

    private fun buildParagraph(text: String, pPr: String?, rPr: String?): String {
        val p = pPr ?: ""
        if (text.isEmpty()) return "<a:p>$p<a:endParaRPr lang=\"zh-CN\" dirty=\"0\"/></a:p>"
        val run = rPr ?: "<a:rPr lang=\"zh-CN\" dirty=\"0\"/>"
        return "<a:p>$p<a:r>$run<a:t xml:space=\"preserve\">${escapeXml(text)}</a:t></a:r></a:p>"
    }

    /**
     * Only &, < and > are escaped, which covers text content inside a:t.
     */
    private fun escapeXml(value: String): String = buildString {
        for (c in value) {
            when (c) {
                '&' -> append("&amp;")
                '<' -> append("&lt;")
                '>' -> append("&gt;")
                else -> append(c)
            }
        }
    }
}
