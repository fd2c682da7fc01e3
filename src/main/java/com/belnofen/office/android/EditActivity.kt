/*
 * Hosts an in-place .docx editor in a WebView. A background task copies the chosen document into
 * the cache, builds a DocxTextModel and HTML from DocxParser, and loads that HTML, after which the
 * page is made editable. Toolbar and format-bar buttons drive the page through evaluateJavascript,
 * and EditorBridge sends formatting state and the dirty flag back. Saving first asks the page for
 * collectEdits() and turns the JSON into a Collected set of edits, insertions and deletions.
 * DocxEditor.save then writes either over the original URI through a scratch file, or to a
 * user-chosen document through the save-as launcher, with pending holding the changes until that
 * launcher returns.
 */
package com.belnofen.office.android

import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.res.ColorStateList
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.activity.addCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import com.belnofen.office.android.core.FileUtils
import com.belnofen.office.android.core.docx.DocxEditor
import com.belnofen.office.android.core.docx.DocxTextModel
import com.belnofen.office.android.core.docx.RunFormat
import com.belnofen.office.android.core.ooxml.DocxParser
import com.belnofen.office.android.ui.CaretMenu
import com.belnofen.office.android.ui.DialogViews
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import java.io.File
import java.io.FileOutputStream
import java.util.Locale
import java.util.concurrent.Executors

/**
 * 行内编辑器：在 WebView 中编辑 .docx 段落（加粗/倾斜/下划线/字号/颜色/背景色/对齐），
 * 保存时写回原文件或另存为副本。
 */
class EditActivity : AppCompatActivity() {

    private lateinit var toolbar: MaterialToolbar
    private lateinit var webView: WebView
    private lateinit var progress: View
    private lateinit var buttonBold: MaterialButton
    private lateinit var buttonItalic: MaterialButton
    private lateinit var buttonUnderline: MaterialButton
    private lateinit var buttonAlignLeft: MaterialButton
    private lateinit var buttonAlignCenter: MaterialButton
    private lateinit var buttonAlignRight: MaterialButton
    /**
     * Lazy, so the popup is built on first use, once the activity is fully created.
     */
    private val caretMenu: CaretMenu by lazy { CaretMenu(this) }
    /**
     * Load and save tasks run one at a time in the order they are submitted, so a save never runs
     * alongside the load or another save.
     */
    private val executor = Executors.newSingleThreadExecutor()
    /**
     * Background results are posted through this handler so that views are only touched on the
     * main thread.
     */
    private val main = Handler(Looper.getMainLooper())

    /**
     * Set in onCreate from the intent extra; saveToOriginal writes back to this URI.
     */
    private var sourceUri: Uri? = null
    /**
     * The cached copy of the document, set only after a successful load; both save paths return
     * early while it is null.
     */
    private var sourceFile: File? = null
    /**
     * Also set only after a successful load; collectEdits does nothing while it is null, so saving
     * before the load finishes is a no-op.
     */
    private var model: DocxTextModel? = null
    private var displayName: String = "document.docx"
    // 等待「另存为」回调写入的变更。
    private var pending: Collected? = null
    /**
     * Volatile because onDirty writes it from the JavaScript bridge thread while confirmExit reads
     * it on the main thread.
     */
    @Volatile
    private var dirty = false  // 由 JS 回调置位；为 true 时退出需确认

