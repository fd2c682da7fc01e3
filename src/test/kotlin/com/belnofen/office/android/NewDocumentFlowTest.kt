/*
 * Drives the home screen through the create-document dial and follows each new file end to end.
 * Tapping a dial label must open an ACTION_CREATE_DOCUMENT picker for the kind's MIME type and
 * default title. The picked file is then written, opened in the editor that matches the kind, and
 * added to the recent list. The second test turns the device between tapping the dial and
 * answering the picker. It then waits on the home fragment's "io" executor, so the write has
 * finished before the sheet is parsed.
 */
package com.belnofen.office.android

import android.content.Intent
import android.net.Uri
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.belnofen.office.android.core.NewDocumentKind
import com.belnofen.office.android.core.docx.DocxTextModel
import com.belnofen.office.android.core.ooxml.PptxParser
import com.belnofen.office.android.core.ooxml.XlsxParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.ExecutorService

@RunWith(RobolectricTestRunner::class)
class NewDocumentFlowTest {
    @Test
    fun dialCreatesEachKindOpensItsEditorAndRecordsIt() {
        val main = AppFlow.start()
        // Each triple holds the dial label to tap, the kind it should create and the editor class
        // expected to open; the Word label is literal, while the other two come from resources.
        val kinds = listOf(
            Triple("Word", NewDocumentKind.DOCX, EditActivity::class.java),
            Triple(main.getString(R.string.dial_sheet), NewDocumentKind.XLSX, SimpleEditActivity::class.java),
            Triple(main.getString(R.string.dial_slides), NewDocumentKind.PPTX, SimpleEditActivity::class.java),
        )
        for ((label, kind, type) in kinds) {
            val target = TestDocs.file(kind.defaultName())
            val editor = AppFlow.create(main, label, target, type)
            // The editor gets the picked file's URI as a string extra, which ties the file the
            // picker returned to the one being edited.
            assertEquals(Uri.fromFile(target).toString(), editor.intent.getStringExtra("extra_uri"))
            // Under the editor lies the picker the dial opened.
            val picker = shadowOf(main).nextStartedActivity
            // Action and MIME type are compared as one pair, so a failure shows both values.
            assertEquals(Intent.ACTION_CREATE_DOCUMENT to kind.mime, picker.action to picker.type)
            assertEquals(kind.defaultName(), picker.getStringExtra(Intent.EXTRA_TITLE))
        }
        // Recent entries are expected newest first: creating DOCX, XLSX, PPTX in that order must
        // list PPTX, XLSX, DOCX.
        assertEquals(kinds.reversed().map { it.second.defaultName() }, RecentStore.load(main).map { it.name })
        assertEquals(3, main.findViewById<RecyclerView>(R.id.recentList).adapter!!.itemCount)
        // The three files are read back by fixed names to check each holds a usable blank
        // document: one paragraph, a sheet whose HTML reaches cell E20, and a slide with shape id
        // 2.
        assertEquals(1, DocxTextModel.load(TestDocs.file("新建文档.docx")).paragraphs.size)
        assertTrue(XlsxParser(TestDocs.file("新建表格.xlsx")).parse().html.contains("data-cell=\"E20\""))
        assertTrue(PptxParser(TestDocs.file("新建演示.pptx")).parse().html.contains("data-shape-id=\"2\""))
    }

    @Test
    fun createPickerAnsweredAfterTurningTheDeviceStillWritesTheNewSheet() {
        val main = AppFlow.start()
        main.findViewById<View>(R.id.fab).performClick()
        AppFlow.idle()
        AppFlow.clickText(main.findViewById(R.id.dialOverlay), main.getString(R.string.dial_sheet))
        val target = TestDocs.file("turned.xlsx")
        // rotate returns the recreated activity, and the picker result is delivered to it, so the
        // pending choice must survive recreation.
        val turned = AppFlow.rotate(main)
        AppFlow.pick(turned, Uri.fromFile(target))
        // The write runs on Home's worker thread; a job queued behind it ends after it.
        (AppFlow.field(turned.supportFragmentManager.findFragmentById(R.id.container)!!, "io") as ExecutorService).submit {}.get()
        // E20 is the same marker the first test expects in a freshly created sheet.
        assertTrue(XlsxParser(target).parse().html.contains("data-cell=\"E20\""))
    }
}
