/*
 * Draws PDFs with PDFBox, converts them with PdfToDocxConverter, and checks both the returned
 * Result and the docx as seen by DocxParser and DocxTextModel. The pdf helper places each text at
 * an absolute point on an A4 page, convert writes the output to a temporary docx, and texts splits
 * the paragraphs into body and table-cell lists. In every test, the three expected Result values
 * line up with the page count, the body paragraph count and the table count. The tests cover line
 * joining, table detection from aligned columns, empty pages and encrypted input.
 */
package com.belnofen.office.android.core.pdf

import com.belnofen.office.android.core.docx.DocxTextModel
import com.belnofen.office.android.core.ooxml.DocxParser
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.PDPage
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle
import com.tom_roush.pdfbox.pdmodel.encryption.AccessPermission
import com.tom_roush.pdfbox.pdmodel.encryption.InvalidPasswordException
import com.tom_roush.pdfbox.pdmodel.encryption.StandardProtectionPolicy
import com.tom_roush.pdfbox.pdmodel.font.PDType1Font
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class PdfToDocxConverterTest {
    /**
     * Temporary inputs and outputs go in the Robolectric application's cache directory.
     */
    private val dir = RuntimeEnvironment.getApplication().cacheDir

    /**
     * x and y are in PDF points, measured from the bottom left of the page.
     */
    private class Text(val x: Int, val y: Int, val s: String)

    /** One A4 page per list, each text shown in 12 pt Helvetica at (x, y) from the bottom left. */
    private fun pdf(vararg pages: List<Text>, setup: (PDDocument) -> Unit = {}): File {
        val file = File.createTempFile("input", ".pdf", dir)
        PDDocument().use { doc ->
            for (texts in pages) {
                val page = PDPage(PDRectangle.A4).also { doc.addPage(it) }
                // An empty list still adds the page but opens no content stream, so that page has
                // no text at all.
                if (texts.isEmpty()) continue
                PDPageContentStream(doc, page).use { cs ->
                    for (t in texts) {
                        // Each text gets its own text block, so newLineAtOffset places it at an
                        // absolute position.
                        cs.beginText()
                        cs.setFont(PDType1Font.HELVETICA, 12f)
                        cs.newLineAtOffset(t.x.toFloat(), t.y.toFloat())
                        cs.showText(t.s)
                        cs.endText()
                    }
                }
            }
            // setup runs after drawing and before save, so protection set here applies to the
            // saved file.
            setup(doc)
            doc.save(file)
        }
        return file
    }

    private fun convert(input: File): Pair<PdfToDocxConverter.Result, File> {
        val out = File.createTempFile("output", ".docx", dir)
        // The Result is paired with the file it was written to, so callers can inspect both.
        return out.outputStream().use { PdfToDocxConverter.convert(input, it) } to out
    }

    /** Texts of the body paragraphs with text, and of the table cell paragraphs. */
    private fun texts(docx: File): Pair<List<String>, List<String>> {
        // partition puts table-cell paragraphs first, which is why they are destructured as cells.
        val (cells, body) = DocxTextModel.load(docx).paragraphs.partition { it.inTable }
        // Blank body paragraphs are dropped, but cell texts are kept as they are.
        return body.map { it.text }.filter { it.isNotBlank() } to cells.map { it.text }
    }

    @Test
    fun convertsParagraphsAndTableAcrossPages() {
        val input = pdf(
            listOf(Text(72, 780, "Alpha one"), Text(72, 766, "alpha two."), Text(72, 736, "Beta paragraph")),
            listOf(200, 182, 164).zip(listOf("Name", "Ann", "Bob")).flatMapIndexed { i, (y, name) ->
                listOf(Text(72, y, name), Text(220, y, listOf("Qty", "3", "14")[i]), Text(360, y, listOf("Note", "ok", "late")[i]))
            },
        )
        val (result, docx) = convert(input)
        assertEquals(PdfToDocxConverter.Result(2, 2, 1), result)
        val html = DocxParser(docx).parse().html
        assertTrue(html.contains("Alpha one alpha two.") && html.contains("Beta paragraph"))
        // The table's first row has exactly three cells.
        assertTrue(Regex("<table><tr>(<td>.*?</td>){3}</tr>").containsMatchIn(html))
        // Cell texts come out row by row, left to right.
        assertEquals(listOf("Alpha one alpha two.", "Beta paragraph") to
            listOf("Name", "Qty", "Note", "Ann", "3", "ok", "Bob", "14", "late"), texts(docx))
    }

    @Test
    fun groupsLinesByGapsAndAlignedColumns() {
        val input = pdf(listOf(
            Text(72, 780, "one"), Text(72, 766, "two"), // adjacent lines join
            Text(72, 736, "three"), // after a blank gap
            Text(72, 700, "Left"), Text(300, 700, "Right"), // a lone wide gap is no table
            Text(72, 664, "c1"), Text(200, 664, "d1"), // second cells not aligned
            Text(72, 650, "c2"), Text(330, 650, "d2"),
            Text(72, 614, "a1"), Text(250, 614, "b1"), // aligned columns
            Text(72, 600, "a2"), Text(250, 600, "b2"),
        ))
        val (result, docx) = convert(input)
        assertEquals(PdfToDocxConverter.Result(1, 4, 1), result)
        // Text pieces separated by a wide gap keep a tab between them, and lines that are not
        // aligned into a table still join with a space, giving "c1\td1 c2\td2".
        assertEquals(listOf("one two", "three", "Left\tRight", "c1\td1 c2\td2") to listOf("a1", "b1", "a2", "b2"), texts(docx))
    }

    @Test
    fun emptyPageGivesOnlyPageBreak() {
        // The middle page is empty.
        val (result, docx) = convert(pdf(listOf(Text(72, 780, "Hello")), emptyList(), listOf(Text(72, 780, "World"))))
        assertEquals(PdfToDocxConverter.Result(3, 2, 0), result)
        val model = DocxTextModel.load(docx)
        // Three pages give two page breaks.
        assertEquals(2, Regex("w:type=\"page\"").findAll(model.xml).count())
        // The two page-break paragraphs read as "\n" in the model, on either side of the empty
        // page.
        assertEquals(listOf("Hello", "\n", "\n", "World"), model.paragraphs.map { it.text })
    }

    @Test
    fun encryptedPdfNeedsPassword() {
        val input = pdf(listOf(Text(72, 780, "Secret"))) {
            // The owner password is "o" and the user password "u"; convert passes neither.
            it.protect(StandardProtectionPolicy("o", "u", AccessPermission()))
        }
        assertThrows(InvalidPasswordException::class.java) { convert(input) }
    }
}
