/*
 * Drives the Word editor through AppFlow as a user does: a new document made from the Home dial,
 * an existing one opened from another app's VIEW intent, and leaving the editor with and without
 * changes. Each save or delete first asks the page's script, and AppFlow.answer supplies the JSON
 * payload that script returns. In the payload, keys under paragraphs are paragraph indexes,
 * newBlocks holds added paragraphs and deleted is left empty. Outcomes are read back from the
 * written files with DocxTextModel and from the toasts, dialogs and activity results the editor
 * leaves.
 */
package com.belnofen.office.android

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.webkit.WebView
import com.belnofen.office.android.core.NewDocumentKind
import com.belnofen.office.android.core.docx.DocxTextModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class EditDocxTest {
    /**
     * Wraps [payload] as the paragraphs object and adds empty newBlocks and deleted lists, so a
     * test only writes the paragraph entries it edits.
     */
    private fun paragraphs(payload: String) = """{"paragraphs":{$payload},"newBlocks":[],"deleted":[]}"""

    @Test
    fun newWordIsSavedAsACopyThenOverTheOriginal() {
        val target = TestDocs.file("memo.docx")
        // Taps the dial's Word bubble, answers the create-document picker with [target] and waits
        // until the editor has loaded the new file.
        val editor = AppFlow.create(AppFlow.start(), "Word", target, EditActivity::class.java)
        val web = shadowOf(editor.findViewById<WebView>(R.id.webView))
        // The format buttons only evaluate a script call on the page, so the exact JavaScript text
        // is the whole observable effect.
        editor.findViewById<View>(R.id.btnBold).performClick()
        assertEquals("editorBold()", web.lastEvaluatedJavascript)
        editor.findViewById<View>(R.id.btnInsert).performClick()
        assertEquals("editorInsertParagraph()", web.lastEvaluatedJavascript)
        // Paragraph 0 arrives as a plain run and a bold run, and one new block follows. Read back,
        // this gives "Hello bold" and "Second".
        val payload = """{"paragraphs":{"0":{"runs":[{"t":"Hello "},{"t":"bold","b":1}],"align":""}},""" +
            """"newBlocks":[{"before":-1,"runs":[{"t":"Second"}],"align":""}],"deleted":[]}"""

        // Save as asks the page for its content first. Only then does it open the create-document
        // picker, titled with "-edited" before the extension: memo.docx becomes memo-edited.docx.
        AppFlow.moreMenu(editor, editor.getString(R.string.save_as))
        AppFlow.answer(editor, payload)
        assertEquals("memo-edited.docx", shadowOf(editor).peekNextStartedActivityForResult().intent.getStringExtra(Intent.EXTRA_TITLE))
        val copy = TestDocs.file("copy.docx")
        AppFlow.pick(editor, Uri.fromFile(copy))
        AppFlow.waitFor { editor.findViewById<View>(R.id.progress).visibility != View.VISIBLE }
        // The copy gets the edits, while the original still holds the single empty paragraph of a
        // new document.
        assertEquals(listOf("Hello bold", "Second"), DocxTextModel.load(copy).paragraphs.map { it.text })
        assertEquals(listOf(""), DocxTextModel.load(target).paragraphs.map { it.text })

        // Save over the original asks for confirmation with the overwrite dialog before anything
        // is written.
        AppFlow.tapMenu(editor, R.id.action_save)
        AppFlow.answer(editor, payload)
        assertTrue(AppFlow.texts(AppFlow.dialog().window!!.decorView).contains(editor.getString(R.string.overwrite_title)))
        AppFlow.clickDialog()
        AppFlow.waitFor { editor.isFinishing }
        val saved = DocxTextModel.load(target).paragraphs
        assertEquals(listOf("Hello bold", "Second"), saved.map { it.text })
        // Run formatting survives the round trip: only the second run is bold.
        assertEquals(listOf("Hello " to false, "bold" to true), saved[0].runs.map { it.text to it.format.bold })
        assertEquals(Activity.RESULT_OK, shadowOf(editor).resultCode)
    }

    @Test
    fun existingDocxWithTableKeepsItAndThePreviewReloads() {
        // Read back, the table's two cells appear as paragraphs of their own, between Intro and
        // the numbered item.
        val doc = TestDocs.docx("plan.docx", "Intro", table = listOf(listOf("a", "b")), numbered = "item")
        val (preview, editor) = AppFlow.edit(doc, NewDocumentKind.DOCX.mime, EditActivity::class.java)
        editor.findViewById<View>(R.id.btnDelete).performClick()
        // A raw false, sent unquoted as a script boolean, is the page refusing the delete, and the
        // editor shows the denied toast.
        AppFlow.answer(editor, "false", quote = false)
        assertEquals(editor.getString(R.string.delete_paragraph_denied), ShadowToast.getTextOfLatestToast())
        // A paragraph sent back as it was is no change.
        AppFlow.tapMenu(editor, R.id.action_save)
        AppFlow.answer(editor, paragraphs(""""0":{"runs":[{"t":"Intro"}],"align":""}"""))
        assertEquals(editor.getString(R.string.no_changes), ShadowToast.getTextOfLatestToast())

        AppFlow.tapMenu(editor, R.id.action_save)
        AppFlow.answer(editor, paragraphs(""""0":{"runs":[{"t":"Intro v2"}],"align":""}"""))
        AppFlow.clickDialog()
        AppFlow.waitFor { editor.isFinishing }
        val saved = DocxTextModel.load(doc).paragraphs
        // The table cells and the numbered paragraph come back with their text, inTable and
        // numbering flags as before.
        assertEquals(listOf("Intro v2", "a", "b", "item"), saved.map { it.text })
        assertEquals(listOf(false, true, true, false), saved.map { it.inTable })
        assertTrue(saved[3].numbering)

        val web = shadowOf(preview.findViewById<WebView>(R.id.webView))
        // The preview keeps showing the old HTML until the editor's result is handed back to it;
        // then it reloads and shows the new text.
        assertFalse(web.lastLoadDataWithBaseURL.data.contains("Intro v2"))
        AppFlow.returnResult(preview, editor)
        AppFlow.waitFor { preview.findViewById<View>(R.id.progress).visibility != View.VISIBLE }
        assertTrue(web.lastLoadDataWithBaseURL.data.contains("Intro v2"))
    }

    @Test
    fun leavingAsksOnlyAfterThePageReportedChanges() {
        val (preview, editor) = AppFlow.edit(TestDocs.docx("e.docx", "x"), NewDocumentKind.DOCX.mime, EditActivity::class.java)
        val bridge = shadowOf(editor.findViewById<WebView>(R.id.webView)).getJavascriptInterface("EditorBridge")
        // Calls the page bridge's onDirty by reflection, as the page does when its content
        // changes.
        bridge.javaClass.getMethod("onDirty").invoke(bridge)
        editor.onBackPressedDispatcher.onBackPressed()
        AppFlow.idle()
        assertTrue(AppFlow.texts(AppFlow.dialog().window!!.decorView).contains(editor.getString(R.string.discard_title)))
        // The negative button keeps the editor open.
        AppFlow.clickDialog(android.app.Dialog.BUTTON_NEGATIVE)
        assertFalse(editor.isFinishing)
        editor.onBackPressedDispatcher.onBackPressed()
        AppFlow.idle()
        AppFlow.clickDialog()
        assertTrue(editor.isFinishing)

        // The latest dialog is remembered so the check at the end can tell whether closing the
        // clean editor showed a new one.
        val shown = AppFlow.dialog()
        AppFlow.moreMenu(preview, preview.getString(R.string.edit))
        val clean = AppFlow.next(preview, EditActivity::class.java)
        AppFlow.waitFor { clean.findViewById<View>(R.id.progress).visibility != View.VISIBLE }
        // The toolbar's first ImageButton closes an editor that has had no onDirty report at once,
        // without asking.
        AppFlow.find(clean.findViewById(R.id.toolbar)) { it is android.widget.ImageButton }!!.performClick()
        assertTrue(clean.isFinishing)
        assertTrue(shown === AppFlow.dialog())
    }
}
