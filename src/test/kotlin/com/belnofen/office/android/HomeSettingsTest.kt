/*
 * Exercises the Home screen's recent list and the Settings tab through AppFlow. Entries are seeded
 * into RecentStore before MainActivity starts. Then each row's caret menu, the toolbar's more menu
 * and the settings rows are tapped. Results are checked in the activities started, as taken by
 * AppFlow.next, and in Prefs and RecentStore, read right after each tap.
 */
package com.belnofen.office.android

import android.content.Intent
import android.net.Uri
import android.provider.DocumentsContract
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.materialswitch.MaterialSwitch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HomeSettingsTest {
    private val app get() = AppFlow.app

    /** Two documents in the recent list, the newest first. */
    private fun seedRecents() {
        // Both entries share the same time, and b.docx, added last, is the one expected in row 0.
        for (name in listOf("a.docx", "b.docx")) {
            RecentStore.add(app, RecentEntry(Uri.fromFile(TestDocs.docx(name, name)).toString(), name, 1L))
        }
    }

    private fun homeWithRecents(): Pair<MainActivity, RecyclerView> {
        seedRecents()
        val main = AppFlow.start()
        return main to main.findViewById(R.id.recentList)
    }

    /**
     * Opens row [row]'s caret menu and taps the popup item whose text is the string [title].
     */
    private fun itemMenu(list: RecyclerView, row: Int, title: Int) {
        list.getChildAt(row).findViewById<View>(R.id.menu).performClick()
        AppFlow.tapPopup(app.getString(title))
    }

    @Test
    fun recentItemMenuOpensShowsInfoSharesAndRemoves() {
        val (main, list) = homeWithRecents()
        assertEquals("b.docx", list.getChildAt(0).findViewById<TextView>(R.id.title).text)

        itemMenu(list, 0, R.string.open)
        assertEquals("b.docx", AppFlow.next(main, PreviewActivity::class.java).intent.getStringExtra("extra_name"))

        // Row 1 is a.docx, the older entry.
        itemMenu(list, 1, R.string.menu_doc_info)
        val info = AppFlow.next(main, DocumentInfoActivity::class.java)
        // The info page loads its details in the background, so the test waits until its progress
        // view is gone.
        AppFlow.waitFor { info.findViewById<View>(R.id.progress).visibility == View.GONE }
        assertTrue(AppFlow.texts(info.findViewById(R.id.detailList)).contains("a.docx"))

        itemMenu(list, 0, R.string.share)
        // Share starts a chooser whose EXTRA_INTENT wraps the send intent. Its stream must be a
        // Uri from the app's own file provider.
        val send = shadowOf(main).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val shared = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("${app.packageName}.fileprovider", shared.authority)
        // A docx file is a zip archive, so the served stream begins with the zip signature "PK".
        assertEquals("PK", app.contentResolver.openInputStream(shared)!!.use { String(it.readNBytes(2)) })

        itemMenu(list, 0, R.string.remove_from_list)
        assertEquals(listOf("a.docx"), RecentStore.load(app).map { it.name })
        assertEquals(1, list.adapter!!.itemCount)
    }

    @Test
    fun infoOnAProviderEntryNamesTheProviderAsLocation() {
        // One entry each from the downloads and media document providers. With newest first, the
        // reversed list gives the row of each.
        val entries = listOf("com.android.providers.downloads.documents" to "42", "com.android.providers.media.documents" to "image:42")
        entries.forEach { (authority, id) -> RecentStore.add(app, RecentEntry(DocumentsContract.buildDocumentUri(authority, id).toString(), "$id.pdf", 1L)) }
        val main = AppFlow.start()
        entries.reversed().forEachIndexed { row, (authority, _) ->
            itemMenu(main.findViewById(R.id.recentList), row, R.string.menu_doc_info)
            val info = AppFlow.next(main, DocumentInfoActivity::class.java)
            AppFlow.waitFor { info.findViewById<View>(R.id.progress).visibility == View.GONE }
            // For a provider Uri, the last detail shown is the provider's authority.
            assertEquals(authority, AppFlow.texts(info.findViewById(R.id.detailList)).last())
        }
    }

    @Test
    fun toolbarMenuTogglesGridAndClearsTheList() {
        val (main, list) = homeWithRecents()
        AppFlow.moreMenu(main, app.getString(R.string.switch_to_grid))
        assertTrue(Prefs.isGrid(app) && list.layoutManager is GridLayoutManager)
        AppFlow.moreMenu(main, app.getString(R.string.switch_to_list))
        assertTrue(!Prefs.isGrid(app) && list.layoutManager !is GridLayoutManager)

        // Clearing asks first; the positive button empties both the adapter and the store, and the
        // empty view is shown.
        AppFlow.moreMenu(main, app.getString(R.string.clear_recent))
        AppFlow.clickDialog()
        assertEquals(0, list.adapter!!.itemCount)
        assertTrue(RecentStore.load(app).isEmpty() && main.findViewById<View>(R.id.emptyView).isShown)
    }

    @Test
    fun settingsRowsChangePrefsAndOpenPages() {
        seedRecents()
        val main = AppFlow.start()
        main.findViewById<View>(R.id.tabSettings).performClick()
        AppFlow.idle()
        // The membership section stays hidden on the Settings tab.
        assertEquals(View.GONE, main.findViewById<View>(R.id.sectionMembership).visibility)
        // Each switch starts off, and one tap turns its preference on.
        main.findViewById<MaterialSwitch>(R.id.swNight).performClick()
        main.findViewById<MaterialSwitch>(R.id.swGrid).performClick()
        assertTrue(Prefs.nightDefault(app) && Prefs.isGrid(app))

        val limit = main.findViewById<TextView>(R.id.rowLimit)
        limit.performClick()
        AppFlow.idle()
        // The fourth choice of the limit dialog sets the limit to 50, and the row's text shows the
        // new value.
        AppFlow.dialog().listView.let { it.performItemClick(it.getChildAt(3), 3, 3) }
        AppFlow.idle()
        assertEquals(50, Prefs.recentLimit(app))
        assertEquals(app.getString(R.string.pref_recent_limit_value, 50), limit.text)

        main.findViewById<View>(R.id.rowClear).performClick()
        AppFlow.idle()
        AppFlow.clickDialog()
        assertTrue(RecentStore.load(app).isEmpty())

        main.findViewById<View>(R.id.rowPrivacy).performClick()
        val privacy = AppFlow.next(main, PrivacyActivity::class.java)
        assertEquals(app.getString(R.string.privacy_policy_content), privacy.findViewById<TextView>(R.id.content).text.toString())
        main.findViewById<View>(R.id.rowAbout).performClick()
        val about = AppFlow.next(main, AboutActivity::class.java)
        assertTrue(about.findViewById<TextView>(R.id.version).text.contains(app.packageName))
    }

    @Test
    fun recentListKeepsNewestFirstWithinTheLimit() {
        Prefs.setRecentLimit(app, 2)
        // A limit of 2 is stored as 5, the smallest limit kept.
        assertEquals(5, Prefs.recentLimit(app))
        repeat(6) { RecentStore.add(app, RecentEntry("file:///d$it", "d$it", it.toLong())) }
        // Adding d2's Uri again moves it to the front with its new name. Six distinct entries over
        // a limit of 5 drop the oldest, d0.
        RecentStore.add(app, RecentEntry("file:///d2", "again", 9))
        assertEquals(listOf("again", "d5", "d4", "d3", "d1"), RecentStore.load(app).map { it.name })
    }
}
