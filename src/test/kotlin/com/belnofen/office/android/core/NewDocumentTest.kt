/*
 * Checks that every blank file NewDocument.write makes can be read back by the app's own parsers,
 * and that the spreadsheet and slide files can also be edited and parsed again. The create helper
 * writes each kind into the per-test temporary folder through a file Uri, with the Robolectric
 * application as context. The DOCX is loaded both as a text model and as HTML. The XLSX and PPTX
 * are each parsed, saved through their editor into a second file, and that copy is parsed again.
 * The TEXT kind is checked for an empty file that decodes to empty text.
 */
package com.belnofen.office.android.core

import android.net.Uri
import com.belnofen.office.android.core.docx.DocxTextModel
import com.belnofen.office.android.core.edit.PptxEditor
import com.belnofen.office.android.core.edit.TextEditor
import com.belnofen.office.android.core.edit.XlsxEditor
import com.belnofen.office.android.core.ooxml.DocxParser
import com.belnofen.office.android.core.ooxml.PptxParser
import com.belnofen.office.android.core.ooxml.XlsxParser
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class NewDocumentTest {
    @get:Rule val tmp = TemporaryFolder()

    /**
     * The file is named by kind.defaultName() under the rule's root; also runs the write and still
     * returns the same File, so callers get the path only after it is on disk.
     */
    private fun create(kind: NewDocumentKind): File = File(tmp.root, kind.defaultName()).also {
        NewDocument.write(RuntimeEnvironment.getApplication(), kind, Uri.fromFile(it))
    }

    @Test
    fun blankDocumentsOpenInTheAppsParsersAndEditors() {
        val docx = create(NewDocumentKind.DOCX)
        val model = DocxTextModel.load(docx)
        assertEquals(1, model.paragraphs.size)
        assertTrue(model.paragraphs[0].text.isBlank())
        // Even the lone blank paragraph is emitted as paragraph index 0.
        assertTrue(DocxParser(docx).parse().html.contains("data-p=\"0\""))

        val xlsx = create(NewDocumentKind.XLSX)
        val sheet = "xl/worksheets/sheet1.xml"
        val grid = XlsxParser(xlsx).parse().html
        // The blank sheet's grid must reach at least cell E20, so empty cells are rendered with
        // their own data-cell even though nothing is stored there.
        assertTrue(grid.contains("data-path=\"$sheet\"") && grid.contains("data-cell=\"E20\""))
        val xlsx2 = tmp.newFile("e.xlsx")
        xlsx2.outputStream().use {
            // Edits are keyed by the sheet part path; B2 gets non-ASCII text and A2 a
            // numeric-looking string, written to a new file while the source file is only read.
            XlsxEditor.save(xlsx, mapOf(sheet to listOf(XlsxEditor.CellEdit("B2", "你好"), XlsxEditor.CellEdit("A2", "7"))), it)
        }
        val edited = XlsxParser(xlsx2).parse().html
        assertTrue(edited.contains("data-cell=\"B2\" data-v=\"你好\"") && edited.contains("data-cell=\"A2\" data-v=\"7\""))
        // The untouched neighbour C2 must still be rendered after the save.
        assertTrue(edited.contains("data-cell=\"C2\""))

        val pptx = create(NewDocumentKind.PPTX)
        val slides = PptxParser(pptx).parse()
        assertEquals("1 张幻灯片", slides.pageLabel)
        // A blank slide renders 540px high.
        assertTrue(slides.html.contains("data-path=\"ppt/slides/slide1.xml\" style=\"height:540px\""))
        // The empty placeholder shape 2 carries data-v as a JSON array holding one empty string,
        // HTML-escaped.
        assertTrue(slides.html.contains("data-shape-id=\"2\" data-v=\"[&quot;&quot;]\""))
        val pptx2 = tmp.newFile("e.pptx")
        pptx2.outputStream().use {
            PptxEditor.save(pptx, mapOf("ppt/slides/slide1.xml" to listOf(PptxEditor.ShapeEdit("2", listOf("标题")))), it)
        }
        // After shape 2 is set to one line, it renders as paragraph 0 at font-size 32px.
        assertTrue(PptxParser(pptx2).parse().html.contains("font-size:32px\"><p data-p=\"0\">标题</p>"))

        val text = create(NewDocumentKind.TEXT)
        // The TEXT kind yields a zero-byte file.
        assertEquals(0L, text.length())
        assertEquals("", TextEditor.decode(text.readBytes()).text)
    }
}
