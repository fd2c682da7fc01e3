package com.belnofen.office.android

import android.app.Dialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import android.view.MotionEvent
import android.view.View
import com.belnofen.office.android.core.ooxml.DocxParser
import com.belnofen.office.android.ui.MarkupView
import com.google.android.material.appbar.MaterialToolbar
import com.tom_roush.pdfbox.cos.COSDictionary
import com.tom_roush.pdfbox.cos.COSName
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.encryption.InvalidPasswordException
import com.tom_roush.pdfbox.pdmodel.interactive.annotation.PDAnnotationUnknown
import com.tom_roush.pdfbox.text.PDFTextStripper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ToolsTabTest {
    private lateinit var main: MainActivity
    private val File.uri get() = Uri.fromFile(this)
    private fun str(id: Int, vararg args: Any) = main.getString(id, *args)

    private fun start(intent: Intent? = null) {
        main = AppFlow.start(intent)
    }

    /** Opens the Tools tab (once), then taps the row titled [title]; the ad stand-in lets the user through. */
    private fun tool(title: Int) {
        if (!::main.isInitialized) {
            start()
            main.findViewById<View>(R.id.tabTools).performClick()
            AppFlow.idle()
        }
        assertEquals(str(R.string.tools_subtitle_unlock), main.findViewById<MaterialToolbar>(R.id.toolbar).subtitle)
        AppFlow.clickText(main.findViewById(R.id.toolList), str(title))
    }

    /** Waits for the done dialog, taps [which] and returns its message. */
    private fun done(which: Int = Dialog.BUTTON_NEGATIVE): String {
        AppFlow.waitFor { AppFlow.dialog().isShowing }
        val texts = AppFlow.texts(AppFlow.dialog().window!!.decorView)
        assertEquals(str(R.string.pdf_tool_done), texts[0])
        AppFlow.clickDialog(which)
        return texts[1]
    }

    /** Runs [title] on [inputs], types [text] when asked, saves as [name]; the output and the done message. */
    private fun run(title: Int, inputs: List<File>, text: String?, name: String, which: Int = Dialog.BUTTON_NEGATIVE): Pair<File, String> {
        tool(title)
        AppFlow.pick(main, *inputs.map { it.uri }.toTypedArray())
        if (text != null) AppFlow.type(text)
        val out = TestDocs.file(name)
        AppFlow.pick(main, out.uri)
        return out to done(which)
    }

    private fun pages(file: File, password: String = ""): List<String> = PDDocument.load(file, password).use { doc ->
        (1..doc.numberOfPages).map { PDFTextStripper().apply { startPage = it; endPage = it }.getText(doc).trim() }
    }

    @Test
    fun toolsTabListsSectionsAndOfficeToolsStartTheConverter() {
        start(AppFlow.app.packageManager.getLaunchIntentForPackage(AppFlow.app.packageName)!!
            .putExtra(MainActivity.EXTRA_TAB, MainActivity.TAB_TOOLS))
        val sections = listOf(R.string.section_convert, R.string.section_pdf_process, R.string.section_pdf_security, R.string.section_watermark).map { str(it) }
        assertEquals(sections, AppFlow.texts(main.findViewById(R.id.toolList)).filter { it in sections })
        for ((title, name) in listOf(R.string.tool_word_to_pdf_title to "a.docx", R.string.tool_excel_to_pdf_title to "b.xlsx", R.string.tool_ppt_to_pdf_title to "c.pptx")) {
            tool(title)
            AppFlow.pick(main, TestDocs.file(name).uri)
            val started = shadowOf(main).nextStartedActivity
            assertEquals(OfficeToPdfActivity::class.java.name, started.component!!.className)
            assertEquals(TestDocs.file(name).uri.toString(), started.getStringExtra(OfficeToPdfActivity.EXTRA_URI))
        }
    }

    @Test
    fun singleOutputToolsWriteTheirFileAndOfferToOpenIt() {
        val abc = TestDocs.pdf("abc.pdf", "Alpha", "Beta", "Gamma")
        run(R.string.tool_extract_title, listOf(abc), "2-3", "pages.pdf").let { (out, message) ->
            assertEquals(listOf("Beta", "Gamma"), pages(out))
            assertEquals(str(R.string.pdf_tool_done_message, "pages.pdf"), message)
        }
        // Picked as z2.pdf then a1.pdf: the merged pages keep that order.
        val merged = run(R.string.tool_merge_title, listOf(TestDocs.pdf("z2.pdf", "M1", "M2"), TestDocs.pdf("a1.pdf", "M3")), null, "m.pdf").first
        assertEquals(listOf("M1", "M2", "M3"), pages(merged))
        val images = listOf(Color.RED, Color.BLUE).mapIndexed { i, c -> TestDocs.file("$i.png").apply { writeBytes(TestDocs.png(20, 10, c)) } }
        assertEquals(2, pages(run(R.string.tool_image_title, images, null, "img.pdf").first).size)
        val locked = run(R.string.tool_encrypt_title, listOf(abc), "secret", "locked.pdf").first
        assertThrows(InvalidPasswordException::class.java) { PDDocument.load(locked).close() }
        assertEquals(listOf("Alpha", "Beta", "Gamma"), pages(locked, "secret"))
        assertEquals(listOf("Alpha", "Beta", "Gamma"), pages(run(R.string.tool_decrypt_title, listOf(locked), "secret", "open.pdf").first))
        val marked = run(R.string.tool_watermark_title, listOf(abc), "DRAFT", "wm.pdf").first
        assertEquals(listOf("Alpha", "Beta", "Gamma"), pages(marked).map { it.replace("DRAFT", "").trim() })
        assertTrue(pages(marked).all { "DRAFT" in it })
        val stamped = TestDocs.pdf("stamped.pdf", "Body") { doc ->
            doc.getPage(0).annotations = listOf(PDAnnotationUnknown(COSDictionary().apply { setName(COSName.SUBTYPE, "Watermark") }))
        }
        run(R.string.tool_pdf_unwatermark_title, listOf(stamped), null, "clean.pdf").let { (out, message) ->
            assertEquals(str(R.string.unwatermark_pdf_done, 1), message)
            assertTrue(PDDocument.load(out).use { it.getPage(0).annotations.isEmpty() })
        }
        val (docx, message) = run(R.string.tool_pdf_to_word_title, listOf(TestDocs.pdf("w.pdf", "Hello Word")), null, "w.docx", Dialog.BUTTON_POSITIVE)
        assertEquals(str(R.string.pdf_to_word_done, 1, 1, 0), message)
        assertTrue("Hello Word" in DocxParser(docx).parse().html)
        val preview = shadowOf(main).nextStartedActivity
        assertEquals(PreviewActivity::class.java.name, preview.component!!.className)
        assertEquals(docx.uri.toString(), preview.getStringExtra(PreviewActivity.EXTRA_URI))
    }

    @Test
    fun folderToolsWriteOneFilePerPage() {
        val pdf = TestDocs.pdf("two.pdf", "One", "Two")
        val dir = File(AppFlow.app.filesDir, "out")
        tool(R.string.tool_split_title)
        AppFlow.pick(main, pdf.uri)
        AppFlow.pick(main, AppFlow.tree(dir))
        assertEquals(str(R.string.pdf_split_done, 2), done(Dialog.BUTTON_POSITIVE))
        assertEquals(listOf("One", "Two"), dir.listFiles()!!.sorted().map { pages(it).single() })
        dir.deleteRecursively()
        tool(R.string.tool_pdf_to_image_title)
        AppFlow.pick(main, pdf.uri)
        AppFlow.pick(main, AppFlow.tree(dir))
        assertEquals(str(R.string.pdf_image_done, 2), done(Dialog.BUTTON_POSITIVE))
        assertEquals(List(2) { 1440 }, dir.listFiles()!!.map { BitmapFactory.decodeFile(it.path).width })
    }

    @Test
    fun imageUnwatermarkInpaintsTheMarkedPatchAndSavesAPng() {
        val png = TestDocs.file("mark.png").apply {
            val b = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }
            Canvas(b).drawRect(90f, 45f, 110f, 55f, Paint().apply { color = Color.DKGRAY })
            outputStream().use { b.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        tool(R.string.tool_image_unwatermark_title)
        AppFlow.pick(main, png.uri)
        AppFlow.waitFor { shadowOf(main).peekNextStartedActivity()?.component?.className == ImageWatermarkActivity::class.java.name }
        val path = shadowOf(main).peekNextStartedActivity().getStringExtra(ImageWatermarkActivity.EXTRA_PATH)!!
        assertTrue(path.startsWith(main.cacheDir.path) && File(path).readBytes().contentEquals(png.readBytes()))
        val editor = AppFlow.next(main, ImageWatermarkActivity::class.java)
        val markup = editor.findViewById<MarkupView>(R.id.markup)
        AppFlow.waitFor { markup.bitmap != null }
        markup.draw(Canvas(Bitmap.createBitmap(markup.width, markup.height, Bitmap.Config.ARGB_8888))) // a frame, as the screen draws
        val s = minOf(markup.width / 200f, markup.height / 100f)
        val top = (markup.height - 100 * s) / 2
        for ((action, x, y) in listOf(Triple(MotionEvent.ACTION_DOWN, 55, 25), Triple(MotionEvent.ACTION_MOVE, 100, 50), Triple(MotionEvent.ACTION_UP, 145, 75)))
            markup.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x * s, top + y * s, 0))
        fun tap(id: Int) = editor.findViewById<View>(id).performClick().also { AppFlow.idle() }
        tap(R.id.btnSave)
        assertEquals(editor.getString(R.string.unwatermark_apply_first), ShadowToast.getTextOfLatestToast())
        editor.findViewById<View>(R.id.btnRemove).performClick()
        val progress = editor.findViewById<View>(R.id.progress)
        assertEquals(View.VISIBLE, progress.visibility)
        AppFlow.waitFor { progress.visibility == View.GONE }
        fun centre(b: Bitmap) = Color.red(b.getPixel(100, 50))
        assertTrue(centre(markup.bitmap!!) > 200)
        tap(R.id.btnSave)
        val out = TestDocs.file("clean.png")
        AppFlow.pick(editor, out.uri)
        AppFlow.waitFor { ShadowToast.getTextOfLatestToast() == editor.getString(R.string.unwatermark_saved) }
        assertTrue(centre(BitmapFactory.decodeFile(out.path)) > 200 && centre(BitmapFactory.decodeFile(png.path)) < 100)
        tap(R.id.btnUndo)
        assertTrue(centre(markup.bitmap!!) < 100)
    }

    @Test
    fun emptyPickBadRangeAndWrongPasswordStopTheTool() {
        tool(R.string.tool_merge_title)
        AppFlow.pick(main)
        assertNull(shadowOf(main).peekNextStartedActivityForResult())
        tool(R.string.tool_extract_title)
        AppFlow.pick(main, TestDocs.pdf("abc.pdf", "A", "B", "C").uri)
        assertEquals(str(R.string.tool_extract_hint, 3), AppFlow.type("5-9").hint)
        assertEquals("范围无效：5-9（共 3 页）", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(main).peekNextStartedActivityForResult())
        tool(R.string.tool_decrypt_title)
        AppFlow.pick(main, TestDocs.pdf("locked.pdf", "Hidden", password = "pw").uri)
        AppFlow.type("nope")
        AppFlow.pick(main, TestDocs.file("x.pdf").uri)
        AppFlow.waitFor { ShadowToast.getTextOfLatestToast() == str(R.string.pdf_password_wrong) }
        assertFalse(AppFlow.dialog().isShowing)
    }
}
