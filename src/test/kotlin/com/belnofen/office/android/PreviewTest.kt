/*
 * Checks the preview screen from view intents through its more menu. Each supported format must
 * set a toolbar subtitle and load HTML containing its text. Unreadable files must show an error,
 * and a PDF must list its pages in a RecyclerView that pinch zoom widens. A locked PDF keeps
 * asking until the password is right. The menu tests cover search, document info, share, slide
 * presenting and editing. Helpers build ODF zips under one namespace prefix, send synthetic
 * two-finger gestures and map extensions to MIME types; mime is also used by other test classes.
 */
package com.belnofen.office.android

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.MotionEvent
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.belnofen.office.android.core.TextUtil
import com.google.android.material.appbar.MaterialToolbar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class PreviewTest {
    private fun subtitle(a: Activity) = a.findViewById<MaterialToolbar>(R.id.toolbar).subtitle.toString()
    /**
     * Robolectric's shadow of the WebView exposes the last loaded HTML and the last evaluated
     * JavaScript.
     */
    private fun web(p: Activity) = shadowOf(p.findViewById<WebView>(R.id.webView))

    /** The items of the toolbar's "more" menu, opened but not tapped. */
    private fun menuTexts(a: Activity): List<String> {
        val menu = a.findViewById<MaterialToolbar>(R.id.toolbar).menu
        // The last menu item is taken as the overflow button, and invoking it opens a popup whose
        // texts are read back.
        menu.performIdentifierAction(menu.getItem(menu.size() - 1).itemId, 0)
        return AppFlow.texts(shadowOf(AppFlow.app).latestPopupWindow!!.contentView)
    }

    /**
     * Writes a zip holding a mimetype entry and a content.xml whose root declares the office,
     * text, table, drawing and svg namespaces, so body fragments can use those prefixes.
     */
    private fun odf(name: String, kind: String, body: String) = TestDocs.zip(name, mapOf(
        "mimetype" to "application/vnd.oasis.opendocument.$kind",
        "content.xml" to "<office:document-content xmlns:office=\"$ODF:office:1.0\" xmlns:text=\"$ODF:text:1.0\" " +
            "xmlns:table=\"$ODF:table:1.0\" xmlns:draw=\"$ODF:drawing:1.0\" xmlns:svg=\"$ODF:svg-compatible:1.0\">" +
            "<office:body>$body</office:body></office:document-content>",
    ))

    @Test
    fun eachFormatFromAViewIntentLoadsItsHtml() {
        val cell = "<table:table-row><table:table-cell><text:p>格子</text:p></table:table-cell></table:table-row>"
        // Each case is a file, the exact subtitle it must produce and a text its HTML must
        // contain; depending on type, the subtitle counts paragraphs, sheets, slides, rows or
        // lines.
        val cases = listOf(
            Triple(TestDocs.docx("a.docx", "甲段", "乙段"), "分页视图 · 2 段", "乙段"),
            Triple(TestDocs.xlsx("b.xlsx", "A1" to "单元"), "1 个工作表", "单元"),
            Triple(TestDocs.pptx("c.pptx", listOf("标题一"), listOf("标题二")), "2 张幻灯片", "标题二"),
            Triple(odf("d.odt", "text", "<office:text><text:p>开放文本</text:p></office:text>"), "分页视图 · 1 段", "开放文本"),
            Triple(odf("e.ods", "spreadsheet", "<office:spreadsheet><table:table table:name=\"表一\">$cell</table:table></office:spreadsheet>"),
                "1 个工作表", "格子"),
            Triple(odf("f.odp", "presentation", "<office:presentation><draw:page><draw:frame svg:x=\"1cm\" svg:y=\"1cm\" " +
                "svg:width=\"10cm\" svg:height=\"2cm\"><draw:text-box><text:p>幻灯文字</text:p></draw:text-box></draw:frame></draw:page></office:presentation>"),
                "1 张幻灯片", "幻灯文字"),
            Triple(TestDocs.file("g.csv").apply { writeText("名称,数量\n苹果,3\n") }, "2 行 · CSV", "苹果"),
            Triple(TestDocs.file("h.txt").apply { writeText("你好\n世界") }, "纯文本 · 2 行", "世界"),
            Triple(TestDocs.file("i.txt").apply { writeBytes("中文编码".toByteArray(charset("GBK"))) }, "纯文本 · 1 行 · GBK", "中文编码"),
        )
        for ((file, label, text) in cases) {
            val preview = AppFlow.openPreview(file, mime(file))
            // The file name is the assertion message, which identifies the failing case.
            assertEquals(file.name, label, subtitle(preview))
            // The shadow returns null if loadDataWithBaseURL was never called, and the !! then
            // fails the case.
            val html = web(preview).lastLoadDataWithBaseURL!!.data
            assertTrue(file.name, text in html)
            // PPTX slides are expected to embed a PNG as a base64 data URI.
            if (file.extension == "pptx") assertTrue("data:image/png;base64," in html)
        }
    }

    @Test
    fun unreadableFilesShowTheError() {
        // The junk file is opened as text/plain but must be refused by name, and the broken one is
        // opened as application/pdf.
        for ((file, message) in listOf(TestDocs.file("junk.bin").apply { writeBytes(ByteArray(64) { 1 }) } to "暂不支持该格式：junk.bin",
            TestDocs.file("broken.pdf").apply { writeText("not a pdf") } to "PDF 无法打开")) {
            val preview = AppFlow.openPreview(file, if (file.extension == "pdf") "application/pdf" else "text/plain")
            assertEquals("无法预览", subtitle(preview))
            val error = preview.findViewById<TextView>(R.id.errorText)
            // startsWith allows more detail after the expected message.
            assertTrue(error.isShown && error.text.startsWith(message))
        }
    }

    @Test
    fun pdfShowsItsPagesAndPinchZoomWidensThem() {
        val pdf = TestDocs.pdf("three.pdf", "one", "two", "three")
        val preview = AppFlow.openPreview(pdf, "application/pdf")
        val list = preview.findViewById<RecyclerView>(R.id.pdfList)
        // The subtitle gives the page count and the file size as humanSize formats it.
        assertEquals("PDF · 3 页 · ${TextUtil.humanSize(pdf.length())}", subtitle(preview))
        assertEquals(3, list.adapter!!.itemCount)
        // PDF pages are shown in the list, so the web view stays hidden.
        assertEquals(View.GONE, preview.findViewById<View>(R.id.webView).visibility)

        // Two fingers go down 250 px apart and spread in steps; the detector starts the gesture at
        // the first step past its slop (300 px), so 300 -> 600 doubles the pages' base width
        // (the screen less 16 dp).
        pinch(list, listOf(250f, 300f, 450f, 600f))
        AppFlow.idle()
        val base = preview.resources.displayMetrics.run { widthPixels - (16 * density).toInt() }
        // The width must be within 2% of twice the base while scaleX stays 1, so the zoom is
        // applied as layout width, not as view scaling.
        assertEquals(2f * base, list.layoutParams.width.toFloat(), base * 0.02f)
        assertEquals(1f, list.scaleX)
    }

    private fun pinch(view: View, spans: List<Float>) {
        // Event time advances 20 ms per event, so the detector sees a timed gesture.
        var t = 0L
        fun send(action: Int, span: Float, fingers: Int = 2) {
            val props = Array(fingers) { MotionEvent.PointerProperties().apply { id = it; toolType = MotionEvent.TOOL_TYPE_FINGER } }
            // The two fingers sit at x = 160 minus and plus half the span on one line, so their
            // distance equals the span; for example, 300 puts them at x 10 and 310.
            val coords = Array(fingers) { MotionEvent.PointerCoords().apply { x = 160f + (it - 0.5f) * span; y = 300f; pressure = 1f; size = 1f } }
            view.dispatchTouchEvent(MotionEvent.obtain(0, t, action, fingers, props, coords, 0, 0, 1f, 1f, 0, 0, 0, 0))
            t += 20
        }
        // The first finger goes down alone with span 0, which places it at x 160.
        send(MotionEvent.ACTION_DOWN, 0f, 1)
        // The pointer index 1 is packed into the action's upper bits, marking the second finger's
        // down.
        send(MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), spans[0])
        spans.drop(1).forEach { send(MotionEvent.ACTION_MOVE, it) }
        // Both fingers lift at the last span, so release adds no movement.
        send(MotionEvent.ACTION_POINTER_UP or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), spans.last())
        send(MotionEvent.ACTION_UP, 0f, 1)
    }

    @Test
    fun encryptedPdfAsksForThePasswordUntilItIsRight() {
        val preview = AppFlow.openPreview(TestDocs.pdf("locked.pdf", "a", "b", "c", password = "pw"), "application/pdf")
        val title = preview.getString(R.string.pdf_password_needed_title)
        // At the start of each pass a password dialog must be showing: first the initial prompt,
        // then the one shown again after "bad".
        for (password in listOf("bad", "pw")) {
            val dialog = AppFlow.dialog()
            assertTrue(dialog.isShowing && title in AppFlow.texts(dialog.window!!.decorView))
            (AppFlow.find(dialog.window!!.decorView) { it is EditText } as EditText).setText(password)
            AppFlow.clickDialog()
            AppFlow.waitFor { preview.findViewById<View>(R.id.progress).visibility != View.VISIBLE }
        }
        // The wrong-password toast from the first try must still be the latest, so the correct
        // password raised none.
        assertEquals(preview.getString(R.string.pdf_password_wrong), ShadowToast.getTextOfLatestToast())
        assertEquals(3, preview.findViewById<RecyclerView>(R.id.pdfList).adapter!!.itemCount)
        assertTrue(subtitle(preview).startsWith("PDF · 3 页"))
    }

    @Test
    fun moreMenuSearchesShowsInfoAndShares() {
        val doc = TestDocs.docx("memo.docx", "第一段", "第二段")
        val preview = AppFlow.openPreview(doc, mime(doc))
        AppFlow.moreMenu(preview, preview.getString(R.string.search))
        (AppFlow.find(AppFlow.dialog().window!!.decorView) { it is EditText } as EditText).setText("第二")
        AppFlow.clickDialog()
        // The query reaches the page as a findNext call with the text quoted.
        assertEquals("findNext(\"第二\")", web(preview).lastEvaluatedJavascript)

        AppFlow.moreMenu(preview, preview.getString(R.string.menu_doc_info))
        val info = AppFlow.next(preview, DocumentInfoActivity::class.java)
        AppFlow.waitFor { info.findViewById<View>(R.id.progress).visibility == View.GONE }
        val rows = AppFlow.texts(info.findViewById(R.id.detailList))
        assertTrue(rows.containsAll(listOf("memo.docx", TextUtil.humanSize(doc.length()))))

        AppFlow.moreMenu(preview, preview.getString(R.string.share))
        val chooser = shadowOf(preview).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // Share wraps an ACTION_SEND that carries the file's URI inside a chooser.
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals(Uri.fromFile(doc), send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java))
    }

    @Test
    fun presentIsOfferedForSlidesOnlyAndHidesTheToolbar() {
        val doc = TestDocs.docx("plain.docx", "正文")
        val paged = AppFlow.openPreview(doc, mime(doc))
        val items = menuTexts(paged)
        assertTrue(paged.getString(R.string.menu_doc_info) in items)
        // A paged Word document offers document info but no present item.
        assertFalse(paged.getString(R.string.present) in items)

        val deck = TestDocs.pptx("deck.pptx", listOf("一"), listOf("二"))
        val slides = AppFlow.openPreview(deck, mime(deck))
        AppFlow.moreMenu(slides, slides.getString(R.string.present))
        // Presenting hides the toolbar and toasts a hint.
        assertEquals(View.GONE, slides.findViewById<View>(R.id.toolbar).visibility)
        assertEquals(slides.getString(R.string.present_hint), ShadowToast.getTextOfLatestToast())

        // Back ends the show; a tap at the page's right edge then turns no slide.
        slides.onBackPressedDispatcher.onBackPressed()
        assertEquals(View.VISIBLE, slides.findViewById<View>(R.id.toolbar).visibility)
        val page = slides.findViewById<WebView>(R.id.webView)
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP))
            // Sends a down and then an up 2 px inside the right edge at y 50.
            page.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, page.width - 2f, 50f, 0))
        // Any other last script, including null, passes.
        assertFalse(web(slides).lastEvaluatedJavascript in listOf("nextSlide()", "prevSlide()"))
    }

    @Test
    fun editOpensTheEditorForTheType() {
        val cases = listOf(
            TestDocs.docx("e.docx", "段") to EditActivity::class.java,
            TestDocs.xlsx("e.xlsx", "A1" to "1") to SimpleEditActivity::class.java,
            TestDocs.pptx("e.pptx", listOf("页")) to SimpleEditActivity::class.java,
            TestDocs.file("e.txt").apply { writeText("字") } to SimpleEditActivity::class.java,
        )
        for ((file, editor) in cases) {
            val preview = AppFlow.openPreview(file, mime(file))
            AppFlow.moreMenu(preview, preview.getString(R.string.edit))
            // Edit is started for a result, so the intent is read from the for-result queue.
            val started = shadowOf(preview).nextStartedActivityForResult.intent
            // Word files go to EditActivity, while sheets, slides and text go to
            // SimpleEditActivity.
            assertEquals(file.name, editor.name, started.component!!.className)
            assertEquals(Uri.fromFile(file).toString(), started.getStringExtra(PreviewActivity.EXTRA_URI))
        }
    }

    companion object {
        const val ODF = "urn:oasis:names:tc:opendocument:xmlns"

        /**
         * Any extension not listed, including txt, falls back to text/plain.
         */
        fun mime(file: File) = when (file.extension) {
            "docx" -> "application/vnd.openxmlformats-officedocument.wordprocessingml.document"
            "xlsx" -> "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"
            "pptx" -> "application/vnd.openxmlformats-officedocument.presentationml.presentation"
            "odt" -> "application/vnd.oasis.opendocument.text"
            "ods" -> "application/vnd.oasis.opendocument.spreadsheet"
            "odp" -> "application/vnd.oasis.opendocument.presentation"
            "csv" -> "text/csv"
            else -> "text/plain"
        }
    }
}
