/*
 * Tests SimpleEditActivity end to end through AppFlow. Each test reaches the editor in one of two
 * ways: by creating a document from Home's dial, or by opening a file from another app and tapping
 * Edit. It then plays the page's part by answering the editor's last evaluated script with JSON or
 * plain strings, and reads the saved file back with the core parsers or TextEditor. saveOver and
 * editTitle bundle the save-and-confirm and text-box steps, and html reads what a screen last
 * loaded into its WebView.
 */
package com.belnofen.office.android

import android.content.Intent
import android.net.Uri
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import com.belnofen.office.android.core.NewDocumentKind
import com.belnofen.office.android.core.edit.TextEditor
import com.belnofen.office.android.core.ooxml.PptxParser
import com.belnofen.office.android.core.ooxml.XlsxParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.nio.charset.Charset

@RunWith(RobolectricTestRunner::class)
class SimpleEditTest {
    /**
     * Workbook part path, used both in the "cell|part" answer of the row/column menu and as the
     * path in sheet payloads.
     */
    private val sheet = "xl/worksheets/sheet1.xml"

    /**
     * Empty rather than null before any load, so a waitFor on contains keeps polling instead of
     * throwing.
     */
    private fun html(activity: android.app.Activity) =
        shadowOf(activity.findViewById<WebView>(R.id.webView)).lastLoadDataWithBaseURL?.data.orEmpty()

    /** Saves over the original, the page answering [payload], and waits for the editor to close. */
    private fun saveOver(editor: SimpleEditActivity, payload: String, warning: String? = null) {
        // Order matters: the save tap makes the editor evaluate a script, the answer supplies the
        // page's changes, and only then does the confirmation dialog appear.
        AppFlow.tapMenu(editor, R.id.action_save)
        AppFlow.answer(editor, payload)
        AppFlow.clickDialog()
        // The write runs off the main thread; the progress view hides when it ends.
        AppFlow.waitFor { editor.findViewById<View>(R.id.progress).visibility != View.VISIBLE }
        // Warnings (a kept non-UTF-8 charset) hold the editor open in a dialog until closed.
        if (warning != null) {
            assertTrue(AppFlow.texts(AppFlow.dialog().window!!.decorView).any { it.contains(warning) })
            AppFlow.clickDialog()
        }
        // The editor finishes only after the save over succeeds and any warning dialog is closed.
        assertTrue(editor.isFinishing)
    }

    /** Sets the first slide's text box 2, holding [text], to "Title" through the text-box list, and saves. */
    private fun editTitle(editor: SimpleEditActivity, text: String) {
        AppFlow.moreMenu(editor, editor.getString(R.string.text_boxes))
        // The page's answer lists text boxes as id and text pairs.
        AppFlow.answer(editor, """[{"id":"2","text":"$text"}]""")
        // An empty box is listed with the numbered placeholder, here number 1 for the first entry.
        assertEquals(text.ifEmpty { editor.getString(R.string.text_box_empty, 1) }, AppFlow.dialog().listView.adapter.getItem(0))
        AppFlow.pickItem(0)
        (AppFlow.find(AppFlow.dialog().window!!.decorView) { it is EditText } as EditText).setText("Title")
        AppFlow.clickDialog()
        // Confirming pushes the new text into the page by shape id, with both arguments quoted.
        assertEquals("applyShapeText(\"2\", \"Title\")", shadowOf(editor.findViewById<WebView>(R.id.webView)).lastEvaluatedJavascript)
        saveOver(editor, """{"kind":"slides","slides":[{"path":"ppt/slides/slide1.xml","shapes":[{"id":"2","paragraphs":["Title"]}]}]}""")
    }

    @Test
    fun newSheetCellEditsMoveDownWithAnInsertedRow() {
        val main = AppFlow.start()
        val target = TestDocs.file("t.xlsx")
        val editor = AppFlow.create(main, main.getString(R.string.dial_sheet), target, SimpleEditActivity::class.java)
        AppFlow.tapMenu(editor, R.id.action_save)
        // An empty sheets list means nothing changed, so the editor only toasts and stays open for
        // the next steps.
        AppFlow.answer(editor, """{"kind":"sheet","sheets":[]}""")
        assertEquals(editor.getString(R.string.no_changes), ShadowToast.getTextOfLatestToast())

        AppFlow.moreMenu(editor, editor.getString(R.string.row_column))
        // The page reports the caret cell and its part; for B2 the first offered action is
        // inserting a row above row 2.
        AppFlow.answer(editor, "B2|$sheet")
        assertEquals(editor.getString(R.string.insert_row_above, 2), AppFlow.dialog().listView.adapter.getItem(0))
        AppFlow.pickItem(0)
        // The pending edits are handed over with the insert and shift down by one row: B2 becomes
        // B3 and C3 becomes C4.
        AppFlow.answer(editor, """{"kind":"sheet","sheets":[{"path":"$sheet","cells":[{"r":"B2","v":"x"},{"r":"C3","v":"7"}]}]}""")
        AppFlow.waitFor { html(editor).contains("data-cell=\"B3\" data-v=\"x\"") }
        // Nothing new is reported at save time; the checked cells come from the edits that
        // travelled with the insert.
        saveOver(editor, """{"kind":"sheet","sheets":[]}""")
        val saved = XlsxParser(target).parse().html
        assertTrue(saved.contains("data-cell=\"B3\" data-v=\"x\"") && saved.contains("data-cell=\"C4\" data-v=\"7\""))
        assertFalse(saved.contains("data-cell=\"B2\" data-v=\"x\""))
    }

