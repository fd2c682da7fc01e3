/*
 * Exercises the PDF tools in the preview's more menu end to end. Each test opens a PDF preview and
 * chooses a tool. It answers the tool's input dialog with AppFlow.type and its save or folder
 * picker with AppFlow.pick. It then waits for the toast, dialog or finish that marks completion
 * and reads the written files with PDFBox or TestDocs.pdfText. The first tool use grants a
 * ten-minute pass kept in Prefs and toasts once, which the cancel test counts on. The tests cover
 * page extraction, splitting, images, adding and removing watermarks, encryption, PDF to Word and
 * cancelled pickers.
 */
package com.belnofen.office.android

import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.view.View
import com.belnofen.office.android.core.ooxml.DocxParser
import com.tom_roush.pdfbox.cos.COSDictionary
import com.tom_roush.pdfbox.cos.COSName
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.PDPage
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream.AppendMode
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle
import com.tom_roush.pdfbox.pdmodel.encryption.InvalidPasswordException
import com.tom_roush.pdfbox.pdmodel.font.PDType1Font
import com.tom_roush.pdfbox.pdmodel.graphics.state.PDExtendedGraphicsState
import com.tom_roush.pdfbox.pdmodel.interactive.annotation.PDAnnotationUnknown
import com.tom_roush.pdfbox.util.Matrix
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class PdfToolsTest {
    private fun s(id: Int, vararg args: Any) = AppFlow.app.getString(id, *args)

    /**
     * The default input is a three-page PDF reading Page one, Page two and Page three, the texts
     * the tests match against.
     */
    private fun open(file: File = TestDocs.pdf("in.pdf", "Page one", "Page two", "Page three")) =
        AppFlow.openPreview(file, "application/pdf")

    /**
     * Outputs go under filesDir/out, and the parent folder is created so the file URI handed to
     * the picker can be written.
     */
    private fun out(name: String) = File(AppFlow.app.filesDir, "out/$name").also { it.parentFile!!.mkdirs() }

    /**
     * True only while the current dialog is showing and one of its texts equals the given text
     * exactly.
     */
    private fun dialogShows(text: String) = AppFlow.dialog().isShowing && AppFlow.texts(AppFlow.dialog().window!!.decorView).contains(text)

    @Test
    fun firstToolUseStoresTenMinutePassAndRunsTool() {
        val preview = open()
        val before = System.currentTimeMillis()
        AppFlow.moreMenu(preview, s(R.string.tool_pdf_to_word_title))
        // 600,000 ms is ten minutes, and one second of slack on each side covers the time between
        // reading the clock and storing the pass.
        assertTrue(Prefs.adPassUntil(preview) - before in 599_000..601_000)
        assertEquals(s(R.string.ad_pass_granted), ShadowToast.getTextOfLatestToast())
        // With the pass granted, the Word tool goes straight on to its save picker.
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, shadowOf(preview).nextStartedActivityForResult.intent.action)

        val pass = Prefs.adPassUntil(preview)
        ShadowToast.reset()
        AppFlow.moreMenu(preview, s(R.string.tool_pdf_to_image_title))
        // A second tool used within the pass neither extends the pass nor toasts again, and the
        // image tool asks for a folder tree instead of a file.
        assertEquals(pass, Prefs.adPassUntil(preview))
        assertEquals(0, ShadowToast.shownToastCount())
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, shadowOf(preview).nextStartedActivityForResult.intent.action)
    }

    @Test
    fun extractPagesOneAndThree() {
        val preview = open()
        AppFlow.moreMenu(preview, s(R.string.extract_pages))
        // "1,3" selects the first and last of the three pages.
        AppFlow.type("1,3")
        val target = out("ex.pdf")
        AppFlow.pick(preview, Uri.fromFile(target))
        AppFlow.waitFor { dialogShows("提取完成") }
        val (pages, text) = TestDocs.pdfText(target)
        assertEquals(2, pages)
        assertTrue(text.contains("Page one") && text.contains("Page three") && !text.contains("Page two"))
    }

    @Test
    fun splitAndToImagesWriteOneFilePerPageIntoTheFolder() {
        val preview = open()
        fun run(title: Int, folder: String, done: Int): List<File> {
            AppFlow.moreMenu(preview, s(title))
            val dir = out(folder).apply { mkdirs() }
            ShadowToast.reset()
            AppFlow.pick(preview, AppFlow.tree(dir))
            // Both tools report completion with a toast carrying the page count, 3 for the default
            // file.
            AppFlow.waitFor { ShadowToast.shownToastCount() > 0 }
            assertEquals(s(done, 3), ShadowToast.getTextOfLatestToast())
            // listFiles has no set order, so the files are sorted before being compared.
            return dir.listFiles()!!.sorted()
        }
        val pdfs = run(R.string.tool_split_title, "split", R.string.pdf_split_done)
        // Every split file must hold exactly one page, and the trimmed texts must read in page
        // order.
        assertEquals(listOf("Page one", "Page two", "Page three"), pdfs.map { TestDocs.pdfText(it).let { (n, t) -> assertEquals(1, n); t.trim() } })
        val images = run(R.string.tool_pdf_to_image_title, "img", R.string.pdf_image_done).map { BitmapFactory.decodeFile(it.path) }
        assertEquals(3, images.size)
        // Sampling every fourth pixel in both directions, each image must contain some non-white
        // pixel, so a blank render fails.
        for (b in images) assertTrue((0 until b.height step 4).any { y -> (0 until b.width step 4).any { b.getPixel(it, y) != Color.WHITE } })
    }

    @Test
    fun splitQueuedBehindAnotherExportStillSplitsAnUnlockedPdf() {
        // The locked source needs its password typed before its pages load.
        val preview = open(TestDocs.pdf("locked.pdf", "Page one", "Page two", password = "pw"))
        AppFlow.type("pw")
        AppFlow.waitFor { preview.findViewById<View>(R.id.progress).visibility != View.VISIBLE }
        // busy is the latch returned by AppFlow.hold for the preview's pdfExport field; until
        // countDown, the split picked below has to wait behind it.
        val busy = AppFlow.hold(AppFlow.field(preview, "pdfExport"))
        AppFlow.moreMenu(preview, s(R.string.tool_split_title))
        val dir = out("queued").apply { mkdirs() }
        AppFlow.pick(preview, AppFlow.tree(dir))
        // Images is started and its folder picker cancelled while the split still waits.
        AppFlow.moreMenu(preview, s(R.string.tool_pdf_to_image_title))
        // Picking null cancels the image tool's folder picker, and that cancel must not disturb
        // the waiting split.
        AppFlow.pick(preview, null)
        ShadowToast.reset()
        busy.countDown()
        AppFlow.waitFor { ShadowToast.shownToastCount() > 0 }
        // The split must work from the unlocked document: two pages, each with readable text.
        assertEquals(s(R.string.pdf_split_done, 2), ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("Page one", "Page two"), dir.listFiles()!!.sorted().map { TestDocs.pdfText(it).second.trim() })
    }

    @Test
    fun watermarkStampsTypedTextOnEveryPage() {
        val preview = open()
        AppFlow.moreMenu(preview, s(R.string.tool_watermark_title))
        AppFlow.type("机密SECRET-42")
        val target = out("wm.pdf")
        AppFlow.pick(preview, Uri.fromFile(target))
        AppFlow.waitFor { ShadowToast.getTextOfLatestToast() == s(R.string.pdf_tool_done) }
        val (pages, text) = TestDocs.pdfText(target)
        assertEquals(3, pages)
        // Whitespace is removed before counting, so the mark is still found if extraction breaks
        // it up; three hits means one per page.
        assertEquals(3, Regex("机密SECRET-42").findAll(text.filterNot { it.isWhitespace() }).count())
        // After saving, the watermarked file is opened in a new preview.
        assertEquals(Uri.fromFile(target).toString(), shadowOf(preview).nextStartedActivity.getStringExtra(PreviewActivity.EXTRA_URI))
    }

    @Test
    fun removeWatermarkDropsAnnotationsAndFaintRotatedText() {
        // Every page gets an annotation of subtype Watermark, and the second page also gets DRAFT
        // COPY in 40pt Helvetica at alpha 0.2, rotated 35 degrees.
        val marked = TestDocs.pdf("marked.pdf", "Page one", "Page two", "Page three") { doc ->
            for (page in doc.pages) page.annotations = listOf(PDAnnotationUnknown(COSDictionary().apply {
                setItem(COSName.SUBTYPE, COSName.getPDFName("Watermark"))
                setItem(COSName.RECT, PDRectangle(100f, 100f, 200f, 50f).cosArray)
            }))
            PDPageContentStream(doc, doc.getPage(1), AppendMode.APPEND, true, true).use { cs ->
                cs.setGraphicsStateParameters(PDExtendedGraphicsState().apply { nonStrokingAlphaConstant = 0.2f })
                cs.beginText(); cs.setFont(PDType1Font.HELVETICA, 40f)
                cs.setTextMatrix(Matrix.getRotateInstance(Math.toRadians(35.0), 150f, 300f)); cs.showText("DRAFT COPY"); cs.endText()
            }
        }
        // The faint rotated text is extractable before cleaning, so its absence afterwards shows
        // it was removed.
        assertTrue(TestDocs.pdfText(marked).second.contains("DRAFT COPY"))
        val preview = open(marked)
        AppFlow.moreMenu(preview, s(R.string.tool_unwatermark_short))
        val target = out("clean.pdf")
        AppFlow.pick(preview, Uri.fromFile(target))
        AppFlow.waitFor { preview.isFinishing }
        // The count 4 matches the three Watermark annotations plus the one faint rotated text.
        assertEquals(s(R.string.unwatermark_pdf_toast, 4), ShadowToast.getTextOfLatestToast())
        PDDocument.load(target).use { doc -> assertTrue(doc.pages.all { it.annotations.isEmpty() }) }
        val text = TestDocs.pdfText(target).second
        // The normal text on the page that carried the mark must stay.
        assertTrue(text.contains("Page two") && !text.contains("DRAFT"))
        val cleaned = AppFlow.next(preview, PreviewActivity::class.java)
        assertEquals(Uri.fromFile(target).toString(), cleaned.intent.getStringExtra(PreviewActivity.EXTRA_URI))
    }

    @Test
    fun encryptNeedsPasswordInPdfboxAndInApp() {
        val preview = open()
        AppFlow.moreMenu(preview, s(R.string.tool_encrypt_title))
        AppFlow.type("s3cret")
        val target = out("enc.pdf")
        AppFlow.pick(preview, Uri.fromFile(target))
        AppFlow.waitFor { dialogShows(s(R.string.pdf_tool_done)) }
        // Loading without a password must throw, while loading with it yields all three pages.
        assertThrows(InvalidPasswordException::class.java) { PDDocument.load(target).close() }
        assertEquals(3, TestDocs.pdfText(target, "s3cret").first)
        AppFlow.clickDialog()
        val reopened = AppFlow.next(preview, PreviewActivity::class.java)
        AppFlow.waitFor { reopened.findViewById<View>(R.id.progress).visibility != View.VISIBLE }
        // Opening the encrypted output in a new preview must bring up the password prompt.
        assertTrue(dialogShows(s(R.string.pdf_password_needed_title)))
    }

    @Test
    fun pdfToWordKeepsParagraphsAndTable() {
        // Writes one 12pt Helvetica line at an absolute position on the page.
        fun PDPageContentStream.at(x: Int, y: Int, text: String) {
            beginText(); setFont(PDType1Font.HELVETICA, 12f); newLineAtOffset(x.toFloat(), y.toFloat()); showText(text); endText()
        }
        val pdf = TestDocs.pdf("table.pdf") { doc ->
            val (p1, p2) = List(2) { PDPage(PDRectangle.A4).also(doc::addPage) }
            // The first two lines are 14pt apart and should join into one paragraph; the 30pt gap
            // before 736 starts a second one.
            PDPageContentStream(doc, p1).use { it.at(72, 780, "Alpha one"); it.at(72, 766, "alpha two."); it.at(72, 736, "Beta paragraph") }
            // Three rows 18pt apart with columns fixed at x 72, 220 and 360 place the text as a
            // three-by-three grid.
            PDPageContentStream(doc, p2).use { cs ->
                listOf(listOf("Name", "Qty", "Note"), listOf("Ann", "3", "ok"), listOf("Bob", "14", "late")).forEachIndexed { r, row ->
                    row.forEachIndexed { c, text -> cs.at(listOf(72, 220, 360)[c], 200 - 18 * r, text) }
                }
            }
        }
        val preview = open(pdf)
        AppFlow.moreMenu(preview, s(R.string.tool_pdf_to_word_title))
        val target = out("t.docx")
        AppFlow.pick(preview, Uri.fromFile(target))
        // The done message is filled with 2, 2 and 1; this input has two pages, two paragraphs and
        // one table.
        val done = s(R.string.pdf_to_word_done, 2, 2, 1)
        AppFlow.waitFor { ShadowToast.getTextOfLatestToast() == done }
        val html = DocxParser(target).parse().html
        assertTrue(html.contains("Alpha one alpha two.") && html.contains("Beta paragraph"))
        // The non-greedy match takes only the first table in the HTML.
        val table = Regex("<table>.*?</table>").find(html)!!.value
        // Every row must hold exactly three td cells.
        assertEquals(3, Regex("<tr>(<td>.*?</td>){3}</tr>").findAll(table).count())
        // Tags become spaces and runs of spaces collapse to one, so the cells read in row order as
        // plain words.
        assertEquals("Name Qty Note Ann 3 ok Bob 14 late", table.replace(Regex("<[^>]*>"), " ").trim().replace(Regex(" +"), " "))
    }

    @Test
    fun extractRejectsBadRangesWithoutPicker() {
        val preview = open()
        // Each bad input must produce its own toast and open no save picker: a reversed range, a
        // page past 3, a non-number and an empty list.
        for ((input, message) in listOf("3-1" to "范围无效：3-1（共 3 页）", "5" to "页码超出范围：5（共 3 页）",
            "a" to "无法识别：a", ",," to "未选择任何页面")) {
            AppFlow.moreMenu(preview, s(R.string.extract_pages))
            AppFlow.type(input)
            assertEquals(message, ShadowToast.getTextOfLatestToast())
            // peek leaves the started-activity queue untouched, and an empty queue gives null,
            // which also passes.
            assertNotEquals(Intent.ACTION_CREATE_DOCUMENT, shadowOf(preview).peekNextStartedActivityForResult()?.intent?.action)
        }
    }

    @Test
    fun cancelledSavePickersWriteNothing() {
        val preview = open()
        val toasts = ShadowToast.shownToastCount()
        // Tools that ask for text get it typed first, and each save picker is then cancelled.
        for ((title, typed) in listOf(R.string.tool_pdf_to_word_title to null, R.string.tool_watermark_title to "W",
            R.string.tool_encrypt_title to "pw", R.string.tool_unwatermark_short to null, R.string.extract_pages to "1")) {
            AppFlow.moreMenu(preview, s(title))
            typed?.let(AppFlow::type)
            AppFlow.pick(preview, null)
        }
        AppFlow.idle(500)
        assertFalse(preview.isFinishing || preview.findViewById<View>(R.id.progress).isShown)
        // Exactly one new toast is allowed, the pass granted on the first tool; no cancel may
        // toast.
        assertEquals(toasts + 1, ShadowToast.shownToastCount())
        assertEquals(s(R.string.ad_pass_granted), ShadowToast.getTextOfLatestToast())
    }
}
