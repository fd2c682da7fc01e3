/*
 * Builds a small .pptx by hand and checks PptxParser's HTML for slide order, a warning for a
 * broken slide, shape and picture boxes in pixels, placeholder boxes taken from the layout, group
 * scaling and an inline picture. The parts map wires presentation.xml to three slides through
 * relationship ids, and the first slide to a layout and a media file. pdfView splits the HTML the
 * way the slide PDF renderer reads it, so the tests also check that the markup still works there.
 * The last test runs a PptxEditor save and parses the result to see that only the edited shape
 * changed.
 */
package com.belnofen.office.android.core.ooxml

import android.util.Base64
import com.belnofen.office.android.core.edit.PptxEditor
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PptxParserTest {
    @get:Rule val tmp = TemporaryFolder()

    /**
     * Declares the a, r and p prefixes used by every slide, layout and presentation part built
     * here.
     */
    private val ns = "xmlns:a=\"http://schemas.openxmlformats.org/drawingml/2006/main\" " +
        "xmlns:r=\"http://schemas.openxmlformats.org/officeDocument/2006/relationships\" " +
        "xmlns:p=\"http://schemas.openxmlformats.org/presentationml/2006/main\""
    /**
     * Only these raw bytes are compared, after base64 encoding, so they need not form a full
     * image.
     */
    private val png = byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 1, 2)

    /**
     * The Type is "x/" plus the leading letters of the target's file name: "slides/slide1.xml"
     * gives "x/slide", "../media/image1.png" gives "x/image" and
     * "../slideLayouts/slideLayout1.xml" gives "x/slideLayout".
     */
    private fun rels(vararg t: Pair<String, String>) = "<Relationships xmlns=\"http://schemas.openxmlformats.org/package/2006/relationships\">" +
        t.joinToString("") { "<Relationship Id=\"${it.first}\" Type=\"x/${it.second.substringAfterLast('/').takeWhile(Char::isLetter)}\" Target=\"${it.second}\"/>" } +
        "</Relationships>"

    /**
     * Offsets and extents are in EMU; 9525 EMU make one pixel in the expectations below.
     */
    private fun xfrm(x: Int, y: Int, cx: Int, cy: Int) = "<a:xfrm><a:off x=\"$x\" y=\"$y\"/><a:ext cx=\"$cx\" cy=\"$cy\"/></a:xfrm>"

    /**
     * Each paragraph is one run at sz 2400, which is 24 pt; ph goes into nvPr to mark a
     * placeholder.
     */
    private fun sp(id: Int, spPr: String, vararg paras: String, ph: String = "") =
        "<p:sp><p:nvSpPr><p:cNvPr id=\"$id\" name=\"s\"/><p:cNvSpPr/><p:nvPr>$ph</p:nvPr></p:nvSpPr><p:spPr>$spPr</p:spPr>" +
            "<p:txBody><a:bodyPr/>" + paras.joinToString("") { "<a:p><a:r><a:rPr lang=\"en\" sz=\"2400\"/><a:t>$it</a:t></a:r></a:p>" } +
            "</p:txBody></p:sp>"

    private fun slide(body: String) = "<p:sld $ns><p:cSld><p:spTree>$body</p:spTree></p:cSld></p:sld>"

    private fun pptx(): File {
        // Slide 1 holds a positioned shape 5 with two escaped paragraphs, a title placeholder 6
        // with no xfrm of its own, and picture 7 linked as rId1. The layout's title box is 0,95250
        // to 9144000×952500 EMU.
        val parts = mapOf(
            // Slide 2 is listed first and slide 3 is broken.
            "ppt/presentation.xml" to "<p:presentation $ns><p:sldIdLst><p:sldId id=\"257\" r:id=\"rId3\"/>" +
                "<p:sldId id=\"256\" r:id=\"rId2\"/><p:sldId id=\"258\" r:id=\"rId4\"/></p:sldIdLst>" +
                "<p:sldSz cx=\"9144000\" cy=\"6858000\"/></p:presentation>",
            "ppt/_rels/presentation.xml.rels" to rels("rId2" to "slides/slide1.xml", "rId3" to "slides/slide2.xml", "rId4" to "slides/slide3.xml"),
            "ppt/slides/slide1.xml" to slide(sp(5, xfrm(914400, 457200, 4572000, 914400), "A &amp; B", "&lt;x&gt;") +
                sp(6, "", "keep", ph = "<p:ph type=\"title\"/>") +
                "<p:pic><p:nvPicPr><p:cNvPr id=\"7\" name=\"p\"/></p:nvPicPr><p:blipFill><a:blip r:embed=\"rId1\"/></p:blipFill>" +
                "<p:spPr>${xfrm(0, 0, 952500, 952500)}</p:spPr></p:pic>"),
            "ppt/slides/_rels/slide1.xml.rels" to rels("rId1" to "../media/image1.png", "rId2" to "../slideLayouts/slideLayout1.xml"),
            "ppt/slideLayouts/slideLayout1.xml" to "<p:sldLayout $ns><p:cSld><p:spTree>" +
                sp(2, xfrm(0, 95250, 9144000, 952500), ph = "<p:ph type=\"title\"/>") + "</p:spTree></p:cSld></p:sldLayout>",
            // A group that doubles its children: the shape at 457200 lands at 914400.
            "ppt/slides/slide2.xml" to slide("<p:grpSp><p:grpSpPr><a:xfrm><a:off x=\"0\" y=\"0\"/><a:ext cx=\"2\" cy=\"2\"/>" +
                "<a:chOff x=\"0\" y=\"0\"/><a:chExt cx=\"1\" cy=\"1\"/></a:xfrm></p:grpSpPr>" +
                sp(2, xfrm(457200, 457200, 457200, 457200), "second") + "</p:grpSp>"),
            "ppt/slides/slide3.xml" to "<p:sld $ns><p:cSld></p:sld>",
        )
        // The picture is written after the XML parts as raw bytes rather than as a string.
        val file = tmp.newFile("t.pptx")
        ZipOutputStream(file.outputStream()).use { zip ->
            parts.forEach { (name, xml) -> zip.putNextEntry(ZipEntry(name)); zip.write(xml.toByteArray()) }
            zip.putNextEntry(ZipEntry("ppt/media/image1.png")); zip.write(png)
        }
        return file
    }

    /** The regexes HtmlPdfRenderer.renderSlides reads; returns (shape styles, pic count) per slide. */
    private fun pdfView(html: String) = Regex("<div class=\"slide\"[^>]*>([\\s\\S]*?)(?=<div class=\"slide\"|</div></body>|\$)")
        .findAll(html).map { it.groupValues[1] }.map { s ->
            Regex("<div class=\"shape\"[^>]*style=\"([^\"]*)\"[^>]*>([\\s\\S]*?)</div>").findAll(s).map { it.groupValues[1] }.toList() to
                Regex("<img class=\"pic\"[^>]*style=\"([^\"]*)\"[^>]*src=\"data:([^;]+);base64,([^\"]+)\"\\s*>").findAll(s).count()
        }.toList()

    @Test
    fun slidesFollowListOrderWithShapesPicturesAndWarnings() {
        val content = PptxParser(pptx()).parse()
        val html = content.html
        // Only two slides are counted because slide3.xml fails to parse, and that failure is the
        // single warning.
        assertEquals("2 张幻灯片", content.pageLabel)
        assertEquals(1, content.warnings.size)
        assertTrue(content.warnings[0].contains("slide3.xml"))
        // Slide 2 comes first in sldIdLst (rId3), so its div must appear, and appear before slide
        // 1's. Its height is 6858000 / 9525 = 720px.
        assertTrue(html.indexOf("data-path=\"ppt/slides/slide2.xml\" style=\"height:720px\"") in 0 until html.indexOf("data-path=\"ppt/slides/slide1.xml\""))
        // Shape 5: 914400 / 9525 = 96, 457200 / 9525 = 48, 4572000 / 9525 = 480; sz 2400 = 24 pt =
        // 32px. data-v is a JSON array of the paragraph texts, HTML-escaped.
        assertTrue(html.contains("<div class=\"shape\" data-shape-id=\"5\" data-v=\"[&quot;A &amp; B&quot;,&quot;&lt;x&gt;&quot;]\" " +
            "style=\"left:96px;top:48px;width:480px;height:96px;font-size:32px\"><p data-p=\"0\">A &amp; B</p><p data-p=\"1\">&lt;x&gt;</p></div>"))
        // The title without its own xfrm takes the layout placeholder's box.
        assertTrue(html.contains("data-shape-id=\"6\" data-v=\"[&quot;keep&quot;]\" style=\"left:0px;top:10px;width:960px;height:100px;"))
        // The group maps a child extent of 1 to 2, so the child at 457200 EMU lands at 914400,
        // giving 96px for each value.
        assertTrue(html.contains("data-shape-id=\"2\" data-v=\"[&quot;second&quot;]\" style=\"left:96px;top:96px;width:96px;height:96px;"))
        // 952500 / 9525 = 100px; the bytes are inlined as a base64 data URI with no line wrapping.
        assertTrue(html.contains("<img class=\"pic\" alt=\"\" style=\"left:0px;top:0px;width:100px;height:100px\" " +
            "src=\"data:image/png;base64,${Base64.encodeToString(png, Base64.NO_WRAP)}\">"))
        // Slide 2 comes first in the list: one shape and no picture; slide 1 has shapes 5 and 6
        // and one picture.
        val pdf = pdfView(html)
        assertEquals(listOf(1, 2), pdf.map { it.first.size })
        assertEquals(listOf(0, 1), pdf.map { it.second })
        // pdf[1] is slide 1, whose first shape style is that of shape 5.
        assertTrue(pdf[1].first[0].contains("left:96px;top:48px"))
    }

    @Test
    fun editorRoundTripChangesOnlyTheEditedShape() {
        val source = pptx()
        val edited = tmp.newFile("e.pptx")
        val stats = edited.outputStream().use {
            // Replaces shape 5's paragraphs with two lines, one of which contains a raw "<".
            PptxEditor.save(source, mapOf("ppt/slides/slide1.xml" to listOf(PptxEditor.ShapeEdit("5", listOf("new", "x<y")))), it)
        }
        // Exactly one shape is reported as changed.
        assertEquals(1, stats.shapes)
        val html = PptxParser(edited).parse().html
        assertTrue(html.contains("data-shape-id=\"5\" data-v=\"[&quot;new&quot;,&quot;x&lt;y&quot;]\""))
        // The "<" is escaped again when the edited file is rendered.
        assertTrue(html.contains("<p data-p=\"1\">x&lt;y</p>"))
        assertTrue(html.contains("data-shape-id=\"6\" data-v=\"[&quot;keep&quot;]\""))
    }
}
