/*
 * Builds a minimal .docx by hand, holding only document.xml and numbering.xml, and checks the
 * exact HTML DocxParser gives for line breaks, switched-off numbering, lists inside table cells,
 * spanned cells and nested tables. The helpers p and tbl assemble the WordprocessingML fragments.
 * The expected output shows that data-p indices count paragraphs in document order across the body
 * and every table, including nested ones, and that each cell's list opens and closes inside its
 * own td.
 */
package com.belnofen.office.android.core.ooxml

import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DocxParserTest {
    @get:Rule val tmp = TemporaryFolder()

    private val w = "http://schemas.openxmlformats.org/wordprocessingml/2006/main"

    /**
     * Without numId there is no pPr; with one, the paragraph gets level 0 of that numbering.
     */
    private fun p(text: String, numId: String? = null) = "<w:p>" +
        (numId?.let { "<w:pPr><w:numPr><w:ilvl w:val=\"0\"/><w:numId w:val=\"$it\"/></w:numPr></w:pPr>" } ?: "") +
        "<w:r><w:t>$text</w:t></w:r></w:p>"

    private fun tbl(vararg rows: String) = "<w:tbl>" + rows.joinToString("") { "<w:tr>$it</w:tr>" } + "</w:tbl>"

    @Test
    fun lineBreaksNumberingOffCellListsAndNestedTables() {
        // The paragraph with numId "0" must come out as a plain paragraph, not a list item. The
        // second row holds one cell spanning two grid columns, with a paragraph, a nested table
        // and another paragraph.
        val body = "<w:p><w:r><w:t>before</w:t><w:br/><w:t>after</w:t></w:r></w:p>" + p("plain", numId = "0") +
            tbl("<w:tc>${p("one", "1")}</w:tc><w:tc>${p("two", "1")}</w:tc>",
                "<w:tc><w:tcPr><w:gridSpan w:val=\"2\"/></w:tcPr>${p("outer")}${tbl("<w:tc>${p("inner")}</w:tc>")}${p("tail")}</w:tc>")
        val file = tmp.newFile("t.docx")
        ZipOutputStream(file.outputStream()).use { zip ->
            mapOf(
                "word/document.xml" to "<w:document xmlns:w=\"$w\"><w:body>$body</w:body></w:document>",
                "word/numbering.xml" to "<w:numbering xmlns:w=\"$w\"><w:abstractNum w:abstractNumId=\"0\"><w:lvl w:ilvl=\"0\">" +
                    "<w:numFmt w:val=\"decimal\"/></w:lvl></w:abstractNum><w:num w:numId=\"1\"><w:abstractNumId w:val=\"0\"/></w:num></w:numbering>",
            ).forEach { (name, xml) -> zip.putNextEntry(ZipEntry(name)); zip.write(xml.toByteArray()) }
        }
        val html = DocxParser(file).parse().html
        // The expected string shows that w:br becomes br, level 0 items get margin-left 20px, and
        // gridSpan 2 becomes colspan. Passing html as the message prints the real output on
        // failure.
        assertTrue(html, html.contains("<p data-p=\"0\">before<br>after</p><p data-p=\"1\">plain</p><table><tr>" +
            "<td><ol><li data-p=\"2\" style=\"margin-left:20px\">one</li></ol></td>" +
            "<td><ol><li data-p=\"3\" style=\"margin-left:20px\">two</li></ol></td></tr><tr>" +
            "<td colspan=\"2\"><p data-p=\"4\">outer</p><table><tr><td><p data-p=\"5\">inner</p></td></tr></table>" +
            "<p data-p=\"6\">tail</p></td></tr></table>"))
    }
}
