package com.belnofen.office.android.core.ooxml

import android.util.Base64
import android.util.Xml
import com.belnofen.office.android.core.HtmlTemplate
import com.belnofen.office.android.core.OoxmlZip
import com.belnofen.office.android.core.PreviewContent
import com.belnofen.office.android.core.RenderMode
import com.belnofen.office.android.core.TextUtil
import java.io.File
import java.io.StringReader
import kotlin.math.roundToInt
import org.json.JSONArray
import org.xmlpull.v1.XmlPullParser

/**
 * Renders a PPTX as one 960px-wide `.slide` div per slide, in presentation order. Text shapes
 * carry their p:cNvPr id and paragraph texts so that SimpleEditActivity and PptxEditor can edit
 * them; pictures are inlined as base64.
 */
class PptxParser(private val file: File) {
    private val warnings = ArrayList<String>()
    /** Parsed layouts and masters by part name, shared by the slides that use them. */
    private val layers = HashMap<String, Layer>()

    fun parse(): PreviewContent = OoxmlZip(file).use { zip ->
        val (paths, size) = readPresentation(zip)
        // EMU to CSS px: the slide width maps to 960px.
        val scale = 960.0 / size.first
        val height = (size.second * scale).roundToInt()
        val body = StringBuilder()
        var count = 0
        paths.forEachIndexed { index, path ->
            val html = runCatching { renderSlide(zip, path, scale, size) }.getOrNull()
            if (html == null) {
                warnings += "第 ${index + 1} 张幻灯片无法读取：$path"
                return@forEachIndexed
            }
            body.append("<div class=\"slide\" data-path=\"").append(TextUtil.escapeHtml(path))
                .append("\" style=\"height:").append(height).append("px\">").append(html).append("</div>")
            count++
        }
        if (count == 0) body.append("<p class=\"empty\">演示文稿中没有可预览的幻灯片</p>")
        else body.append("<div class=\"slide-nav\"><button onclick=\"prevSlide()\">上一张</button>")
            .append("<span id=\"slideLabel\">1 / ").append(count)
            .append("</span><button onclick=\"nextSlide()\">下一张</button></div>")
        PreviewContent(HtmlTemplate.wrap(body.toString(), file.name, RenderMode.SLIDES), "$count 张幻灯片",
            warnings, emptyList(), RenderMode.SLIDES)
    }

    /** Slide part names in p:sldIdLst order, and p:sldSz in EMU (16:9 when absent). */
    private fun readPresentation(zip: OoxmlZip): Pair<List<String>, Pair<Double, Double>> {
        val xml = zip.text("ppt/presentation.xml")
        val rels = rels(zip, "ppt/presentation.xml")
        val paths = ArrayList<String>()
        var cx = 12192000.0
        var cy = 6858000.0
        if (xml != null) runCatching {
            val p = parser(xml)
            while (p.next() != XmlPullParser.END_DOCUMENT) {
                if (p.eventType != XmlPullParser.START_TAG) continue
                when (p.name) {
                    "sldId" -> p.getAttributeValue(R_NS, "id")?.let { rels[it] }?.let { paths += it.second }
                    "sldSz" -> {
                        p.num("cx")?.takeIf { it > 0 }?.let { cx = it }
                        p.num("cy")?.takeIf { it > 0 }?.let { cy = it }
                    }
                }
            }
        }.onFailure { warnings += "presentation.xml 无法解析，按文件名排序幻灯片" }
        if (paths.isEmpty()) {
            // Without a usable slide list, fall back to the slide parts sorted by number.
            zip.names("ppt/slides/slide").filter { SLIDE_NAME.matches(it) }
                .sortedBy { SLIDE_NAME.find(it)!!.groupValues[1].toInt() }.forEach { paths += it }
        }
        return paths to (cx to cy)
    }

