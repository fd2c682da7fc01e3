/*
 * Feeds OdfParser hand-built content.xml documents, zipped through TestDocs.zip, and checks the
 * HTML for a text document and for a slide. The parse helper wraps a body in
 * office:document-content and declares each prefix under its OpenDocument namespace. The text test
 * needs note text, escaped cell text and a list inside a cell to stay where they occur. The slide
 * test checks that frame positions in centimetres become pixel boxes and that frames inside
 * speaker notes are dropped.
 */
package com.belnofen.office.android.core.ooxml

import com.belnofen.office.android.TestDocs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OdfParserTest {
    /**
     * Each prefix maps to urn:oasis:names:tc:opendocument:xmlns:<ns>:1.0; for example, draw
     * becomes the drawing namespace and svg the svg-compatible one.
     */
    private fun parse(name: String, kind: OdfKind, body: String) = OdfParser(TestDocs.zip(name, mapOf("content.xml" to
        "<office:document-content " + mapOf("office" to "office", "text" to "text", "table" to "table", "draw" to "drawing",
            "svg" to "svg-compatible", "presentation" to "presentation").entries.joinToString(" ") { (prefix, ns) ->
            "xmlns:$prefix=\"urn:oasis:names:tc:opendocument:xmlns:$ns:1.0\""
        } + "><office:body>$body</office:body></office:document-content>")), kind).parse()

    @Test
    fun textKeepsNoteParagraphsAndCellTextAndListsInPlace() {
        val html = parse("n.odt", OdfKind.TEXT, "<office:text><text:p>Before<text:note><text:note-citation>1</text:note-citation>" +
            "<text:note-body><text:p>Note</text:p></text:note-body></text:note> after</text:p><table:table><table:table-row>" +
            "<table:table-cell><text:p>A &amp; &lt;B&gt;</text:p></table:table-cell><table:table-cell><text:list><text:list-item>" +
            "<text:p>item</text:p></text:list-item></text:list></table:table-cell></table:table-row></table:table><text:p>end</text:p></office:text>").html
        // The note citation "1" and note body "Note" are inlined at the note's position, giving
        // "Before1Note after", and the entities in the cell stay escaped exactly once.
        assertTrue(html, "<p>Before1Note after</p><table><tr><td>A &amp; &lt;B&gt;</td><td><ul><li>item</li></ul></td></tr></table><p>end</p>" in html)
    }

    @Test
    fun speakerNotesAreNoSlideShape() {
        // Only x and width vary; y is fixed at 1cm and height at 2cm.
        fun frame(x: Int, w: Int, text: String) = "<draw:frame svg:x=\"${x}cm\" svg:y=\"1cm\" svg:width=\"${w}cm\" svg:height=\"2cm\">" +
            "<draw:text-box><text:p>$text</text:p></draw:text-box></draw:frame>"
        val html = parse("n.odp", OdfKind.SLIDE, "<office:presentation><draw:page>${frame(1, 10, "Title")}<presentation:notes>" +
            "<draw:page-thumbnail/>${frame(2, 30, "Speaker")}</presentation:notes></draw:page></office:presentation>").html
        // The pixels match 96 px per inch with truncation: 1cm = 37.8 → 37, 10cm = 377.95 → 377,
        // 2cm = 75.6 → 75.
        assertTrue(html, "style=\"left:37px;top:37px;width:377px;height:75px;font-size:18px\">Title</div></div>" in html)
        // The notes frame lies under presentation:notes, so none of its text may appear.
        assertFalse(html, "Speaker" in html)
    }
}
