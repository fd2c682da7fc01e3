/*
 * Tests how the app starts, driven through AppFlow. The launcher path goes through the splash to
 * Home with a consent dialog asked only once, and a VIEW intent opens a preview and records it
 * among recents. Rotating or switching tabs must not reopen the viewed document, and Home's dial
 * Open picker leads to a preview plus a recent entry.
 */
package com.belnofen.office.android

import android.content.Intent
import android.net.Uri
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.MaterialToolbar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun launcherShowsHomeAfterSplashAndAsksConsentOnce() {
        // consent = null leaves the first-run dialog open so its text can be checked.
        val main = AppFlow.start(consent = null)
        val toolbar = main.findViewById<MaterialToolbar>(R.id.toolbar)
        assertEquals(main.getString(R.string.app_name), toolbar.title)
        assertEquals(main.getString(R.string.app_subtitle), toolbar.subtitle)
        // On a first run there are no recents, so the empty view shows.
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.emptyView).visibility)
        assertTrue(AppFlow.texts(AppFlow.dialog().window!!.decorView).contains(main.getString(R.string.privacy_ads_title)))
        AppFlow.clickDialog(android.app.Dialog.BUTTON_NEGATIVE)
        // Declining still marks the question as shown, and stores no ad consent.
        assertTrue(Prefs.consentShown(main) && !Prefs.adConsent(main))

        // Forgetting earlier dialogs makes a null after the second start prove that no dialog
        // appeared.
        ShadowDialog.reset()
        AppFlow.start(consent = null)
        assertEquals(null, ShadowDialog.getLatestDialog())
    }

    @Test
    fun viewIntentFromAnotherAppOpensPreviewAndRecordsIt() {
        val doc = TestDocs.docx("report.docx", "第一段", "第二段")
        val preview = AppFlow.openPreview(doc, "application/vnd.openxmlformats-officedocument.wordprocessingml.document")
        assertEquals("report.docx", preview.findViewById<MaterialToolbar>(R.id.toolbar).title)
        // Exactly one recent entry, holding the viewed file's Uri.
        assertEquals(listOf(Uri.fromFile(doc).toString()), RecentStore.load(preview).map { it.uri })
    }

    @Test
    fun turningOrReturningHomeDoesNotOpenTheViewedDocumentAgain() {
        val doc = TestDocs.docx("turn.docx", "段")
        val main = AppFlow.start(AppFlow.viewIntent(doc, PreviewTest.mime(doc)))
        // Consumes the preview start, so the later null checks see only starts made after it.
        AppFlow.next(main, PreviewActivity::class.java)
        val turned = AppFlow.rotate(main)
        assertEquals(null, shadowOf(main).nextStartedActivity)
        // Nor does coming back to Home from another tab.
        turned.findViewById<View>(R.id.tabTools).performClick()
        AppFlow.idle()
        turned.findViewById<View>(R.id.tabHome).performClick()
        AppFlow.idle()
        assertEquals(null, shadowOf(turned).nextStartedActivity)
    }

    @Test
    fun homeDialOpenPicksADocument() {
        val main = AppFlow.start()
        val doc = TestDocs.xlsx("data.xlsx", "A1" to "名称")
        main.findViewById<View>(R.id.fab).performClick()
        AppFlow.idle()
        AppFlow.clickText(main.findViewById(R.id.dialOverlay), main.getString(R.string.dial_open))
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, shadowOf(main).peekNextStartedActivityForResult().intent.action)
        AppFlow.pick(main, Uri.fromFile(doc))
        val preview = AppFlow.next(main, PreviewActivity::class.java)
        AppFlow.waitFor { preview.findViewById<View>(R.id.progress).visibility != View.VISIBLE }
        // A workbook with one sheet gets this subtitle.
        assertEquals("1 个工作表", preview.findViewById<MaterialToolbar>(R.id.toolbar).subtitle)
        // The picked document shows up as Home's only recent entry.
        assertEquals(1, main.findViewById<RecyclerView>(R.id.recentList).adapter!!.itemCount)
        assertFalse(main.findViewById<View>(R.id.emptyView).isShown)
    }
}