    private fun renderSlide(zip: OoxmlZip, path: String, scale: Double, size: Pair<Double, Double>): String {
        val items = readItems(zip.text(path) ?: error("missing"))
        val rels = rels(zip, path)
        // The layout and its master supply placeholder positions and sizes.
        val layout = rels.values.firstOrNull { it.first.endsWith("/slideLayout") }?.second?.let { layer(zip, it) }
        val master = layout?.master?.let { layer(zip, it) }
        val out = StringBuilder()
        for (item in items) {
            if (item.hidden || (!item.pic && !item.text)) continue
            val inherited = listOfNotNull(layout, master).mapNotNull { it.placeholder(item) }
            val title = key(item.phType) == "title"
            val r = item.rect ?: inherited.firstNotNullOfOrNull { it.rect } ?: doubleArrayOf(
                size.first * 0.05, size.second * if (title) 0.05 else 0.3, size.first * 0.9, size.second * if (title) 0.2 else 0.6)
            val style = "left:${px(r[0], scale)}px;top:${px(r[1], scale)}px;width:${px(r[2], scale)}px;height:${px(r[3], scale)}px"
            if (item.pic) {
                val target = item.embed?.let { rels[it] }?.second ?: continue
                val bytes = zip.bytes(target) ?: continue
                val mime = OoxmlZip.mimeFor(target)
                if (!mime.startsWith("image/")) continue
                if (bytes.size > MAX_IMAGE) {
                    warnings += "图片过大，未显示：${target.substringAfterLast('/')}"
                    continue
                }
                out.append("<img class=\"pic\" alt=\"\" style=\"").append(style).append("\" src=\"data:").append(mime)
                    .append(";base64,").append(Base64.encodeToString(bytes, Base64.NO_WRAP)).append("\">")
                continue
            }
            val sz = item.size() ?: inherited.firstNotNullOfOrNull { it.size() }
                ?: master?.styleSizes?.get(if (title) "title" else if (item.ph) "body" else "other") ?: 1800
            out.append("<div class=\"shape\"")
            item.id?.let { out.append(" data-shape-id=\"").append(TextUtil.escapeHtml(it)).append('"') }
            out.append(" data-v=\"").append(TextUtil.escapeHtml(JSONArray(item.paras.map { it.toString() }).toString()))
                .append("\" style=\"").append(style).append(";font-size:").append(px(sz * 127.0, scale)).append("px\">")
            item.paras.forEachIndexed { i, text ->
                out.append("<p data-p=\"").append(i).append("\">").append(TextUtil.escapeHtml(text.toString())).append("</p>")
            }
            out.append("</div>")
        }
        return out.toString()
    }

    /** Loads a layout or master once; a layout also records its master's part name. */
    private fun layer(zip: OoxmlZip, path: String): Layer? = layers.getOrPut(path) {
        val xml = zip.text(path) ?: return null
        val items = runCatching { readItems(xml) }.getOrElse { return null }
        val master = rels(zip, path).values.firstOrNull { it.first.endsWith("/slideMaster") }?.second
        val sizes = listOf("title", "body", "other").mapNotNull { name ->
            Regex("<p:${name}Style>([\\s\\S]*?)</p:${name}Style>").find(xml)
                ?.let { Regex("\\bsz=\"(\\d+)\"").find(it.groupValues[1]) }?.let { name to it.groupValues[1].toInt() }
        }.toMap()
        Layer(items, master, sizes)
    }

    /** All p:sp and p:pic of a slide part in document order, with group transforms applied. */
    private fun readItems(xml: String): List<Item> {
        val p = parser(xml)
        val out = ArrayList<Item>()
        // Each group: off x/y, ext cx/cy, chOff x/y, chExt cx/cy as read from its p:grpSpPr.
        val groups = ArrayList<DoubleArray>()
        var item: Item? = null
        var inGroupPr = false
        var inXfrm = false
        var inText = false
        while (p.next() != XmlPullParser.END_DOCUMENT) {
            when (p.eventType) {
                XmlPullParser.START_TAG -> when (p.name) {
                    // Only the preferred mc:Choice is read; the fallback repeats the same content.
                    "Fallback" -> skip(p)
                    "sp", "pic" -> item = Item(p.name == "pic")
                    "grpSp" -> groups += doubleArrayOf(0.0, 0.0, 1.0, 1.0, 0.0, 0.0, 1.0, 1.0)
                    "grpSpPr" -> inGroupPr = true
                    "xfrm" -> inXfrm = true
                    "off", "ext", "chOff", "chExt" -> if (inXfrm) {
                        val offset = when (p.name) { "off" -> 0; "ext" -> 2; "chOff" -> 4; else -> 6 }
                        val xValue = p.num(if (offset % 4 == 0) "x" else "cx") ?: 0.0
                        val yValue = p.num(if (offset % 4 == 0) "y" else "cy") ?: 0.0
                        val target = item?.let { it.rect ?: DoubleArray(4).also { r -> it.rect = r } }
                            ?: groups.lastOrNull()?.takeIf { inGroupPr }
                        if (target != null && (item == null || offset < 4)) { target[offset] = xValue; target[offset + 1] = yValue }
                    }
                    "cNvPr" -> item?.takeIf { it.id == null }?.let {
                        it.id = p.attr("id")
                        it.hidden = p.attr("hidden").let { h -> h == "1" || h == "true" }
                    }
                    "ph" -> item?.let { it.ph = true; it.phType = p.attr("type"); it.phIdx = p.attr("idx") }
                    "blip" -> item?.embed = p.getAttributeValue(R_NS, "embed")
                    "txBody" -> item?.text = true
                    "p" -> if (item?.text == true) item.paras += StringBuilder()
                    "t" -> inText = item?.text == true
                    "br" -> item?.paras?.lastOrNull()?.append('\n')
                    "rPr" -> if (item?.runSz == null) item?.runSz = p.attr("sz")?.toIntOrNull()
                    "defRPr", "endParaRPr" -> if (item?.otherSz == null) item?.otherSz = p.attr("sz")?.toIntOrNull()
                }
                XmlPullParser.TEXT -> if (inText) item?.paras?.lastOrNull()?.append(p.text)
                XmlPullParser.END_TAG -> when (p.name) {
                    "t" -> inText = false
                    "xfrm" -> inXfrm = false
                    "grpSpPr" -> inGroupPr = false
                    "grpSp" -> groups.removeLastOrNull()
                    "sp", "pic" -> item?.let { done ->
                        // Child coordinates map into the parent group's space, innermost group first.
                        done.rect?.let { r -> for (g in groups.asReversed()) mapRect(r, g) }
                        out += done
                        item = null
                    }
                }
            }
        }
        return out
    }

