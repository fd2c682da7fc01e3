/*
 * Shows the home screen: a list or grid of recently opened documents and a radial speed dial for
 * creating a new office document or picking one to open. Opening any document records it in
 * RecentStore, pushes the updated list to the adapter, refreshes the empty view and starts
 * PreviewActivity. Creating a document runs the system create-document picker, writes the new file
 * on a single worker thread, then returns to the UI thread to record it and open an editor. The
 * field items mirrors the last list read from RecentStore and is resubmitted after each change.
 * onViewCreated must run before the other methods, because it sets the views and adapter they use.
 */
package com.belnofen.office.android.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.DocumentsContract
import android.view.View
import android.view.animation.OvershootInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.belnofen.office.android.DocumentInfoActivity
import com.belnofen.office.android.EditActivity
import com.belnofen.office.android.Prefs
import com.belnofen.office.android.PreviewActivity
import com.belnofen.office.android.R
import com.belnofen.office.android.RecentEntry
import com.belnofen.office.android.RecentStore
import com.belnofen.office.android.SimpleEditActivity
import com.belnofen.office.android.core.FileUtils
import com.belnofen.office.android.core.NewDocument
import com.belnofen.office.android.core.NewDocumentKind
import java.util.concurrent.Executors
import kotlin.math.cos
import kotlin.math.sin

class HomeFragment : Fragment(R.layout.fragment_home) {

    /**
     * Reassigned from RecentStore's return after every add, remove or clear, then passed to
     * adapter.submit and refreshEmptyState so the list and the empty view agree.
     */
    private var items: List<RecentEntry> = emptyList()
    /**
     * One thread, so document writes run one after another and off the main thread; onDestroy
     * shuts it down.
     */
    private val io = Executors.newSingleThreadExecutor()
    private lateinit var adapter: RecentAdapter
    private lateinit var recyclerView: RecyclerView
    private lateinit var emptyView: View
    private lateinit var dialOverlay: FrameLayout
    private lateinit var fab: FloatingActionButton
    /**
     * Mirrors Prefs.isGrid; it is read again in onViewCreated and onResume, and written only by
     * toggleLayout.
     */
    private var grid = false
    private var initialIntentHandled = false

