/*
 * Checks the editors' write rules directly on files, with no activity involved. DocxEditor.save
 * runs on documents built by TestDocs, and the docx results are read back with DocxTextModel as
 * text, run formats and raw XML slices. XlsxEditor.save runs through the sheet helper on a
 * one-sheet workbook and returns the sheet as text, so the xlsx assertions compare exact XML
 * strings.
 */
package com.belnofen.office.android

import com.belnofen.office.android.core.docx.DocxEditor
import com.belnofen.office.android.core.docx.DocxEditor.RunSpan
import com.belnofen.office.android.core.docx.DocxTextModel
import com.belnofen.office.android.core.docx.RunFormat
import com.belnofen.office.android.core.edit.XlsxEditor
import com.belnofen.office.android.core.edit.XlsxEditor.CellEdit
import com.belnofen.office.android.core.edit.XlsxEditor.StructOp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.ByteArrayOutputStream
import java.util.zip.ZipInputStream

@RunWith(RobolectricTestRunner::class)
class EditRulesTest {
    /**
     * The zip entry both the source sheet and the edit and op maps are keyed by.
     */
    private val path = "xl/worksheets/sheet1.xml"

    /** The sheet XML XlsxEditor writes for a sheet of [rows] (then [tail]) after [ops] and [edits]. */
    private fun sheet(rows: String, tail: String = "", edits: List<CellEdit> = emptyList(), ops: List<StructOp> = emptyList()): String {
        // No rows gives a self-closing sheetData, the form the empty-sheet case needs.
        val data = if (rows.isEmpty()) "<sheetData/>" else "<sheetData>$rows</sheetData>"
        val src = TestDocs.zip("s.xlsx", mapOf(path to "<worksheet>$data$tail</worksheet>"))
        val out = ByteArrayOutputStream()
        XlsxEditor.save(src, mapOf(path to edits), out, structOps = mapOf(path to ops))
        // Only the first entry of the output is read; the source zip holds no other entry.
        return ZipInputStream(out.toByteArray().inputStream()).use { it.nextEntry; it.readBytes().decodeToString() }
    }

    @Test
    fun docxEditorMergesLikeRunsAndLeavesUnchangedParagraphsAsTheyWere() {
        val src = TestDocs.docx("m.docx", "one", "two")
        val model = DocxTextModel.load(src)
        val two = model.paragraphs[1]
        // The spans " tw" and "o " join to " two ", which still counts as unchanged against "two"
        // with no alignment. The same text with "center" alignment counts as changed.
        assertTrue(DocxEditor.isUnchanged(two, listOf(RunSpan(" tw"), RunSpan("o ")), null))
        assertFalse(DocxEditor.isUnchanged(two, listOf(RunSpan("two")), "center"))
        val bold = RunFormat(bold = true)
        val out = TestDocs.file("m2.docx")
        val stats = DocxEditor.save(src, model, listOf(
            DocxEditor.ParagraphEdit(0, listOf(RunSpan("a"), RunSpan("b", bold), RunSpan("c", bold))),
            DocxEditor.ParagraphEdit(1, listOf(RunSpan("two"))),
        ), emptyList(), emptySet(), out.outputStream())
        // Paragraph 1 is sent back unchanged, so only paragraph 0 is counted as updated.
        assertEquals(1, stats.updated)
        val saved = DocxTextModel.load(out)
        // The adjacent spans "b" and "c" share the bold format and are written as one run, "bc".
        assertEquals(listOf("a" to false, "bc" to true), saved.paragraphs[0].runs.map { it.text to it.format.bold })
        // The unchanged paragraph's XML slice is identical before and after the save.
        assertEquals(model.xml.substring(two.start, two.end), saved.paragraphs[1].let { saved.xml.substring(it.start, it.end) })
    }