    private fun mapRect(r: DoubleArray, g: DoubleArray) {
        val sx = if (g[6] > 0) g[2] / g[6] else 1.0
        val sy = if (g[7] > 0) g[3] / g[7] else 1.0
        r[0] = g[0] + (r[0] - g[4]) * sx; r[1] = g[1] + (r[1] - g[5]) * sy
        r[2] *= sx; r[3] *= sy
    }

    private fun skip(p: XmlPullParser) {
        var depth = 1
        while (depth > 0) when (p.next()) {
            XmlPullParser.START_TAG -> depth++
            XmlPullParser.END_TAG -> depth--
            XmlPullParser.END_DOCUMENT -> return
        }
    }

    /** Relationship id to (type, resolved part name) for [part]; external targets are left out. */
    private fun rels(zip: OoxmlZip, part: String): Map<String, Pair<String, String>> {
        val dir = part.substringBeforeLast('/', "")
        val xml = zip.text("$dir/_rels/${part.substringAfterLast('/')}.rels".removePrefix("/")) ?: return emptyMap()
        val out = HashMap<String, Pair<String, String>>()
        runCatching {
            val p = parser(xml)
            while (p.next() != XmlPullParser.END_DOCUMENT) {
                if (p.eventType != XmlPullParser.START_TAG || p.name != "Relationship" || p.attr("TargetMode") == "External") continue
                val id = p.attr("Id") ?: continue
                val target = p.attr("Target") ?: continue
                out[id] = p.attr("Type").orEmpty() to OoxmlZip.normalize(dir, target)
            }
        }.onFailure { warnings += "关系文件无法解析：$part" }
        return out
    }

    private fun parser(xml: String): XmlPullParser = Xml.newPullParser().apply { setInput(StringReader(xml)) }

    /** Attribute by local name, whatever its prefix. */
    private fun XmlPullParser.attr(name: String): String? =
        (0 until attributeCount).firstOrNull { getAttributeName(it) == name }?.let { getAttributeValue(it) }

    private fun XmlPullParser.num(name: String): Double? = attr(name)?.toDoubleOrNull()

    private fun px(emu: Double, scale: Double) = (emu * scale).roundToInt()

    /** Placeholder family: titles match titles, body-like types match the body. */
    private fun key(type: String?) = when (type) {
        "title", "ctrTitle" -> "title"
        null, "obj", "body", "subTitle" -> "body"
        else -> type
    }

    private inner class Layer(val items: List<Item>, val master: String?, val styleSizes: Map<String, Int>) {
        /** The matching placeholder: same idx first, else the same placeholder family. */
        fun placeholder(item: Item): Item? = if (!item.ph) null else
            items.firstOrNull { it.ph && item.phIdx != null && it.phIdx == item.phIdx }
                ?: items.firstOrNull { it.ph && key(it.phType) == key(item.phType) }
    }

    private class Item(val pic: Boolean) {
        var id: String? = null
        var hidden = false
        var ph = false
        var phType: String? = null
        var phIdx: String? = null
        /** x, y, width, height in EMU. */
        var rect: DoubleArray? = null
        var embed: String? = null
        var text = false
        val paras = ArrayList<StringBuilder>()
        var runSz: Int? = null
        var otherSz: Int? = null

        /** Font size in hundredths of a point: the first run's, else a list or end-of-paragraph default. */
        fun size(): Int? = runSz ?: otherSz
    }

    companion object {
        private const val R_NS = "http://schemas.openxmlformats.org/officeDocument/2006/relationships"
        private const val MAX_IMAGE = 5 * 1024 * 1024
        private val SLIDE_NAME = Regex("ppt/slides/slide(\\d+)\\.xml")
    }
}