    /**
     * Set by launchCreate just before the picker opens and read by the createDocument callback; a
     * null here makes the callback ignore the result.
     */
    private var pendingKind: NewDocumentKind? = null
    private val createDocument =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            val kind = pendingKind
            // Cleared before any early return, so a kind never carries over to a later picker
            // result.
            pendingKind = null
            val ctx = activity ?: return@registerForActivityResult
            val uri = result.data?.data
            // A cancelled picker, a missing URI or a lost kind ends here, and nothing is written.
            if (result.resultCode != Activity.RESULT_OK || uri == null || kind == null) return@registerForActivityResult
            val app = ctx.applicationContext
            // The display name is read on the main thread before the write is handed to the
            // worker.
            val name = FileUtils.displayName(app, uri)
            io.execute {
                // runCatching wraps any exception from the write in a Result, so a failure becomes
                // a toast instead of an uncaught error on the worker thread.
                val writeResult = runCatching { NewDocument.write(app, kind, uri) }
                // Posting returns to the UI thread; if the view is already gone nothing is posted,
                // and isAdded covers a fragment detached before the posted block runs.
                view?.post {
                    if (!isAdded) return@post
                    writeResult.onSuccess {
                        // Recents change only after a successful write, so a failed file never
                        // appears in the list.
                        RecentStore.add(requireContext(), RecentEntry(uri.toString(), name, System.currentTimeMillis()))
                        items = RecentStore.load(requireContext())
                        adapter.submit(items)
                        refreshEmptyState()
                        openEditor(kind, uri, name)
                    }
                    writeResult.onFailure {
                        // An exception without a message fills the format argument with an empty
                        // text.
                        Toast.makeText(requireContext(), getString(R.string.new_doc_failed, it.message ?: ""), Toast.LENGTH_LONG).show()
                    }
                }
            }
        }

    private val openDocument =
        registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
            if (uri != null) open(uri)
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A fragment recreated from saved state (after a rotation, say) keeps both, so the launch
        // intent is not opened again and a create picker still open knows its kind.
        initialIntentHandled = savedInstanceState?.getBoolean(STATE_INTENT_HANDLED) ?: false
        pendingKind = savedInstanceState?.getString(STATE_PENDING_KIND)?.let { NewDocumentKind.valueOf(it) }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean(STATE_INTENT_HANDLED, initialIntentHandled)
        outState.putString(STATE_PENDING_KIND, pendingKind?.name)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        recyclerView = view.findViewById(R.id.recentList)
        emptyView = view.findViewById(R.id.emptyView)

        grid = Prefs.isGrid(requireContext())
        items = RecentStore.load(requireContext())
        // The adapter gets its own mutable copy. A tap opens the entry using its stored name,
        // which skips the display-name lookup in open.
        adapter = RecentAdapter(
            items.toMutableList(),
            { entry -> open(Uri.parse(entry.uri), entry.name) },
            { entry, anchor -> showItemMenu(entry, anchor) }
        )
        recyclerView.adapter = adapter
        // Must follow the adapter assignment, since applyLayoutMode calls adapter.setGrid.
        applyLayoutMode()

        dialOverlay = view.findViewById(R.id.dialOverlay)
        fab = view.findViewById(R.id.fab)
        dialOverlay.setOnClickListener { closeDial() }
        fab.setOnClickListener { toggleDial() }

        refreshEmptyState()

        // The launch intent is handled once per fragment, so recreating the view or the fragment
        // does not reopen the document.
        if (!initialIntentHandled) {
            initialIntentHandled = true
            handleIntent(requireActivity().intent)
        }
    }

    /**
     * Guards openDial and closeDial, so a second open or close call does nothing.
     */
    private var dialOpen = false

    private fun toggleDial() {
        if (dialOpen) closeDial() else openDial()
    }

    private fun openDial() {
        if (dialOpen) return
        dialOpen = true
        fab.animate().rotation(45f).setDuration(180).start()
        dialOverlay.visibility = View.VISIBLE
        // Clears bubbles left from an earlier opening before new ones are built.
        dialOverlay.removeAllViews()
        // Deferred to a later UI message, so the fab position and size read in buildDialItems come
        // from a completed layout.
        fab.post { buildDialItems() }
    }

    private fun closeDial() {
        if (!dialOpen) return
        dialOpen = false
        fab.animate().rotation(0f).setDuration(160).start()
        dialOverlay.visibility = View.GONE
        dialOverlay.removeAllViews()
    }

    private data class DialEntry(val label: String, val iconRes: Int, val action: () -> Unit)

    /** Radial fan around the FAB center; taps close it before acting. */
    private fun buildDialItems() {
        /**
         * The posted call may run after the fragment is detached or the dial was closed again.
         */
        if (!isAdded || !dialOpen) return
        /**
         * TEXT is filtered out, leaving DOCX, XLSX and PPTX plus the Open entry, four bubbles in
         * all.
         */
        val dialEntries = NewDocumentKind.entries
            .filterNot { it == NewDocumentKind.TEXT }
            .map { k -> DialEntry(shortLabel(k), iconFor(k)) { launchCreate(k) } } +
            DialEntry(getString(R.string.dial_open), R.drawable.ic_dial_open) { openDocument.launch(arrayOf("*/*")) }

        val cx = fab.x + fab.width / 2f
        val cy = fab.y + fab.height / 2f
        val rInner = dp(104)
        val rOuter = dp(138)
        val count = dialEntries.size
        /**
         * Spreads the bubbles over a quarter circle. With four entries the step is -90 / 3 = -30
         * degrees, giving angles 180, 150, 120 and 90; a single entry gets step 0.
         */
        val span = if (count > 1) -90.0 / (count - 1) else 0.0
        dialEntries.forEachIndexed { i, e ->
            val r = if (i % 2 == 0) rInner else rOuter
            val deg = 180.0 + i * span // 180..90 → from the left of the FAB up to above it
            val rad = Math.toRadians(deg)
            val px = cx + (r * cos(rad)).toFloat()
            // Screen y grows downward, so the sine term is negated. At 90 degrees py = cy - r,
            // straight above the FAB; at 180 degrees py ≈ cy and px = cx - r, to its left.
            val py = cy + (-(r * sin(rad))).toFloat()
            val v = dialBubble(e, px, py)
            dialOverlay.addView(v)
            v.scaleX = 0.3f; v.scaleY = 0.3f; v.alpha = 0f
            // Each bubble starts shrunk and transparent at the FAB center and animates out to its
            // spot, each one starting 40 ms after the one before it.
            v.translationX = cx - px; v.translationY = cy - py
            v.animate().alpha(1f).scaleX(1f).scaleY(1f)
                .translationX(0f).translationY(0f)
                .setStartDelay(i * 40L).setDuration(220)
                .setInterpolator(OvershootInterpolator(0.9f)).start()
        }
    }

    /**
     * Builds one 56 dp bubble placed by margins so its center lands on (cx, cy): for cx = 300 px
     * at density 2, the size is 112 px and leftMargin is 244.
     */
    private fun dialBubble(e: DialEntry, cx: Float, cy: Float): View {
        val ctx = requireContext()
        val size = dp(56)
        val col = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            gravity = android.view.Gravity.CENTER
            background = ContextCompat.getDrawable(ctx, R.drawable.bg_dial_bubble)
            elevation = dp(6).toFloat()
            isClickable = true
            // The dial closes before the action runs, so the overlay is gone before a picker or
            // another screen opens.
            setOnClickListener { closeDial(); e.action() }
        }
        col.addView(ImageView(ctx).apply {
            setImageResource(e.iconRes)
            layoutParams = LinearLayout.LayoutParams(dp(22), dp(22))
        })
        col.addView(TextView(ctx).apply {
            text = e.label
            textSize = 8.5f
            setTextColor(ctx.getColor(R.color.text_secondary))
            gravity = android.view.Gravity.CENTER
            includeFontPadding = false
            setPadding(0, dp(3), 0, 0)
        })
        return col.also { v ->
            v.layoutParams = FrameLayout.LayoutParams(size, size).apply {
                leftMargin = (cx - size / 2f).toInt()
                topMargin = (cy - size / 2f).toInt()
            }
        }
    }

    /**
     * DOCX opens in EditActivity; every other kind opens in SimpleEditActivity. Both get the URI
     * as a string plus the display name.
     */
    private fun openEditor(kind: NewDocumentKind, uri: Uri, name: String) {
        val intent = if (kind == NewDocumentKind.DOCX)
            Intent(requireContext(), EditActivity::class.java).apply {
                putExtra(EditActivity.EXTRA_URI, uri.toString())
                putExtra(EditActivity.EXTRA_NAME, name)
            }
        else
            Intent(requireContext(), SimpleEditActivity::class.java).apply {
                putExtra(SimpleEditActivity.EXTRA_URI, uri.toString())
                putExtra(SimpleEditActivity.EXTRA_NAME, name)
            }
        startActivity(intent)
    }

    private fun iconFor(k: NewDocumentKind) = when (k) {
        NewDocumentKind.DOCX -> R.drawable.ic_type_word
        NewDocumentKind.XLSX -> R.drawable.ic_type_excel
        NewDocumentKind.PPTX -> R.drawable.ic_type_ppt
        NewDocumentKind.TEXT -> R.drawable.ic_dial_text
    }

    private fun shortLabel(k: NewDocumentKind) = when (k) {
        // The Word label is a fixed literal, while the other labels come from string resources.
        NewDocumentKind.DOCX -> "Word"
        NewDocumentKind.XLSX -> getString(R.string.dial_sheet)
        NewDocumentKind.PPTX -> getString(R.string.dial_slides)
        NewDocumentKind.TEXT -> getString(R.string.dial_text)
    }

    private fun launchCreate(kind: NewDocumentKind) {
        pendingKind = kind
        // The picker suggests the kind's default file name, filters by its MIME type and asks to
        // start in the primary storage Download folder; runCatching keeps a failure in that
        // optional extra from stopping the launch.
        val intent = Intent(Intent.ACTION_CREATE_DOCUMENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            type = kind.mime
            putExtra(Intent.EXTRA_TITLE, kind.defaultName())
            runCatching {
                putExtra(
                    DocumentsContract.EXTRA_INITIAL_URI,
                    Uri.parse("content://com.android.externalstorage.documents/document/primary%3ADownload")
                )
            }
        }
        createDocument.launch(intent)
    }

    /**
     * Builds a tappable 16 sp text row with 24 dp side padding and 16 dp vertical padding.
     */
    private fun sheetRow(text: String, onClick: () -> Unit): View = TextView(requireContext()).apply {
        this.text = text
        setTextColor(requireContext().getColor(R.color.text_primary))
        textSize = 16f
        setPadding(dp(24), dp(16), dp(24), dp(16))
        isClickable = true
        setBackgroundResource(R.drawable.bg_group_header)
        setOnClickListener { onClick() }
    }

    /**
     * Converts dp to pixels and truncates; 56 dp at density 2.75 gives 154 px.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    override fun onResume() {
        super.onResume()
        // Reloads the layout preference and the recents list from storage on every resume, so the
        // screen shows store changes made while it was in the background.
        if (!isAdded) return
        grid = Prefs.isGrid(requireContext())
        items = RecentStore.load(requireContext())
        adapter.submit(items)
        applyLayoutMode()
        refreshEmptyState()
    }

    /** Toggles list/grid layout; always returns true. */
    fun toggleLayout(): Boolean {
        grid = !grid
        // The preference is saved before the layout is applied, so onResume later reads the same
        // mode.
        Prefs.setGrid(requireContext(), grid)
        applyLayoutMode()
        return true
    }

    fun confirmClear() {
        // With nothing to clear, a toast replaces the confirmation dialog.
        if (items.isEmpty()) {
            Toast.makeText(requireContext(), R.string.recent_empty, Toast.LENGTH_SHORT).show()
            return
        }
        DialogViews.builder(requireContext())
            .setTitle(R.string.clear_recent)
            .setMessage(R.string.clear_recent_confirm)
            .setPositiveButton(R.string.clear) { _, _ ->
                items = RecentStore.clear(requireContext())
                adapter.submit(items)
                refreshEmptyState()
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    private fun applyLayoutMode() {
        recyclerView.layoutManager = if (grid) {
            // A new layout manager is built on each call: two columns in grid mode, a single
            // column otherwise.
            GridLayoutManager(requireContext(), 2)
        } else {
            LinearLayoutManager(requireContext())
        }
        adapter.setGrid(grid)
    }

    /**
     * Created on first use and reused for every item menu.
     */
    private val itemMenu by lazy { CaretMenu(requireContext()) }

    private fun showItemMenu(entry: RecentEntry, anchor: View) {
        // This local list shadows the items field. The menu order is Open, Info, Share, Remove,
        // while the ids are 1, 4, 2, 3, so the choice is matched by id and not by position.
        val items = listOf(
            CaretMenu.Item(MENU_OPEN, getString(R.string.open)),
            CaretMenu.Item(MENU_INFO, getString(R.string.menu_doc_info)),
            CaretMenu.Item(MENU_SHARE, getString(R.string.share)),
            CaretMenu.Item(MENU_REMOVE, getString(R.string.remove_from_list)),
        )
        itemMenu.show(anchor, items) { id ->
            when (id) {
                MENU_OPEN -> open(Uri.parse(entry.uri), entry.name)
                MENU_INFO -> startActivity(android.content.Intent(requireContext(), DocumentInfoActivity::class.java).apply {
                    putExtra(DocumentInfoActivity.EXTRA_URI, entry.uri)
                    putExtra(DocumentInfoActivity.EXTRA_NAME, entry.name)
                })
                MENU_SHARE -> share(entry)
                MENU_REMOVE -> remove(entry)
            }
        }
    }

    private fun remove(entry: RecentEntry) {
        items = RecentStore.remove(requireContext(), entry.uri)
        adapter.submit(items)
        refreshEmptyState()
    }

    private fun share(entry: RecentEntry) {
        runCatching {
            val ctx = requireContext()
            val uri = Uri.parse(entry.uri)
            // file: URIs are copied into the cache and shared through the app's FileProvider
            // authority, packageName plus ".fileprovider". Other URIs are passed on as they are,
            // with read permission granted to the receiver.
            val shareUri = if (uri.scheme == "file") {
                val local = FileUtils.copyToCache(ctx, uri, entry.name)
                FileProvider.getUriForFile(ctx, "${ctx.packageName}.fileprovider", local)
            } else uri
            val send = Intent(Intent.ACTION_SEND).apply {
                type = ctx.contentResolver.getType(uri) ?: "*/*"
                putExtra(Intent.EXTRA_STREAM, shareUri)
                putExtra(Intent.EXTRA_TITLE, entry.name)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            startActivity(Intent.createChooser(send, getString(R.string.share)))
        }.onFailure {
            android.widget.Toast.makeText(requireContext(), getString(R.string.share_failed, it.message ?: ""), android.widget.Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Resolves the name only when the caller has none, then takes read permission on the URI. It
     * records the entry with the current time, refreshes the list and starts PreviewActivity with
     * the URI and name.
     */
    private fun open(uri: Uri, knownName: String? = null) {
        val ctx = requireContext()
        val name = knownName ?: FileUtils.displayName(ctx, uri)
        FileUtils.takeReadPermission(ctx, uri)
        items = RecentStore.add(ctx, RecentEntry(uri.toString(), name, System.currentTimeMillis()))
        adapter.submit(items)
        refreshEmptyState()
        startActivity(Intent(ctx, PreviewActivity::class.java).apply {
            putExtra(PreviewActivity.EXTRA_URI, uri.toString())
            putExtra(PreviewActivity.EXTRA_NAME, name)
        })
    }

    private fun refreshEmptyState() {
        emptyView.visibility = if (items.isEmpty()) View.VISIBLE else View.GONE
    }

    override fun onDestroy() {
        // Lets a document write already started finish, then ends the worker thread.
        io.shutdown()
        super.onDestroy()
    }

    fun handleIntent(intent: Intent?) {
        // A null intent, such as one from an activity with none, is ignored.
        if (intent == null) return
        val uri = intent.data
        // Only ACTION_VIEW intents that carry a URI open a document. Anything else is ignored.
        // The URI is taken off the intent, so the Home built anew when the user comes back from
        // another tab does not open it again.
        if (uri != null && intent.action == Intent.ACTION_VIEW) { open(uri); intent.data = null }
    }

    private companion object {
        /**
         * Menu ids only need to be distinct; showItemMenu matches the chosen id against them.
         */
        const val MENU_OPEN = 1
        const val MENU_SHARE = 2
        const val MENU_REMOVE = 3
        const val MENU_INFO = 4
        /**
         * Bundle keys shared by onSaveInstanceState and onCreate; renaming one loses the saved
         * value on the next restore.
         */
        const val STATE_INTENT_HANDLED = "intent_handled"
        const val STATE_PENDING_KIND = "pending_kind"
    }
}
