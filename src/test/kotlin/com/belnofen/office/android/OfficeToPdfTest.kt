/*
 * Checks that Word, Excel and PowerPoint files convert to PDF from the preview's more menu. Each
 * case opens the preview, chooses the tool and waits on OfficeToPdfActivity until its progress
 * view is gone. It then reads the result dialog, follows the dialog into a new preview of the
 * saved PDF, and inspects both the MediaStore Downloads row and the rendered pages. The other two
 * tests check that an oversized run spills onto a second page while table text is entity-decoded,
 * and that turning the device mid-conversion yields one dialog and no toast.
 */
package com.belnofen.office.android

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import android.view.View
import com.belnofen.office.android.core.docx.DocxTextModel
import com.belnofen.office.android.core.pdf.DocxPdfRenderer
import com.google.android.material.appbar.MaterialToolbar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class OfficeToPdfTest {
    @Test
    fun previewExportsEachOfficeTypeToAPdfInDownloads() {
        // Each case holds the source file, the menu title string and the page count expected: one
        // page for each short document, two for the two-slide deck.
        val cases = listOf(
            Triple(TestDocs.docx("report.docx", "第一段文字", "第二段文字"), R.string.tool_word_to_pdf_title, 1),
            Triple(TestDocs.xlsx("sheet.xlsx", "A1" to "名称", "A2" to "苹果"), R.string.tool_excel_to_pdf_title, 1),
            Triple(TestDocs.pptx("deck.pptx", listOf("第一张"), listOf("第二张")), R.string.tool_ppt_to_pdf_title, 2),
        )
        val resolver = AppFlow.app.contentResolver
        for ((file, tool, pages) in cases) {
            val preview = AppFlow.openPreview(file, PreviewTest.mime(file))
            AppFlow.moreMenu(preview, preview.getString(tool))
            val office = AppFlow.next(preview, OfficeToPdfActivity::class.java)
            AppFlow.waitFor { office.findViewById<View>(R.id.progress).visibility == View.GONE }
            val outName = file.nameWithoutExtension + ".pdf"
            // The dialog must show both the done title and the saved message filled with the
            // output name, the OneOffice folder and the page count, e.g. report.pdf and 1.
            assertTrue(AppFlow.texts(AppFlow.dialog().window!!.decorView).containsAll(listOf(
                office.getString(R.string.word_to_pdf_done), office.getString(R.string.word_to_pdf_saved, outName, "OneOffice", pages))))

            AppFlow.clickDialog()
            val opened = AppFlow.next(office, PreviewActivity::class.java)
            // Waiting for progress to stop being VISIBLE, rather than for GONE, also accepts
            // INVISIBLE.
            AppFlow.waitFor { opened.findViewById<View>(R.id.progress).visibility != View.VISIBLE }
            assertTrue(opened.findViewById<MaterialToolbar>(R.id.toolbar).subtitle.startsWith("PDF · $pages 页"))
            val uri = Uri.parse(opened.intent.getStringExtra(PreviewActivity.EXTRA_URI))
            // The saved output must be a MediaStore Downloads row, not a file URI.
            assertTrue(uri.toString().startsWith(MediaStore.Downloads.EXTERNAL_CONTENT_URI.toString()))
            resolver.query(uri, arrayOf(MediaStore.Downloads.DISPLAY_NAME, MediaStore.Downloads.RELATIVE_PATH), null, null, null)!!.use {
                assertTrue(it.moveToFirst())
                assertEquals(outName, it.getString(0))
                // trimEnd lets RELATIVE_PATH match with or without a trailing slash.
                assertEquals("Download/OneOffice", it.getString(1).trimEnd('/'))
            }

            // The written pages are images: each one, drawn back, must carry dark ink (the text; borders and the picture are lighter).
            val copy = TestDocs.file("out-$outName").apply { writeBytes(resolver.openInputStream(uri)!!.use { it.readBytes() }) }
            // pdfText returns the page count first, and it must equal the case's expected count.
            assertEquals(pages, TestDocs.pdfText(copy).first)
            PdfRenderer(ParcelFileDescriptor.open(copy, ParcelFileDescriptor.MODE_READ_ONLY)).use { pdf ->
                for (i in 0 until pages) pdf.openPage(i).use { page ->
                    val bitmap = Bitmap.createBitmap(page.width, page.height, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }
                    page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                    val pixels = IntArray(bitmap.width * bitmap.height).also { bitmap.getPixels(it, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height) }
                    // A pixel counts as dark when its red, green and blue sum is under 300, an
                    // average below 100 per channel; each page needs more than 20 such pixels.
                    assertTrue("$outName page ${i + 1}", pixels.count { Color.red(it) + Color.green(it) + Color.blue(it) < 300 } > 20)
                }
            }
        }
    }

    @Test
    fun wordExportKeepsLargeWrappedLinesApartAndDecodesTableText() {
        // A second run in 40pt (sz 80): its 200 characters wrap onto 17 lines of 58pt, more than a page holds.
        val file = TestDocs.docx("big.docx", "</w:t></w:r><w:r><w:rPr><w:sz w:val=\"80\"/></w:rPr><w:t>" + "字".repeat(200),
            table = listOf(listOf("R&amp;D &lt;1&gt;")))
        // parseTables returns tables as lists of rows of cell strings, and the escaped entities in
        // the raw XML must come back decoded as R&D <1>.
        assertEquals(listOf(listOf(listOf("R&D <1>"))), DocxPdfRenderer.parseTables(DocxTextModel.load(file).xml))
        val preview = AppFlow.openPreview(file, PreviewTest.mime(file))
        AppFlow.moreMenu(preview, preview.getString(R.string.tool_word_to_pdf_title))
        val office = AppFlow.next(preview, OfficeToPdfActivity::class.java)
        AppFlow.waitFor { office.findViewById<View>(R.id.progress).visibility == View.GONE }
        // A page count of 2 in the saved message shows the wrapped lines spilled onto a second
        // page, as the comment above predicts.
        assertTrue(AppFlow.texts(AppFlow.dialog().window!!.decorView).contains(office.getString(R.string.word_to_pdf_saved, "big.pdf", "OneOffice", 2)))
    }

    @Test
    fun turningTheDeviceWhileConvertingShowsOneResult() {
        val file = TestDocs.docx("turn.docx", "正文")
        val preview = AppFlow.openPreview(file, PreviewTest.mime(file))
        AppFlow.moreMenu(preview, preview.getString(R.string.tool_word_to_pdf_title))
        val converting = AppFlow.next(preview, OfficeToPdfActivity::class.java)
        // Toast and dialog records are cleared before the rotation, so the counts below cover only
        // what happens after it.
        ShadowToast.reset()
        ShadowDialog.reset()
        val office = AppFlow.rotate(converting)
        AppFlow.waitFor { office.findViewById<View>(R.id.progress).visibility == View.GONE }
        // Extra idling gives any late result from the pre-rotation activity a chance to appear
        // before counting.
        AppFlow.idle(500)
        assertEquals(0, ShadowToast.shownToastCount())
        // Exactly one dialog means the result is not shown by both the old and the recreated
        // instance.
        assertEquals(1, ShadowDialog.getShownDialogs().size)
        assertFalse(office.isDestroyed)
    }
}