    @Test
    fun docxEditorKeepsTrackedOldPropertiesAsideAndCopiesNoSectionBreak() {
        val w = "http://schemas.openxmlformats.org/wordprocessingml/2006/main"
        // Paragraph 1 carries tracked changes whose old properties are a centred alignment and
        // bold text. Only its current colour is a live property.
        val changed = "<w:p><w:pPr><w:pPrChange w:id=\"2\" w:author=\"a\"><w:pPr><w:jc w:val=\"center\"/></w:pPr></w:pPrChange></w:pPr>" +
            "<w:r><w:rPr><w:color w:val=\"FF0000\"/><w:rPrChange w:id=\"1\" w:author=\"a\"><w:rPr><w:b/></w:rPr></w:rPrChange></w:rPr>"
        val src = TestDocs.zip("t.docx", mapOf("word/document.xml" to "<w:document xmlns:w=\"$w\"><w:body>" +
            "<w:p><w:r><w:rPr><w:b/><w:bCs/><w:i/><w:iCs/></w:rPr><w:t>bold</w:t></w:r></w:p>$changed<w:t>was bold</w:t></w:r></w:p>" +
            "<w:p><w:pPr><w:sectPr><w:pgSz w:w=\"11906\" w:h=\"16838\"/></w:sectPr></w:pPr><w:r><w:t>end</w:t></w:r></w:p><w:sectPr/></w:body></w:document>"))
        val model = DocxTextModel.load(src)
        // The old properties inside pPrChange and rPrChange are not read: alignment stays null and
        // the run has the colour alone.
        assertEquals(null to RunFormat(color = "FF0000"), model.paragraphs[1].let { it.alignment to it.runs[0].format })
        val out = TestDocs.file("t2.docx")
        DocxEditor.save(src, model, listOf(
            DocxEditor.ParagraphEdit(0, listOf(RunSpan("bold", RunFormat(italic = true)))),
            DocxEditor.ParagraphEdit(1, listOf(RunSpan("now red", RunFormat(color = "FF0000")))),
        ), listOf(DocxEditor.Insertion(2, listOf(RunSpan("new")))), emptySet(), out.outputStream())
        val saved = DocxTextModel.load(out)
        assertEquals(listOf("bold", "now red", "new", "end"), saved.paragraphs.map { it.text })
        // The new italic format replaces the run's properties entirely: the bold tags are gone and
        // only i and iCs are written.
        assertEquals("<w:rPr><w:i/><w:iCs/></w:rPr>", saved.paragraphs[0].runs[0].rPrXml)
        // The changed paragraph keeps its tracked-change markup as it was, and only the text is
        // rewritten, with xml:space="preserve".
        assertTrue(saved.xml.contains("$changed<w:t xml:space=\"preserve\">now red</w:t></w:r></w:p>"))
        // Two sectPr elements remain, the one in the last paragraph and the body's own; the
        // inserted paragraph gets none.
        assertEquals(2, Regex("<w:sectPr").findAll(saved.xml).count())
    }

    @Test
    fun xlsxEditorShiftsCellsAndMergesWithRowsAndColumns() {
        val rows = "<row r=\"1\"><c r=\"A1\"><v>1</v></c><c r=\"B1\"><v>2</v></c></row><row r=\"2\"><c r=\"B2\"><v>3</v></c></row>"
        val merge = "<mergeCells><mergeCell ref=\"A1:B2\"/></mergeCells>"
        // With 1-based indexes, the new empty row 2 moves old row 2 to row 3, and the new column A
        // moves A to B and B to C. The merge A1:B2 becomes B1:C3.
        val inserted = sheet(rows, merge, ops = listOf(StructOp.InsertRow(2), StructOp.InsertColumn(1)))
        assertTrue(inserted.contains("<row r=\"1\"><c r=\"B1\"><v>1</v></c><c r=\"C1\"><v>2</v></c></row><row r=\"2\"></row>" +
            "<row r=\"3\"><c r=\"C3\"><v>3</v></c></row>"))
        assertTrue(inserted.contains("<mergeCell ref=\"B1:C3\"/>"))
        // Deleting row 1 moves row 2 up, and deleting column B removes its only cell, leaving an
        // empty row 1 and no mergeCell at all.
        val deleted = sheet(rows, merge, ops = listOf(StructOp.DeleteRow(1), StructOp.DeleteColumn(2)))
        assertTrue(deleted.contains("<sheetData><row r=\"1\"></row></sheetData>"))
        assertFalse(deleted.contains("<mergeCell "))
    }

    @Test
    fun editingASelfClosingCellOrRowKeepsWhatFollows() {
        // Self-closing A1 and row 2 are opened to take their values, and the cells and rows after
        // them are kept unchanged.
        val saved = sheet("<row r=\"1\"><c r=\"A1\"/><c r=\"B1\" t=\"inlineStr\"><is><t>keep</t></is></c></row><row r=\"2\"/>" +
            "<row r=\"3\"><c r=\"A3\"><v>3</v></c></row>", edits = listOf(CellEdit("A1", "5"), CellEdit("A2", "6")))
        assertTrue(saved.contains("<row r=\"1\"><c r=\"A1\"><v>5</v></c><c r=\"B1\" t=\"inlineStr\"><is><t>keep</t></is></c></row>"))
        assertTrue(saved.contains("<row r=\"2\"><c r=\"A2\"><v>6</v></c></row><row r=\"3\"><c r=\"A3\"><v>3</v></c></row>"))
        // An empty sheet's self-closing sheetData takes the new row.
        assertTrue(sheet("", edits = listOf(CellEdit("B2", "7"))).contains("<sheetData><row r=\"2\"><c r=\"B2\"><v>7</v></c></row></sheetData>"))
    }
}
