package com.belnofen.office.android

import android.app.Activity
import android.Manifest
import android.content.ClipData
import android.content.pm.ProviderInfo
import android.database.MatrixCursor
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import android.provider.DocumentsProvider
import android.widget.EditText
import android.app.AlertDialog
import android.app.Dialog
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.appbar.MaterialToolbar
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executor

/**
 * Drives the app as the system and a user do: from the manifest's launcher entry (or a VIEW
 * intent another app sends) through the splash, then taps, menus, dialogs and pickers.
 */
object AppFlow {
    val app get() = RuntimeEnvironment.getApplication()
    private val controllers = java.util.WeakHashMap<Activity, ActivityController<out Activity>>()

    fun idle(millis: Long = 0) {
        val looper = shadowOf(Looper.getMainLooper())
        if (millis > 0) looper.idleFor(Duration.ofMillis(millis)) else looper.idle()
    }

    /** Runs the main looper while background work goes on, until [done] holds (10 s at most). */
    fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            idle(10)
            if (done()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(15)
        }
    }

    /** An ACTION_VIEW intent for [file], as another app sends it. */
    fun viewIntent(file: File, mime: String): Intent =
        Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), mime).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

    /**
     * Starts the activity the manifest resolves for [intent] (the launcher entry by default), lets
     * the splash hand over and returns MainActivity. [consent] answers the first-run dialog.
     */
    fun start(intent: Intent? = null, consent: Boolean? = true): MainActivity {
        val pm = app.packageManager
        val launch = intent ?: pm.getLaunchIntentForPackage(app.packageName)!!
        val info = pm.resolveActivity(launch, PackageManager.MATCH_DEFAULT_ONLY)!!.activityInfo
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(info.name) as Class<Activity>
        val splash = build(type, launch.setClassName(app, info.name))
        idle(1000)
        val main = next(splash, MainActivity::class.java)
        // Only a dialog on screen is the first-run question: a closed one of an earlier screen is left alone.
        val dialog = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing } as androidx.appcompat.app.AlertDialog?
        if (consent != null && dialog != null) {
            dialog.getButton(if (consent) Dialog.BUTTON_POSITIVE else Dialog.BUTTON_NEGATIVE).performClick()
            idle()
        }
        return main
    }

    /** Opens [file] from another app (a VIEW intent through the splash) and waits for its preview. */
    fun openPreview(file: File, mime: String): PreviewActivity {
        val preview = next(start(viewIntent(file, mime)), PreviewActivity::class.java)
        waitFor { preview.findViewById<View>(R.id.progress).visibility != View.VISIBLE }
        return preview
    }

    /** The activity [from] started last, created and resumed. */
    fun <T : Activity> next(from: Activity, type: Class<T>): T {
        val shadow = shadowOf(from)
        val started = shadow.nextStartedActivity ?: error("nothing was started")
        // A plain start is also recorded among the starts awaiting a result; it awaits none.
        shadow.peekNextStartedActivityForResult()?.takeIf { it.requestCode < 0 && it.intent.filterEquals(started) }
            ?.let { shadow.nextStartedActivityForResult }
        check(started.component?.className == type.name) { "started ${started.component}" }
        return build(type, started)
    }

    fun <T : Activity> build(type: Class<T>, intent: Intent): T =
        Robolectric.buildActivity(type, intent).also { controllers[it.get()] = it }.setup().get()

    /** Turns the device to landscape; returns the activity on screen then ([activity], or a new one if it is recreated). */
    fun <T : Activity> rotate(activity: T): T {
        val controller = controllers.getValue(activity)
        RuntimeEnvironment.setQualifiers("+land")
        controller.configurationChange()
        controllers[controller.get()] = controller
        idle()
        @Suppress("UNCHECKED_CAST") return controller.get() as T
    }

    /** A private field of [owner]. */
    fun field(owner: Any, name: String): Any = owner.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(owner)!!

    /** Keeps [owner]'s worker thread busy, as a slow earlier job does, until the latch returned is opened. */
    fun hold(owner: Any): CountDownLatch = CountDownLatch(1).also { gate -> (field(owner, "executor") as Executor).execute { gate.await() } }

    /** Closes [top] and brings [below] back to the front, as the back key does. */
    fun back(top: Activity, below: Activity) {
        top.finish()
        controllers[top]?.pause()?.stop()?.destroy()
        controllers[below]?.pause()?.stop()?.restart()?.start()?.resume()
        idle()
    }

    /** Opens the toolbar's "more" menu and taps the item titled [title]. */
    fun moreMenu(activity: AppCompatActivity, title: String) {
        val toolbar = activity.findViewById<MaterialToolbar>(R.id.toolbar)
        toolbar.menu.performIdentifierAction(toolbar.menu.getItem(toolbar.menu.size() - 1).itemId, 0)
        tapPopup(title)
    }

    /** Taps the item titled [title] of the caret menu on screen. */
    fun tapPopup(title: String) {
        val popup = shadowOf(app).latestPopupWindow!!
        find(popup.contentView) { it is TextView && it.text.toString() == title }!!.performClick()
        idle()
    }

    /**
     * Answers the picker [activity] opened last, as the system does: one Uri as data, several as
     * clip data in the order given, none (or null) as a cancel.
     */
    fun pick(activity: Activity, vararg uris: Uri?) {
        val shadow = shadowOf(activity)
        waitFor { shadow.peekNextStartedActivityForResult() != null }
        val picked = uris.filterNotNull()
        val data = if (picked.size < 2) Intent().setData(picked.firstOrNull())
        else Intent().apply { clipData = ClipData.newRawUri(null, picked[0]).apply { picked.drop(1).forEach { addItem(ClipData.Item(it)) } } }
        shadow.receiveResult(shadow.nextStartedActivityForResult.intent,
            if (uris.isEmpty() || uris[0] == null) Activity.RESULT_CANCELED else Activity.RESULT_OK, data)
        idle()
    }

    /** A folder picker's answer: a tree Uri of a small documents provider serving [dir]. */
    fun tree(dir: File): Uri {
        Robolectric.buildContentProvider(DirProvider::class.java).create(ProviderInfo().apply {
            authority = "test.docs"; exported = true; grantUriPermissions = true
            readPermission = Manifest.permission.MANAGE_DOCUMENTS; writePermission = readPermission
        })
        return DocumentsContract.buildTreeDocumentUri("test.docs", dir.also { it.mkdirs() }.path)
    }

    /** The storage behind [tree]: document ids are file paths. */
    class DirProvider : DocumentsProvider() {
        override fun onCreate() = true
        override fun queryRoots(projection: Array<String>?) = MatrixCursor(arrayOf())
        override fun queryDocument(id: String, projection: Array<String>?) = MatrixCursor(arrayOf())
        override fun queryChildDocuments(id: String, projection: Array<String>?, order: String?) = MatrixCursor(arrayOf())
        override fun isChildDocument(parent: String, child: String) = child.startsWith("$parent/")
        override fun createDocument(parent: String, mime: String, name: String) = File(parent, name).also { it.createNewFile() }.path
        override fun openDocument(id: String, mode: String, signal: CancellationSignal?): ParcelFileDescriptor =
            ParcelFileDescriptor.open(File(id), ParcelFileDescriptor.parseMode(mode))
    }

    /** Types [text] into the dialog on screen and confirms it; returns the field. */
    fun type(text: String): EditText {
        waitFor { dialog().isShowing }
        val edit = find(dialog().window!!.decorView) { it is EditText } as EditText
        edit.setText(text)
        clickDialog()
        return edit
    }

    fun dialog(): androidx.appcompat.app.AlertDialog =
        ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog

    fun clickDialog(which: Int = AlertDialog.BUTTON_POSITIVE) {
        dialog().getButton(which).performClick()
        idle()
    }

    fun find(root: View, match: (View) -> Boolean): View? {
        if (match(root)) return root
        if (root is ViewGroup) for (i in 0 until root.childCount) find(root.getChildAt(i), match)?.let { return it }
        return null
    }

    /** The texts the user sees under [root], in screen order. */
    fun texts(root: View): List<String> {
        val out = ArrayList<String>()
        fun walk(v: View) {
            if (!v.isShown) return
            if (v is TextView && v.text.isNotBlank()) out += v.text.toString()
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(root)
        return out
    }

    fun clickText(root: View, text: String) {
        find(root) { it is TextView && it.text.toString() == text && it.isShown }!!.let { v ->
            var target: View? = v
            while (target != null && !target.isClickable) target = target.parent as? View
            (target ?: v).performClick()
        }
        idle()
    }

    /** Taps the Home dial's bubble [label], answers its create-document picker with [target] and returns the editor opened. */
    fun <T : Activity> create(main: MainActivity, label: String, target: File, type: Class<T>): T {
        main.findViewById<View>(R.id.fab).performClick()
        idle()
        clickText(main.findViewById(R.id.dialOverlay), label)
        pick(main, Uri.fromFile(target))
        waitFor { shadowOf(main).peekNextStartedActivity()?.component?.className == type.name }
        return loaded(next(main, type))
    }

    /** Opens [file] from another app, taps the preview's Edit item and returns the preview and the loaded editor. */
    fun <T : Activity> edit(file: File, mime: String, type: Class<T>): Pair<PreviewActivity, T> {
        val main = start(viewIntent(file, mime), consent = if (Prefs.consentShown(app)) null else true)
        val preview = next(main, PreviewActivity::class.java)
        waitFor { preview.findViewById<View>(R.id.progress).visibility != View.VISIBLE }
        moreMenu(preview, preview.getString(R.string.edit))
        return preview to loaded(next(preview, type))
    }

    /** Waits for [editor] to load its document, then lets its delayed start-up scripts run. */
    private fun <T : Activity> loaded(editor: T): T {
        waitFor { editor.findViewById<View>(R.id.progress).visibility != View.VISIBLE }
        idle(500)
        return editor
    }

    /** Hands [editor]'s result back to [caller], which started it for a result, as the system does. */
    fun returnResult(caller: Activity, editor: Activity) {
        val request = shadowOf(caller).nextStartedActivityForResult
        shadowOf(caller).receiveResult(request.intent, shadowOf(editor).resultCode, shadowOf(editor).resultIntent)
        idle()
    }

    /** Answers the script [activity]'s page ran last with [value]: a string result arrives JSON-quoted. */
    fun answer(activity: Activity, value: String, quote: Boolean = true) {
        shadowOf(activity.findViewById<WebView>(R.id.webView)).lastEvaluatedJavascriptCallback
            .onReceiveValue(if (quote) JSONObject.quote(value) else value)
        idle()
    }

    /** Taps the toolbar action [id] (the editors' save button). */
    fun tapMenu(activity: Activity, id: Int) {
        activity.findViewById<MaterialToolbar>(R.id.toolbar).menu.performIdentifierAction(id, 0)
        idle()
    }

    /** Taps item [position] of the list dialog on screen. */
    fun pickItem(position: Int) {
        dialog().listView.performItemClick(null, position, 0)
        idle()
    }
}