    @Test
    fun saveQueuedBehindARowInsertKeepsTheInsertedRow() {
        val book = TestDocs.xlsx("rows.xlsx", "A1" to "上", "A2" to "下")
        val editor = AppFlow.edit(book, NewDocumentKind.XLSX.mime, SimpleEditActivity::class.java).second
        // Holding the worker queues both the insert and the save behind it.
        val busy = AppFlow.hold(editor)
        AppFlow.moreMenu(editor, editor.getString(R.string.row_column))
        AppFlow.answer(editor, "A2|$sheet")
        AppFlow.pickItem(0)
        AppFlow.answer(editor, """{"kind":"sheet","sheets":[]}""")
        AppFlow.tapMenu(editor, R.id.action_save)
        // B1 lies above the inserted row, so it keeps its address.
        AppFlow.answer(editor, """{"kind":"sheet","sheets":[{"path":"$sheet","cells":[{"r":"B1","v":"x"}]}]}""")
        AppFlow.clickDialog()
        // Once released, the queued jobs run; "下" must end at A3, which shows the save did not
        // drop the insert.
        busy.countDown()
        AppFlow.waitFor { editor.isFinishing }
        val saved = XlsxParser(book).parse().html
        assertTrue(saved.contains("data-cell=\"A3\" data-v=\"下\"") && saved.contains("data-cell=\"B1\" data-v=\"x\""))
    }

    @Test
    fun newSlidesTitleIsSetFromTheTextBoxList() {
        val main = AppFlow.start()
        val target = TestDocs.file("s.pptx")
        editTitle(AppFlow.create(main, main.getString(R.string.dial_slides), target, SimpleEditActivity::class.java), "")
        // data-v holds the paragraphs as a JSON array, HTML-escaped.
        assertTrue(PptxParser(target).parse().html.contains("data-shape-id=\"2\" data-v=\"[&quot;Title&quot;]\""))
    }

    @Test
    fun existingDeckReopensWithTheNewTextAndOtherShapesUntouched() {
        val deck = TestDocs.pptx("deck.pptx", listOf("One"), listOf("Two"))
        val (preview, editor) = AppFlow.edit(deck, NewDocumentKind.PPTX.mime, SimpleEditActivity::class.java)
        editTitle(editor, "One")
        // The preview started the editor for a result; handing it back makes the preview reload
        // the deck.
        AppFlow.returnResult(preview, editor)
        AppFlow.waitFor { preview.findViewById<View>(R.id.progress).visibility != View.VISIBLE }
        val shown = html(preview)
        assertTrue(shown.contains(">Title</p>") && shown.contains(">Two</p>") && shown.contains("<img class=\"pic\""))
        assertFalse(shown.contains(">One</p>"))
    }

    @Test
    fun textSavesInItsOwnCharsetAndSavesAsACopy() {
        val gbk = TestDocs.file("gbk.txt").apply { writeBytes("旧的文字".toByteArray(Charset.forName("GBK"))) }
        // A character GBK cannot hold is named in the warnings, not lost silently.
        saveOver(AppFlow.edit(gbk, "text/plain", SimpleEditActivity::class.java).second, """{"kind":"text","text":"新的文字😀"}""", warning = "无法用 GBK 表示")
        val decoded = TextEditor.decode(gbk.readBytes())
        // The charset stays GBK, and the emoji it cannot hold is written as "?".
        assertEquals("GBK" to "新的文字?", decoded.charset.name() to decoded.text)

        val utf8 = TestDocs.file("notes.txt").apply { writeText("first") }
        val editor = AppFlow.edit(utf8, "text/plain", SimpleEditActivity::class.java).second
        AppFlow.moreMenu(editor, editor.getString(R.string.save_as))
        AppFlow.answer(editor, """{"kind":"text","text":"second"}""")
        // The suggested name is the base name with "-edited" inserted before the extension.
        assertEquals("notes-edited.txt", shadowOf(editor).peekNextStartedActivityForResult().intent.getStringExtra(Intent.EXTRA_TITLE))
        val copy = TestDocs.file("copy.txt")
        AppFlow.pick(editor, Uri.fromFile(copy))
        AppFlow.waitFor { editor.findViewById<View>(R.id.progress).visibility != View.VISIBLE }
        // The copy gets the new text, and the original file is left as it was.
        assertEquals("second" to "first", copy.readText() to utf8.readText())
    }
}