    /**
     * Registered when the activity is constructed, as activity result registration requires. A
     * null uri means the picker was cancelled, and nothing is written.
     */
    private val saveAsLauncher = registerForActivityResult(
        ActivityResultContracts.CreateDocument(DOCX_MIME)
    ) { uri ->
        if (uri == null) return@registerForActivityResult
        // Any missing piece of state ends the callback silently; pending is set by confirmSaveAs
        // just before launch.
        val doc = model ?: return@registerForActivityResult
        val src = sourceFile ?: return@registerForActivityResult
        val col = pending ?: return@registerForActivityResult
        progress.visibility = View.VISIBLE
        executor.execute {
            val warnings = ArrayList<String>()
            // Failures from opening the stream or from DocxEditor.save are caught here and
            // reported on the main thread instead of crashing the worker.
            val result = runCatching {
                // openOutputStream can return null, which falls through to the error() call below;
                // return@use makes the save statistics the value of the whole block.
                contentResolver.openOutputStream(uri)?.use { out ->
                    return@use DocxEditor.save(
                        src, doc, col.edits, col.insertions, col.deletions, out, warnings
                    )
                } ?: error("无法写入目标文件")
            }
            // The result may arrive after the user has left, so the guard drops it rather than
            // touching destroyed views.
            main.post {
                if (isFinishing || isDestroyed) return@post
                progress.visibility = View.GONE
                // Only a successful write clears dirty; the message lists the change summary plus
                // any warnings carried in the returned statistics.
                result.onSuccess { stats ->
                    dirty = false
                    val detail = buildString {
                        append("已生成副本：").append(col.summary())
                        if (stats.warnings.isNotEmpty()) {
                            append("\n\n").append(stats.warnings.joinToString("\n"))
                        }
                    }
                    DialogViews.builder(this)
                        .setTitle(R.string.saved_copy)
                        .setMessage(detail)
                        .setPositiveButton(R.string.open) { _, _ ->
                            startActivity(
                                Intent(this, PreviewActivity::class.java).apply {
                                    // The preview is opened on the newly written copy, not on the
                                    // original document.
                                    putExtra(EXTRA_URI, uri.toString())
                                    putExtra(
                                        EXTRA_NAME,
                                        FileUtils.displayName(this@EditActivity, uri)
                                    )
                                }
                            )
                        }
                        .setNegativeButton(R.string.close, null)
                        .show()
                }.onFailure {
                    // Failure leaves dirty set, so leaving afterwards still asks before
                    // discarding.
                    Toast.makeText(
                        this,
                        getString(R.string.save_failed, it.message ?: ""),
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
        }
    }

    /**
     * Wires the UI, configures the WebView, then starts loading the document named by the intent;
     * a missing URI ends the activity.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // WebView remote debugging is switched on only when the app is built as debuggable.
        if (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0) {
            WebView.setWebContentsDebuggingEnabled(true)
        }
        setContentView(R.layout.activity_edit)

        toolbar = findViewById(R.id.toolbar)
        webView = findViewById(R.id.webView)
        progress = findViewById(R.id.progress)
        buttonBold = findViewById(R.id.btnBold)
        buttonItalic = findViewById(R.id.btnItalic)
        buttonUnderline = findViewById(R.id.btnUnderline)
        buttonAlignLeft = findViewById(R.id.btnAlignLeft)
        buttonAlignCenter = findViewById(R.id.btnAlignCenter)
        buttonAlignRight = findViewById(R.id.btnAlignRight)

        // The navigation icon and the back gesture both go through confirmExit, so unsaved edits
        // are guarded either way.
        toolbar.setNavigationOnClickListener { confirmExit() }

        // menu_edit.xml 的项目改由「更多」弹出菜单显示，工具栏只保留保存按钮。
        val editItems = CaretMenu.itemsFrom(this, R.menu.menu_edit)
        // Clearing first leaves the toolbar with just the save action and the more button,
        // whatever the layout inflated.
        toolbar.menu.clear()
        val saveMenuItem = toolbar.menu.add(0, R.id.action_save, 0, R.string.save)
        saveMenuItem.setIcon(R.drawable.ic_check)
        saveMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        // The more button opens CaretMenu with the menu_edit items, and each selection is routed
        // to handleEditMenu.
        CaretMenu.addMoreAction(toolbar, MENU_MORE) { anchor ->
            caretMenu.show(anchor, editItems) { id -> handleEditMenu(id) }
        }
        // Only the save action is handled here; other ids return false so the default handling
        // still applies.
        toolbar.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                R.id.action_save -> { confirmSaveToOriginal(); true }
                else -> false
            }
        }

        bindFormatBar()

        // Tied to this activity's lifecycle, so the callback goes away with it.
        onBackPressedDispatcher.addCallback(this) {
            confirmExit()
        }

        // JavaScript is needed both for evaluateJavascript calls and for the bridge; wide viewport
        // with overview mode fits the rendered page to the screen.
        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            allowFileAccess = false
            useWideViewPort = true
            loadWithOverviewMode = true
            builtInZoomControls = true
            displayZoomControls = false
        }
        webView.setBackgroundColor(0xFFF2F6F5.toInt())
        // The name must match the global object the page script uses to call onState and onDirty.
        webView.addJavascriptInterface(EditorBridge(), "EditorBridge")
        webView.webViewClient = object : WebViewClient() {
            // Makes the loaded page editable and records its baseline for collectEdits().
            override fun onPageFinished(view: WebView?, url: String?) {
                view?.evaluateJavascript("enableEditing(true)", null)
            }
        }

        // Without a URI there is nothing to edit, so the activity finishes and returns before load
        // is reached.
        val uri = intent.getStringExtra(EXTRA_URI)?.let(Uri::parse)
        val name = intent.getStringExtra(EXTRA_NAME) ?: "document.docx"
        if (uri == null) {
            Toast.makeText(this, "缺少文件地址", Toast.LENGTH_SHORT).show()
            finish()
            return
        }
        sourceUri = uri
        displayName = name
        toolbar.title = name
        // Placeholder subtitle until load replaces it with the paragraph count.
        toolbar.subtitle = "正在加载…"
        load(uri, name)
    }

    /**
     * Maps the more-menu ids to the same page functions the format bar uses; unknown ids are
     * ignored.
     */
    private fun handleEditMenu(id: Int) {
        when (id) {
            R.id.action_undo -> webView.evaluateJavascript("undoEdit()", null)
            R.id.action_redo -> webView.evaluateJavascript("redoEdit()", null)
            R.id.action_insert -> webView.evaluateJavascript("editorInsertParagraph()", null)
            R.id.action_delete -> deleteParagraph()
            R.id.action_clear -> webView.evaluateJavascript("editorClearFormat()", null)
            R.id.action_save_as -> confirmSaveAs()
        }
    }

    /**
     * Every format button starts in the unhighlighted state, then each one is wired to its page
     * function; applyFormatState later lights the toggle and alignment buttons.
     */
    private fun bindFormatBar() {
        for (id in listOf(
            R.id.btnUndo, R.id.btnRedo,
            R.id.btnBold, R.id.btnItalic, R.id.btnUnderline,
            R.id.btnFontSmall, R.id.btnFontLarge,
            R.id.btnColor, R.id.btnHighlight,
            R.id.btnClear,
            R.id.btnAlignLeft, R.id.btnAlignCenter, R.id.btnAlignRight,
            R.id.btnInsert, R.id.btnDelete
        )) {
            findViewById<MaterialButton>(id).let { b -> highlight(b, false) }
        }
        findViewById<MaterialButton>(R.id.btnUndo).setOnClickListener {
            webView.evaluateJavascript("undoEdit()", null)
        }
        findViewById<MaterialButton>(R.id.btnRedo).setOnClickListener {
            webView.evaluateJavascript("redoEdit()", null)
        }

        buttonBold.setOnClickListener { webView.evaluateJavascript("editorBold()", null) }
        buttonItalic.setOnClickListener { webView.evaluateJavascript("editorItalic()", null) }
        buttonUnderline.setOnClickListener { webView.evaluateJavascript("editorUnderline()", null) }

        // The argument is a step direction for the page script: -1 shrinks the selection's font
        // size and 1 grows it.
        findViewById<MaterialButton>(R.id.btnFontSmall).setOnClickListener {
            webView.evaluateJavascript("editorFontSize(-1)", null)
        }
        findViewById<MaterialButton>(R.id.btnFontLarge).setOnClickListener {
            webView.evaluateJavascript("editorFontSize(1)", null)
        }

        findViewById<MaterialButton>(R.id.btnColor).setOnClickListener { showColorPicker() }
        findViewById<MaterialButton>(R.id.btnHighlight).setOnClickListener { showHighlightPicker() }
        findViewById<MaterialButton>(R.id.btnClear).setOnClickListener {
            webView.evaluateJavascript("editorClearFormat()", null)
        }

        // Alignment names are passed as string literals that editorAlign receives directly.
        buttonAlignLeft.setOnClickListener {
            webView.evaluateJavascript("editorAlign('left')", null)
        }
        buttonAlignCenter.setOnClickListener {
            webView.evaluateJavascript("editorAlign('center')", null)
        }
        buttonAlignRight.setOnClickListener {
            webView.evaluateJavascript("editorAlign('right')", null)
        }

        findViewById<MaterialButton>(R.id.btnInsert).setOnClickListener {
            webView.evaluateJavascript("editorInsertParagraph()", null)
        }
        findViewById<MaterialButton>(R.id.btnDelete).setOnClickListener {
            deleteParagraph()
        }
    }

    /**
     * Keys and values are taken from the same ordered map, so the tapped index maps a label to its
     * value; picking the second entry sends editorColor('#D32F2F').
     */
    private fun showColorPicker() {
        val labels = TEXT_COLORS.keys.toTypedArray()
        val values = TEXT_COLORS.values.toTypedArray()
        DialogViews.builder(this)
            .setTitle(R.string.text_color)
            .setItems(labels) { _, which ->
                webView.evaluateJavascript("editorColor('${values[which]}')", null)
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    /**
     * Works like showColorPicker, using the HIGHLIGHTS map and editorHighlight.
     */
    private fun showHighlightPicker() {
        val labels = HIGHLIGHTS.keys.toTypedArray()
        val values = HIGHLIGHTS.values.toTypedArray()
        DialogViews.builder(this)
            .setTitle(R.string.text_highlight)
            .setItems(labels) { _, which ->
                webView.evaluateJavascript("editorHighlight('${values[which]}')", null)
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    /**
     * The page returns its result as JSON text, so a refusal arrives as the literal string false
     * and shows a toast; any other result passes silently.
     */
    private fun deleteParagraph() {
        webView.evaluateJavascript("editorDeleteParagraph()") { result ->
            if (result == "false") {
                Toast.makeText(this, R.string.delete_paragraph_denied, Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Copying, model loading and HTML parsing all run on the executor, and any exception among
     * them ends in a toast and finish() on the main thread.
     */
    private fun load(uri: Uri, name: String) {
        executor.execute {
            val result = runCatching {
                val file = FileUtils.copyToCache(this, uri, name)
                val doc = DocxTextModel.load(file)
                val rendered = DocxParser(file).parse()
                Triple(file, doc, rendered)
            }
            main.post {
                // The editor may have been left while the document loaded.
                if (isFinishing || isDestroyed) return@post
                progress.visibility = View.GONE
                // The Triple built on the worker is destructured here, so the file, the model and
                // the HTML arrive together or not at all.
                result.onSuccess { (file, doc, rendered) ->
                    sourceFile = file
                    model = doc
                    // The subtitle shows the paragraph count, for example 12 paragraphs for a
                    // model with 12 entries.
                    toolbar.subtitle = "轻点段落即可编辑 · 共 ${doc.paragraphs.size} 段"
                    // HTML is loaded as data with a null base URL, so relative resources are not
                    // resolved against the cached file.
                    webView.loadDataWithBaseURL(null, rendered.html, "text/html", "utf-8", null)
                    // 空白文档：自动聚焦首段并弹出键盘。
                    if (doc.paragraphs.size == 1 && doc.paragraphs[0].text.isBlank()) {
                        // The focus script needs .page-body in the DOM, so it runs 400 ms after
                        // loading starts rather than immediately.
                        webView.postDelayed({ focusFirstParagraph() }, 400)
                    }
                }.onFailure {
                    Toast.makeText(this, "无法编辑：${it.message}", Toast.LENGTH_LONG).show()
                    finish()
                }
            }
        }
    }

    /** 聚焦首段并显示软键盘（仅空白文档使用）。 */
    private fun focusFirstParagraph() {
        // Checked because the delayed call can fire after the user has already left.
        if (isFinishing || isDestroyed) return
        // The WebView must hold focus for showSoftInput below to attach the keyboard to it.
        webView.requestFocus()
        // The script adds placeholder CSS and makes the body editable if it is not already. It
        // then picks the first [data-p] paragraph, or the body if none exists. A paragraph holding
        // only &nbsp; is emptied so the placeholder shows, and the caret is collapsed to its
        // start.
        webView.evaluateJavascript(
            "(function(){" +
            "var style=document.createElement('style');" +
            "style.textContent='[data-ph]:empty::before{content:attr(data-ph);color:#9AA7BB;}';" +
            "document.head.appendChild(style);" +
            "var body=document.querySelector('.page-body');if(!body)return;" +
            "if(body.getAttribute('contenteditable')!=='true'){body.setAttribute('contenteditable','true');body.spellcheck=false;}" +
            "var p=body.querySelector('[data-p]')||body;" +
            "if(p.getAttribute('data-p')!==null&&p.innerHTML.replace(/&nbsp;/g,'').trim()===''){p.innerHTML='';p.setAttribute('data-ph','点击此处开始输入');}" +
            "p.focus();var r=document.createRange();r.selectNodeContents(p);r.collapse(true);" +
            "var s=window.getSelection();s.removeAllRanges();s.addRange(r);" +
            "})();",
            null
        )
        // SHOW_IMPLICIT asks for the keyboard without forcing it to stay open.
        val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        imm.showSoftInput(webView, InputMethodManager.SHOW_IMPLICIT)
    }

    /**
     * Parses the state JSON from onState, and malformed JSON is ignored. The active flag gates
     * every button, and an empty align counts as left. For example {"active":1,"b":1,"align":""}
     * lights Bold and Align left only, while active 0 turns all six off.
     */
    private fun applyFormatState(json: String) {
        if (isFinishing || isDestroyed) return
        val state = runCatching { JSONObject(json) }.getOrNull() ?: return
        val active = state.optInt("active", 0) == 1
        highlight(buttonBold, active && state.optInt("b", 0) == 1)
        highlight(buttonItalic, active && state.optInt("i", 0) == 1)
        highlight(buttonUnderline, active && state.optInt("u", 0) == 1)
        val align = state.optString("align", "")
        highlight(buttonAlignLeft, active && (align.isEmpty() || align == "left"))
        highlight(buttonAlignCenter, active && align == "center")
        highlight(buttonAlignRight, active && align == "right")
    }

    /**
     * On means primary text colour on a tinted fill; off restores text_primary on a transparent
     * background.
     */
    private fun highlight(button: MaterialButton, on: Boolean) {
        val primary = ContextCompat.getColor(this, R.color.primary)
        val text = ContextCompat.getColor(this, R.color.text_primary)
        button.setTextColor(if (on) primary else text)
        button.backgroundTintList =
            ColorStateList.valueOf(if (on) 0xFFDDEBE8.toInt() else Color.TRANSPARENT)
    }

    /**
     * Collects first and asks only when something changed; confirming passes the same Collected to
     * saveToOriginal, so nothing is gathered again.
     */
    private fun confirmSaveToOriginal() {
        collectEdits { col ->
            if (col.isEmpty()) {
                Toast.makeText(this, R.string.no_changes, Toast.LENGTH_SHORT).show()
                return@collectEdits
            }
            DialogViews.builder(this)
                .setTitle(R.string.overwrite_title)
                .setMessage(getString(R.string.overwrite_message_detailed, col.summary()))
                .setPositiveButton(R.string.save) { _, _ -> saveToOriginal(col) }
                .setNegativeButton(android.R.string.cancel, null)
                .show()
        }
    }

    /**
     * Writes into a timestamped scratch file in cacheDir and then copies it over the original URI;
     * the finally block deletes the scratch file whether or not either step failed.
     */
    private fun saveToOriginal(col: Collected) {
        val doc = model ?: return
        val src = sourceFile ?: return
        val origin = sourceUri ?: return
        progress.visibility = View.VISIBLE
        executor.execute {
            val warnings = ArrayList<String>()
            val result = runCatching {
                // The millisecond timestamp gives each save attempt its own scratch name.
                val scratch = File(cacheDir, "edited-${System.currentTimeMillis()}.docx")
                try {
                    FileOutputStream(scratch).use { out ->
                        DocxEditor.save(
                            src, doc, col.edits, col.insertions, col.deletions, out, warnings
                        )
                    }
                    // Runs only after the output stream is closed by use, so the copy sees the
                    // complete file.
                    FileUtils.writeFile(this, origin, scratch)
                } finally {
                    scratch.delete()
                }
            }
            main.post {
                if (isFinishing || isDestroyed) return@post
                progress.visibility = View.GONE
                result.onSuccess {
                    dirty = false
                    // RESULT_OK tells the caller the original document was rewritten.
                    setResult(RESULT_OK)
                    // 成功后给出明确提示，有告警时一并显示。
                    if (warnings.isEmpty()) {
                        Toast.makeText(this, R.string.saved_original, Toast.LENGTH_SHORT).show()
                        finish()
                    } else {
                        // With warnings, the activity stays open until the dialog is dismissed, so
                        // the warnings can be read.
                        DialogViews.builder(this)
                            .setTitle(R.string.saved_original)
                            .setMessage(warnings.joinToString("\n"))
                            .setPositiveButton(R.string.close) { _, _ -> finish() }
                            .show()
                    }
                }.onFailure { error ->
                    DialogViews.builder(this)
                        .setTitle(R.string.write_failed)
                        .setMessage(error.message ?: getString(R.string.write_failed_message))
                        .setPositiveButton(R.string.save_as) { _, _ -> confirmSaveAs(col) }
                        .setNegativeButton(android.R.string.cancel, null)
                        .show()
                }
            }
        }
    }

    /**
     * Gathers the changes first; an empty collection stops with a toast before any file picker
     * opens.
     */
    private fun confirmSaveAs() {
        collectEdits { col ->
            if (col.isEmpty()) {
                Toast.makeText(this, R.string.no_changes, Toast.LENGTH_SHORT).show()
                return@collectEdits
            }
            confirmSaveAs(col)
        }
    }

    /**
     * pending must be set before launch because the launcher callback reads it. The suggested name
     * drops the last extension: "report.docx" becomes "report-edited.docx", "notes" stays
     * "notes-edited.docx", and ".docx" falls back to "document-edited.docx".
     */
    private fun confirmSaveAs(col: Collected) {
        pending = col
        val base = displayName.substringBeforeLast('.').ifBlank { "document" }
        saveAsLauncher.launch("$base-edited.docx")
    }

    /**
     * Asks the page for its changes and hands the parsed Collected to onReady on the main thread;
     * an unreadable result or a parse error shows a toast, and onReady is not called.
     */
    private fun collectEdits(onReady: (Collected) -> Unit) {
        val doc = model ?: return
        webView.evaluateJavascript("collectEdits()") { raw ->
            val payload = decodeJsResult(raw)
            if (payload == null) {
                Toast.makeText(this, "未能读取编辑内容", Toast.LENGTH_SHORT).show()
                return@evaluateJavascript
            }
            // A failure anywhere in JSON parsing or in the model lookups is caught and shown as a
            // toast instead of escaping the callback.
            val parsed = runCatching { parseCollected(doc, JSONObject(payload)) }
            parsed.onSuccess(onReady)
                .exceptionOrNull()?.let {
                    Toast.makeText(this, "解析编辑内容失败：${it.message}", Toast.LENGTH_SHORT).show()
                }
        }
    }

    /** 把 JS 回传的 {deleted:[], paragraphs:{idx:{runs,align}}, newBlocks:[{before,runs,align}]} 转为 Collected。 */
    private fun parseCollected(doc: DocxTextModel, payload: JSONObject): Collected {
        // The set drops duplicate indexes and keeps their order; entries that are not integers
        // read as -1 and are skipped.
        val deleted = LinkedHashSet<Int>().apply {
            payload.optJSONArray("deleted")?.let { arr ->
                for (i in 0 until arr.length()) {
                    val idx = arr.optInt(i, -1)
                    if (idx >= 0) add(idx)
                }
            }
        }
        // Keys must parse as integers and name a paragraph present in the model. Entries that
        // DocxEditor.isUnchanged reports identical to the model are dropped, so a paragraph that
        // was only clicked is not rewritten.
        val edits = ArrayList<DocxEditor.ParagraphEdit>()
        payload.optJSONObject("paragraphs")?.let { map ->
            val keys = map.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                val idx = key.toIntOrNull() ?: continue
                if (idx in deleted) continue   // 已删段落忽略后续样式变更
                val paragraph = doc.paragraphs.firstOrNull { it.index == idx } ?: continue
                val node = map.optJSONObject(key) ?: continue
                val runs = parseRuns(node.optJSONArray("runs"))
                // A blank align becomes null, and the edit carries no alignment.
                val align = node.optString("align", "").takeIf { it.isNotBlank() }
                if (!DocxEditor.isUnchanged(paragraph, runs, align)) {
                    edits.add(DocxEditor.ParagraphEdit(idx, runs, align))
                }
            }
        }
        // A missing before reads as -1 and is passed to DocxEditor as is.
        val insertions = ArrayList<DocxEditor.Insertion>()
        payload.optJSONArray("newBlocks")?.let { arr ->
            for (i in 0 until arr.length()) {
                val node = arr.optJSONObject(i) ?: continue
                val runs = parseRuns(node.optJSONArray("runs"))
                // Blocks whose runs hold only whitespace are skipped; a block whose only run is a
                // single space adds no insertion.
                if (runs.none { it.text.isNotBlank() }) continue
                val before = node.optInt("before", -1)
                val align = node.optString("align", "").takeIf { it.isNotBlank() }
                insertions.add(DocxEditor.Insertion(before, runs, align))
            }
        }
        return Collected(edits, insertions, deleted)
    }

    /**
     * Turns the page's run objects into RunSpans; a null array gives an empty list, and entries
     * that are not objects are skipped.
     */
    private fun parseRuns(arr: JSONArray?): List<DocxEditor.RunSpan> {
        arr ?: return emptyList()
        val out = ArrayList<DocxEditor.RunSpan>()
        for (i in 0 until arr.length()) {
            val node = arr.optJSONObject(i) ?: continue
            // Non-breaking spaces become plain spaces before the empty check, so a run holding
            // only a non-breaking space survives as a single space.
            val text = node.optString("t", "").replace('\u00a0', ' ')
            if (text.isEmpty()) continue
            val fmt = RunFormat(
                bold = node.optInt("b", 0) == 1,
                italic = node.optInt("i", 0) == 1,
                underline = node.optInt("u", 0) == 1,
                sizeHalfPoints = if (node.has("sz")) node.optInt("sz").takeIf { it > 0 } else null,
                color = node.optString("c", "").takeIf { it.length == 6 }?.uppercase(Locale.ROOT),
                highlight = node.optString("h", "").takeIf { it.isNotEmpty() }
            )
            out.add(DocxEditor.RunSpan(text, fmt))
        }
        return out
    }

    /** evaluateJavascript 回传时把字符串还原；返回 null 或 "null" 视为取值失败。 */
    private fun decodeJsResult(raw: String?): String? {
        if (raw.isNullOrBlank() || raw == "null") return null
        return runCatching {
            when (val token = JSONTokener(raw).nextValue()) {
                is String -> token
                is JSONObject -> token.toString()
                else -> null
            }
        }.getOrNull()
    }

    /**
     * With no unsaved edits the activity finishes at once; otherwise the user chooses between
     * discarding and continuing.
     */
    private fun confirmExit() {
        if (!dirty) {
            finish()
            return
        }
        DialogViews.builder(this)
            .setTitle(R.string.discard_title)
            .setMessage(R.string.discard_message)
            .setPositiveButton(R.string.discard) { _, _ -> finish() }
            .setNegativeButton(R.string.keep_editing, null)
            .show()
    }

    /**
     * The WebView is stopped and destroyed before the executor is shut down.
     */
    override fun onDestroy() {
        webView.stopLoading()
        webView.destroy()
        // shutdownNow interrupts a running task. The main-thread callbacks of the load and save
        // paths check isDestroyed before touching views.
        executor.shutdownNow()
        super.onDestroy()
    }

    /** 本次所有暂存变更：修改 / 新增 / 删除段落集合。 */
    private data class Collected(
        val edits: List<DocxEditor.ParagraphEdit>,
        val insertions: List<DocxEditor.Insertion>,
        val deletions: Set<Int>
    ) {
        /**
         * Empty only when all three collections are empty; a deletion alone is enough to save.
         */
        fun isEmpty(): Boolean = edits.isEmpty() && insertions.isEmpty() && deletions.isEmpty()

        /**
         * The update count always appears, even at zero, and the other counts only when non-zero:
         * 2 edits and 1 deletion give "更新 2 段 · 删除 1 段".
         */
        fun summary(): String = buildString {
            append("更新 ").append(edits.size).append(" 段")
            if (insertions.isNotEmpty()) append(" · 新增 ").append(insertions.size).append(" 段")
            if (deletions.isNotEmpty()) append(" · 删除 ").append(deletions.size).append(" 段")
        }
    }

    /** JS → Android 回调：格式状态 / dirty。 */
    private inner class EditorBridge {
        /**
         * Bridge methods are not called on the main thread, so the state is posted to it before
         * any button changes.
         */
        @JavascriptInterface
        fun onState(json: String) {
            main.post { applyFormatState(json) }
        }

        /**
         * The page can only set the flag; it is cleared by a successful save.
         */
        @JavascriptInterface
        fun onDirty() {
            dirty = true
        }
    }

    /**
     * The extra keys are read in onCreate and also used when this activity opens PreviewActivity
     * on a saved copy.
     */
    companion object {
        const val EXTRA_URI = "extra_uri"
        const val EXTRA_NAME = "extra_name"
        /**
         * Item id given to the more action added to the toolbar.
         */
        private const val MENU_MORE = 3001
        /**
         * The MIME type passed to CreateDocument, so the picker creates a .docx document.
         */
        private const val DOCX_MIME =
            "application/vnd.openxmlformats-officedocument.wordprocessingml.document"

        /**
         * linkedMapOf keeps insertion order, which sets the dialog order and the index lookup in
         * showColorPicker.
         */
        private val TEXT_COLORS = linkedMapOf(
            "黑色" to "#111111",
            "红色" to "#D32F2F",
            "蓝色" to "#0B57D0",
            "绿色" to "#2E7D32",
            "橙色" to "#EF6C00",
            "紫色" to "#6A1B9A",
            "灰色" to "#5F6B7A"
        )

        /**
         * Same ordered layout as TEXT_COLORS, read by showHighlightPicker.
         */
        private val HIGHLIGHTS = linkedMapOf(
            "黄色" to "#FFF59D",
            "绿色" to "#C8E6C9",
            "青色" to "#B2EBF2",
            "粉色" to "#F8BBD0",
            "红色" to "#FFCDD2",
            "蓝色" to "#BBDEFB"
        )
    }
}
