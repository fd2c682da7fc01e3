/*
 * Hosts a simple editor for spreadsheets, slide decks and text files. The document is copied to
 * cache and parsed into HTML on a single worker thread, then shown in a WebView whose page script
 * tracks edits and reports taps through the PreviewBridge object. Saving asks the page for its
 * edits as JSON via collect and turns them into per-sheet cell edits or per-slide shape edits.
 * XlsxEditor, PptxEditor or TextEditor then writes a new file that replaces the original or goes
 * to a user-chosen location. Row and column changes on sheets rewrite a separate working copy,
 * which later saves start from, and then reload the page. All file work runs on the one executor,
 * so queued jobs happen in order, and results come back through a main-thread handler that drops
 * them once the screen is destroyed.
 */
package com.belnofen.office.android

import android.app.Activity
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import com.belnofen.office.android.core.DocumentType
import com.belnofen.office.android.core.FileUtils
import com.belnofen.office.android.core.edit.PptxEditor
import com.belnofen.office.android.core.edit.XlsxEditor
import com.belnofen.office.android.core.ooxml.PptxParser
import com.belnofen.office.android.core.ooxml.TextDocumentParser
import com.belnofen.office.android.core.ooxml.XlsxParser
import com.belnofen.office.android.ui.CaretMenu
import com.belnofen.office.android.ui.DialogViews
import java.io.File
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

class SimpleEditActivity : AppCompatActivity() {
    /**
     * Edit mode chosen from the file extension in onCreate; jsonKind is passed to the page's
     * enableSimpleEditing call, and hint becomes the toolbar subtitle once the document loads.
     */
    private enum class Kind(val jsonKind: String, val hint: String) {
        SHEET("sheet", "点击单元格编辑 · 支持数字与文本"),
        SLIDES("slides", "点击文本框编辑文字"),
        TEXT("text", "直接编辑文本内容"),
    }

    private lateinit var toolbar: MaterialToolbar
    private lateinit var webView: WebView
    private lateinit var progress: View
    private lateinit var errorText: TextView
    private lateinit var cellBar: View
    private lateinit var cellBarDivider: View
    private lateinit var cellRef: TextView
    private lateinit var cellValue: EditText
    private lateinit var slideBar: View
    private lateinit var slideLabel: TextView

    /**
     * One thread runs loading, saving, structural rewrites and reparsing, so a job queued later
     * never starts before an earlier one finishes; applyStruct and writeTo rely on that order to
     * see the latest working copy.
     */
    private val executor = Executors.newSingleThreadExecutor()
    private val main = object : Handler(Looper.getMainLooper()) {
        // What the worker posts after the screen is destroyed is dropped.
        override fun dispatchMessage(msg: Message) { if (!isDestroyed) super.dispatchMessage(msg) }
    }

    private var kind = Kind.TEXT
    private var sourceUri: Uri? = null
    private var sourceFile: File? = null
    // Swapped on the worker after a structural rewrite and read on the main thread too.
    @Volatile private var workingFile: File? = null
    private var displayName = "document"
    /**
     * Text decoded from the file at load time in TEXT mode; changeCount treats the document as
     * unchanged while the page's text still equals it.
     */
    private var textBaseline = ""

    /**
     * Set by the page bridge, whose methods run off the main thread, and read on the main thread
     * by confirmExit; cleared after a successful save.
     */
    @Volatile
    private var dirty = false

    /**
     * Edits handed from confirmSaveAs to the save-as result callback, because the launcher only
     * carries the suggested file name; the callback does nothing while this is null.
     */
    private var pendingPayload: JSONObject? = null
    /**
     * Number of row or column operations applied so far; added to the sheet change count so a
     * structure-only edit still counts, e.g. two inserts and no cell edits give a count of 2.
     */
    private var structuralChanges = 0

    /**
     * Registered as a property so it exists before the activity starts, as the result API
     * requires. On return it writes the pending edits to the chosen document on the worker; a
     * cancelled picker gives a null target and nothing happens.
     */
    private val saveAsLauncher = registerForActivityResult(ActivityResultContracts.CreateDocument("*/*")) { target ->
        val payload = pendingPayload ?: return@registerForActivityResult
        if (target == null) return@registerForActivityResult
        progress.visibility = View.VISIBLE
        executor.execute {
            val warnings = mutableListOf<String>()
            runCatching {
                // openOutputStream may return null, in which case error() throws and the failure
                // branch shows the message in a toast.
                contentResolver.openOutputStream(target)?.use { stream ->
                    writeTo(stream, payload, warnings)
                } ?: error("无法写入目标文件")
            }.onSuccess {
                main.post {
                    progress.visibility = View.GONE
                    // The edits now exist in the written copy, so leaving no longer asks whether
                    // to discard them.
                    dirty = false
                    DialogViews.builder(this)
                        .setTitle(R.string.saved_copy)
                        .setMessage(summary(payload) + if (warnings.isEmpty()) "" else warnings.joinToString("\n", "\n\n"))
                        .setPositiveButton(R.string.open) { _, _ ->
                            startActivity(
                                Intent(this, PreviewActivity::class.java)
                                    .putExtra(EXTRA_URI, target.toString())
                                    .putExtra(EXTRA_NAME, FileUtils.displayName(this, target))
                            )
                        }
                        .setNegativeButton(R.string.close, null)
                        .show()
                }
            }.onFailure { failure ->
                main.post {
                    progress.visibility = View.GONE
                    Toast.makeText(this, getString(R.string.save_failed, failure.message.orEmpty()), Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Remote inspection of the page is turned on only in debuggable builds.
        if (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0) {
            WebView.setWebContentsDebuggingEnabled(true)
        }
        setContentView(R.layout.activity_simple_edit)

        toolbar = findViewById(R.id.toolbar)
        webView = findViewById(R.id.webView)
        progress = findViewById(R.id.progress)
        errorText = findViewById(R.id.errorText)
        cellBar = findViewById(R.id.cellBar)
        cellBarDivider = findViewById(R.id.cellBarDivider)
        cellRef = findViewById(R.id.cellRef)
        cellValue = findViewById(R.id.cellValue)
        findViewById<MaterialButton>(R.id.cellOk).setOnClickListener { commitCellValue() }
        slideBar = findViewById(R.id.slideBar)
        slideLabel = findViewById(R.id.slideLabel)
        findViewById<MaterialButton>(R.id.slidePrev).setOnClickListener { webView.evaluateJavascript("prevSlide()", null) }
        findViewById<MaterialButton>(R.id.slideNext).setOnClickListener { webView.evaluateJavascript("nextSlide()", null) }
        cellValue.setOnEditorActionListener { _, _, _ ->
            commitCellValue()
            true
        }
        toolbar.setNavigationOnClickListener { confirmExit() }
        // Declared as var and read inside the more-action lambda; Kotlin lambdas capture the
        // variable itself, so the filtering done later in onCreate still decides what the list
        // shows.
        var simpleMenu = CaretMenu.itemsFrom(this, R.menu.menu_simple_edit)
        // The toolbar menu is rebuilt by hand so only save sits in it, with the other actions
        // behind the more button.
        toolbar.menu.clear()
        toolbar.menu.add(0, R.id.action_save, 0, R.string.save).apply {
            setIcon(R.drawable.ic_check)
            setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        }
        CaretMenu.addMoreAction(toolbar, MENU_MORE) { anchor ->
            caretMenu.show(anchor, simpleMenu) { handleSimpleMenu(it) }
        }
        toolbar.setOnMenuItemClickListener { item ->
            if (item.itemId == R.id.action_save) {
                confirmSaveToOriginal()
                true
            } else {
                false
            }
        }
        // Back presses, like the navigation icon, go through confirmExit so unsaved edits prompt
        // before leaving.
        onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() = confirmExit()
            },
        )

        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            // Content arrives as an HTML string with no base URL, so the page needs no file
            // access.
            allowFileAccess = false
            useWideViewPort = true
            loadWithOverviewMode = true
            builtInZoomControls = true
            displayZoomControls = false
        }
        webView.setBackgroundColor(0xFFF2F6F5.toInt())
        // The page script calls this object under the name PreviewBridge; its methods run on a
        // WebView thread, not the main thread.
        webView.addJavascriptInterface(EditorBridge(), "PreviewBridge")
        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                // Every page load, including the reload after a row or column change, switches the
                // page into editing for the current kind. The result arrives as JSON text, so
                // quotes are trimmed in case the count came back as a string. Only an exact 0
                // shows the toast; a non-numeric result becomes -1 and is ignored.
                view?.evaluateJavascript("enableSimpleEditing('${kind.jsonKind}')") { result ->
                    val count = result?.trim('"')?.toIntOrNull() ?: -1
                    if (count == 0) {
                        Toast.makeText(this@SimpleEditActivity, "没有找到可编辑区域", Toast.LENGTH_LONG).show()
                    }
                }
                if (kind == Kind.TEXT) view?.evaluateJavascript("setNight(false)", null)
            }

            @Deprecated("Deprecated in Java")
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean = true
        }

        val uri = intent.getStringExtra(EXTRA_URI)?.let { Uri.parse(it) }
        val name = intent.getStringExtra(EXTRA_NAME) ?: "document"
        // Without a URI there is nothing to open, so the screen closes at once, and the return
        // keeps the rest of setup from running.
        if (uri == null) {
            Toast.makeText(this, "缺少文件地址", Toast.LENGTH_SHORT).show()
            finish()
            return
        }
        // The mode follows the display name's extension, ignoring case: "Budget.XLSX" gives SHEET,
        // and a name without a dot gives an empty extension and so TEXT.
        kind = when (name.substringAfterLast('.', "").lowercase()) {
            "xlsx", "xlsm" -> Kind.SHEET
            "pptx", "pptm" -> Kind.SLIDES
            else -> Kind.TEXT
        }
        // The actions live in the "more" list, not in the toolbar's menu.
        simpleMenu = simpleMenu.filter {
            (it.id != R.id.action_texts || kind == Kind.SLIDES) && (it.id != R.id.action_struct || kind == Kind.SHEET)
        }
        // The cell bar and its divider appear only for sheets, and the slide bar only for slides;
        // text mode shows neither.
        cellBar.visibility = if (kind == Kind.SHEET) View.VISIBLE else View.GONE
        cellBarDivider.visibility = if (kind == Kind.SHEET) View.VISIBLE else View.GONE
        slideBar.visibility = if (kind == Kind.SLIDES) View.VISIBLE else View.GONE
        sourceUri = uri
        displayName = name
        toolbar.title = name
        toolbar.subtitle = "正在加载…"
        load(uri, name)
    }

    /**
     * Copies the document into cache and parses it on the worker, then keeps the copy as
     * sourceFile on the main thread and shows the HTML. For sheets a second, time-stamped copy
     * becomes the working copy, so row and column rewrites never touch sourceFile.
     */
    private fun load(uri: Uri, name: String) {
        executor.execute {
            runCatching {
                val file = FileUtils.copyToCache(this, uri, name)
                val content = when (kind) {
                    Kind.SHEET -> XlsxParser(file).parse()
                    Kind.SLIDES -> PptxParser(file).parse()
                    Kind.TEXT -> {
                        // Records the decoded text before parsing so changeCount can tell whether
                        // the page's text differs from what was loaded.
                        textBaseline = com.belnofen.office.android.core.edit.TextEditor.decode(file.readBytes()).text
                        TextDocumentParser(file).parse()
                    }
                }
                Triple(file, content, DocumentType.detect(file, name))
            }.onSuccess { (file, content, type) ->
                main.post {
                    progress.visibility = View.GONE
                    sourceFile = file
                    if (kind == Kind.SHEET) {
                        val copy = File(cacheDir, "work-${System.currentTimeMillis()}.xlsx")
                        workingFile = copy
                        file.copyTo(copy, overwrite = true)
                    }
                    toolbar.subtitle = kind.hint
                    webView.loadDataWithBaseURL(null, content.html, "text/html", "utf-8", null)
                    if (content.warnings.isNotEmpty()) {
                        Toast.makeText(this, content.warnings.joinToString("；"), Toast.LENGTH_LONG).show()
                    }
                    // An unknown type leaves the page loaded and only adds a visible notice.
                    if (type == DocumentType.UNKNOWN) {
                        errorText.visibility = View.VISIBLE
                        errorText.text = "无法识别文件类型"
                    }
                }
            }.onFailure { failure ->
                main.post {
                    progress.visibility = View.GONE
                    errorText.visibility = View.VISIBLE
                    // Any failure from copying or parsing ends here, with the exception message in
                    // the error text.
                    errorText.text = "无法编辑：${failure.message}"
                }
            }
        }
    }

    /**
     * Asks the page for its current edits and passes them on as a JSONObject only when the result
     * decodes to a string or object and parses. A null result or bad JSON shows a toast and never
     * calls onReady, so callers need no error branch.
     */
    private fun collect(onReady: (JSONObject) -> Unit) {
        webView.evaluateJavascript("collectSimpleEdits()") { raw ->
            val json = decodeJsResult(raw)
            if (json == null) {
                Toast.makeText(this, "未能读取编辑内容", Toast.LENGTH_SHORT).show()
                return@evaluateJavascript
            }
            val payload = runCatching { JSONObject(json) }.getOrNull()
            if (payload == null) {
                Toast.makeText(this, "解析编辑内容失败", Toast.LENGTH_SHORT).show()
                return@evaluateJavascript
            }
            onReady(payload)
        }
    }

    /**
     * Counts the edits in a payload for the current kind. For sheets it counts every entry of each
     * sheet's cells array plus structuralChanges; for slides, every entry of each slide's shapes
     * array; for text, 1 if the text differs from textBaseline, else 0. For example, sheets with 3
     * and 2 cells after one row insert give 6.
     */
    private fun changeCount(payload: JSONObject): Int = when (kind) {
        Kind.SHEET -> {
            val sheets = payload.optJSONArray("sheets") ?: JSONArray()
            var total = 0
            for (i in 0 until sheets.length()) total += sheets.optJSONObject(i)?.optJSONArray("cells")?.length() ?: 0
            total + structuralChanges
        }
        Kind.SLIDES -> {
            val slides = payload.optJSONArray("slides") ?: return 0
            var total = 0
            for (i in 0 until slides.length()) total += slides.optJSONObject(i)?.optJSONArray("shapes")?.length() ?: 0
            total
        }
        Kind.TEXT -> if (payload.optString("text") == textBaseline) 0 else 1
    }

    /**
     * Builds the message for the confirm and saved-copy dialogs. For sheets the structural count
     * is taken back out to get the cell count: with 2 structural changes and a total of 5, it
     * gives the structure phrase, a separator, then 3 cells. With neither, it falls back to the
     * no-change text.
     */
    private fun summary(payload: JSONObject): String = when (kind) {
        Kind.SHEET -> buildString {
            if (structuralChanges > 0) append("已调整行列结构")
            val cells = changeCount(payload) - structuralChanges
            if (cells > 0) {
                if (isNotEmpty()) append(" · ")
                append("已更新 $cells 个单元格")
            }
            if (isEmpty()) append("无修改")
        }
        Kind.SLIDES -> "已更新 ${changeCount(payload)} 个文本框"
        Kind.TEXT -> "已保存文本修改"
    }

    /**
     * Collects edits first, so an unchanged document only shows a toast, and the overwrite
     * question carries a summary of what will be written.
     */
    private fun confirmSaveToOriginal() {
        collect { payload ->
            if (changeCount(payload) == 0) {
                Toast.makeText(this, R.string.no_changes, Toast.LENGTH_SHORT).show()
                return@collect
            }
            DialogViews.builder(this)
                .setTitle(R.string.overwrite_title)
                .setMessage(getString(R.string.overwrite_message_detailed, summary(payload)))
                .setPositiveButton(R.string.save) { _, _ -> saveToOriginal(payload) }
                .setNegativeButton(R.string.cancel, null)
                .show()
        }
    }

    /**
     * Writes the edits to a temporary file in cache, then hands it to FileUtils.writeFile for the
     * original URI, so the original is only touched once a complete file exists. Returns quietly
     * while loading has not yet produced sourceFile.
     */
    private fun saveToOriginal(payload: JSONObject) {
        sourceFile ?: return
        val uri = sourceUri ?: return
        progress.visibility = View.VISIBLE
        executor.execute {
            val warnings = mutableListOf<String>()
            runCatching {
                val temp = File(cacheDir, "edited-${System.currentTimeMillis()}.${extension()}")
                try {
                    temp.outputStream().use { stream -> writeTo(stream, payload, warnings) }
                    FileUtils.writeFile(this, uri, temp)
                } finally {
                    // The temporary file is removed whether the write succeeded or threw.
                    temp.delete()
                }
            }.onSuccess {
                main.post {
                    progress.visibility = View.GONE
                    dirty = false
                    // RESULT_OK tells the caller the original changed; the screen closes straight
                    // away unless there are warnings to read first.
                    setResult(Activity.RESULT_OK)
                    if (warnings.isEmpty()) {
                        Toast.makeText(this, R.string.saved_original, Toast.LENGTH_SHORT).show()
                        finish()
                    } else {
                        DialogViews.builder(this)
                            .setTitle(R.string.saved_original)
                            .setMessage(warnings.joinToString("\n"))
                            .setPositiveButton(R.string.close) { _, _ -> finish() }
                            .show()
                    }
                }
            }.onFailure { failure ->
                main.post {
                    progress.visibility = View.GONE
                    val detail = failure.message ?: getString(R.string.write_failed_message)
                    // When writing back fails, the user can still keep the edits as a copy;
                    // confirmSaveAs collects the page's edits again.
                    DialogViews.builder(this)
                        .setTitle(R.string.write_failed)
                        .setMessage(detail)
                        .setPositiveButton(R.string.save_as) { _, _ -> confirmSaveAs() }
                        .setNegativeButton(R.string.cancel, null)
                        .show()
                }
            }
        }
    }

    /**
     * Stores the collected edits for the launcher callback and suggests a name built from the
     * display name: "report.xlsx" becomes "report-edited.xlsx", while ".txt" has a blank base and
     * becomes "document-edited.txt".
     */
    private fun confirmSaveAs() {
        collect { payload ->
            if (changeCount(payload) == 0) {
                Toast.makeText(this, R.string.no_changes, Toast.LENGTH_SHORT).show()
                return@collect
            }
            pendingPayload = payload
            val base = displayName.substringBeforeLast('.').ifBlank { "document" }
            saveAsLauncher.launch("$base-edited.${extension()}")
        }
    }

    /**
     * Shared by both save paths: turns the payload into edits for the right editor, streams the
     * whole new file to output and adds any editor warnings to the list. Sheets start from the
     * working copy so earlier row and column changes are kept; the other kinds start from
     * sourceFile.
     */
    private fun writeTo(output: java.io.OutputStream, payload: JSONObject, warnings: MutableList<String>) {
        val source = if (kind == Kind.SHEET) (workingFile ?: sourceFile) else sourceFile
        val file = source ?: error("源文件已丢失")
        when (kind) {
            Kind.SHEET -> XlsxEditor.save(file, parseSheetEdits(payload), output, warnings)
            Kind.SLIDES -> {
                // Edits are keyed by slide part path. Non-object entries, slides with a blank path
                // and slides with no shapes are skipped, so only slides with edits reach
                // PptxEditor.
                val edits = mutableMapOf<String, List<PptxEditor.ShapeEdit>>()
                val slides = payload.optJSONArray("slides")
                if (slides != null) {
                    for (i in 0 until slides.length()) {
                        val slide = slides.optJSONObject(i) ?: continue
                        val path = slide.optString("path")
                        if (path.isBlank()) continue
                        val shapes = mutableListOf<PptxEditor.ShapeEdit>()
                        val array = slide.optJSONArray("shapes")
                        if (array != null) {
                            for (j in 0 until array.length()) {
                                val shape = array.optJSONObject(j) ?: continue
                                val paragraphs = mutableListOf<String>()
                                val arr = shape.optJSONArray("paragraphs")
                                // Each paragraph of a shape becomes one string in page order;
                                // optString turns a missing value into an empty string.
                                if (arr != null) for (k in 0 until arr.length()) paragraphs += arr.optString(k)
                                shapes += PptxEditor.ShapeEdit(shape.optString("id"), paragraphs)
                            }
                        }
                        if (shapes.isNotEmpty()) edits[path] = shapes
                    }
                }
                PptxEditor.save(file, edits, output, warnings)
            }
            Kind.TEXT -> com.belnofen.office.android.core.edit.TextEditor.save(file, payload.optString("text"), output, warnings)
        }
    }

    /**
     * Groups cell edits by sheet part path, each built from its r reference and v value. Malformed
     * entries, blank paths and sheets with no cells are dropped, and a payload without sheets
     * gives an empty map.
     */
    private fun parseSheetEdits(payload: JSONObject): Map<String, List<XlsxEditor.CellEdit>> {
        val edits = mutableMapOf<String, List<XlsxEditor.CellEdit>>()
        val sheets = payload.optJSONArray("sheets") ?: return edits
        for (i in 0 until sheets.length()) {
            val sheet = sheets.optJSONObject(i) ?: continue
            val path = sheet.optString("path")
            if (path.isBlank()) continue
            val cells = mutableListOf<XlsxEditor.CellEdit>()
            val array = sheet.optJSONArray("cells")
            if (array != null) {
                for (j in 0 until array.length()) {
                    val cell = array.optJSONObject(j) ?: continue
                    cells += XlsxEditor.CellEdit(cell.optString("r"), cell.optString("v"))
                }
            }
            if (cells.isNotEmpty()) edits[path] = cells
        }
        return edits
    }

    /**
     * Sheets and slides always save with xlsx or pptx; text keeps its own extension, or txt when
     * the name has no dot.
     */
    private fun extension(): String = when (kind) {
        Kind.SHEET -> "xlsx"
        Kind.SLIDES -> "pptx"
        Kind.TEXT -> displayName.substringAfterLast('.', "txt")
    }

    /**
     * Sends the cell bar's value to the page for the cell named in cellRef; nothing happens before
     * a cell has been tapped. Both strings go through JSONObject.quote, so quotes or line breaks
     * in the value still form valid script literals.
     */
    private fun commitCellValue() {
        val ref = cellRef.text?.toString().orEmpty()
        if (ref.isEmpty()) return
        val value = cellValue.text?.toString().orEmpty()
        webView.evaluateJavascript("applyCellText(${JSONObject.quote(ref)}, ${JSONObject.quote(value)})", null)
        dirty = true
        // Clearing focus lets the next onCellTap fill the field again, since it leaves the text
        // alone while the field has focus.
        cellValue.clearFocus()
    }

    /** 行列调整菜单——按当前表格与选中单元格组装操作。 */
    private fun openStructMenu() {
        // The page returns the reference and sheet path as one string joined by a bar;
        // decodeJsResult removes the JSON quoting before it is split.
        webView.evaluateJavascript("currentCell() + '|' + activeSheetPath()") { raw ->
            val decoded = decodeJsResult(raw) ?: ""
            val ref = decoded.substringBefore('|').trim()
            val sheetPath = decoded.substringAfter('|', "").trim()
            if (ref.isEmpty() || sheetPath.isEmpty()) {
                Toast.makeText(this, R.string.select_cell_first, Toast.LENGTH_SHORT).show()
                return@evaluateJavascript
            }
            // The digits after the letters give the row, so "AB7" gives 7; a reference with no
            // number ends here without a message.
            val rowIndex = ref.dropWhile(Char::isLetter).toIntOrNull() ?: return@evaluateJavascript
            val colIndex = columnIndex(ref)
            // A reference that does not start with uppercase letters gives column 0 and is
            // ignored.
            if (colIndex <= 0) return@evaluateJavascript
            val colLetter = columnLetter(colIndex)
            val labels = arrayOf(
                getString(R.string.insert_row_above, rowIndex),
                getString(R.string.insert_row_below, rowIndex),
                getString(R.string.delete_row, rowIndex),
                getString(R.string.insert_col_left, colLetter),
                getString(R.string.insert_col_right, colLetter),
                getString(R.string.delete_col, colLetter),
            )
            DialogViews.builder(this)
                .setTitle(R.string.row_column)
                .setItems(labels) { _, which ->
                    val op = when (which) {
                        0 -> XlsxEditor.StructOp.InsertRow(rowIndex)
                        1 -> XlsxEditor.StructOp.InsertRow(rowIndex + 1)
                        2 -> XlsxEditor.StructOp.DeleteRow(rowIndex)
                        3 -> XlsxEditor.StructOp.InsertColumn(colIndex)
                        4 -> XlsxEditor.StructOp.InsertColumn(colIndex + 1)
                        else -> XlsxEditor.StructOp.DeleteColumn(colIndex)
                    }
                    applyStruct(op, sheetPath)
                }
                .setNegativeButton(R.string.cancel, null)
                .show()
        }
    }

    /** 单元格引用→列序号（A=1，Z=26，AA=27）。 */
    private fun columnIndex(ref: String): Int {
        // Stops at the first character outside A-Z, so "AB12" gives 1, then 1*26+2 = 28; a
        // lowercase or missing letter prefix gives 0, which openStructMenu rejects.
        var result = 0
        for (ch in ref) {
            if (ch !in 'A'..'Z') break
            result = result * 26 + (ch - 'A' + 1)
        }
        return result
    }

    /** 列序号→字母（1=A，27=AA）。 */
    private fun columnLetter(index: Int): String {
        // There is no zero digit, so one is taken off before each step: 28 gives (27 % 26) = 1 →
        // B, then n = 27/26 = 1 → A, making "AB". Zero or a negative index gives an empty string.
        var n = index
        val sb = StringBuilder()
        while (n > 0) {
            sb.insert(0, ('A' + (n - 1) % 26))
            n = (n - 1) / 26
        }
        return sb.toString()
    }

    /** 把行列调整应用到工作副本（连同当前编辑后的单元格取值一起写入）。 */
    private fun applyStruct(op: XlsxEditor.StructOp, sheetPath: String) {
        // Only sheets get a working copy, so this does nothing until a sheet has loaded. The
        // page's current edits are collected first and written in the same rewrite, so cell
        // changes made before the row or column change survive the reload.
        val work = workingFile ?: return
        collect { payload ->
            progress.visibility = View.VISIBLE
            executor.execute {
                val warnings = mutableListOf<String>()
                runCatching {
                    // The rewrite goes to a new time-stamped file, not over the working copy,
                    // which is still the input being read.
                    val out = File(cacheDir, "sheet-${System.currentTimeMillis()}.xlsx")
                    out.outputStream().use { stream ->
                        // Read on the worker, so a rewrite queued behind another one starts from
                        // its result.
                        XlsxEditor.save(workingFile ?: work, parseSheetEdits(payload), stream, warnings, mapOf(sheetPath to listOf(op)))
                    }
                    out
                }.onSuccess { out ->
                    // Swapped here on the worker, so a save or rewrite queued next reads the new
                    // copy; the replaced copy is no longer needed.
                    workingFile?.delete()
                    workingFile = out
                    main.post {
                        progress.visibility = View.GONE
                        // Counted so the later change count and summary treat the structure edit
                        // as a change even with no cell edits.
                        structuralChanges++
                        dirty = true
                        // The page is rebuilt from the new copy so its cells show the shifted
                        // layout.
                        reloadWorkingCopy()
                        if (warnings.isNotEmpty()) Toast.makeText(this, warnings.joinToString("；"), Toast.LENGTH_LONG).show()
                    }
                }.onFailure {
                    main.post {
                        progress.visibility = View.GONE
                        Toast.makeText(this, getString(R.string.save_failed, it.message.orEmpty()), Toast.LENGTH_LONG).show()
                    }
                }
            }
        }
    }

    /** 用最新工作副本重新解析并重新加载页面。 */
    private fun reloadWorkingCopy() {
        // Parses the working copy current at the time of the call on the worker and replaces the
        // page; the page-finished handler then turns editing back on. A failed parse keeps the old
        // page and shows the error in a toast.
        val work = workingFile ?: return
        progress.visibility = View.VISIBLE
        executor.execute {
            runCatching { XlsxParser(work).parse() }
                .onSuccess { content ->
                    main.post {
                        progress.visibility = View.GONE
                        toolbar.subtitle = kind.hint
                        webView.loadDataWithBaseURL(null, content.html, "text/html", "utf-8", null)
                    }
                }
                .onFailure { main.post {
                    progress.visibility = View.GONE
                    Toast.makeText(this, getString(R.string.save_failed, it.message.orEmpty()), Toast.LENGTH_LONG).show()
                } }
        }
    }

    private fun pickTextBox() {
        // Lists the slide text boxes the page reports and opens the editor for the one picked; a
        // null result, bad JSON or an empty list each end with a toast.
        webView.evaluateJavascript("listShapes()") { raw ->
            val json = decodeJsResult(raw)
            if (json == null) {
                Toast.makeText(this, "未能读取文本框", Toast.LENGTH_SHORT).show()
                return@evaluateJavascript
            }
            val shapes = runCatching { JSONArray(json) }.getOrNull()
            if (shapes == null || shapes.length() == 0) {
                Toast.makeText(this, R.string.no_text_box, Toast.LENGTH_SHORT).show()
                return@evaluateJavascript
            }
            val shapeList = (0 until shapes.length()).map { shapes.getJSONObject(it) }
            val labels = shapeList.mapIndexed { index, shape ->
                val text = shape.optString("text").trim()
                // Labels use the first line of the text, cut to 24 characters; empty boxes get a
                // numbered label counting from 1.
                if (text.isEmpty()) getString(R.string.text_box_empty, index + 1) else text.lineSequence().first().take(24)
            }
            DialogViews.builder(this)
                .setTitle(R.string.text_boxes)
                .setItems(labels.toTypedArray()) { _, position ->
                    val shape = shapeList[position]
                    showShapeEditor(shape.optString("id"), shape.optString("text"))
                }
                .setNegativeButton(R.string.cancel, null)
                .show()
        }
    }

    /**
     * Input dialog for one text box, used both from the list and from taps on the page; saving
     * sends the id and new text to the page's applyShapeText as quoted script literals.
     */
    private fun showShapeEditor(id: String, text: String) {
        val input = DialogViews.input(
            this, getString(R.string.edit_text_box),
            text = text, selectAllOnFocus = true,
        )
        val dialog = DialogViews.builder(this)
            .setTitle(R.string.edit_text_box)
            .setView(input.view)
            .setPositiveButton(R.string.save) { _, _ ->
                webView.evaluateJavascript("applyShapeText(${JSONObject.quote(id)}, ${JSONObject.quote(input.text)})", null)
            }
            .setNegativeButton(R.string.cancel, null)
            .create()
        // Once shown, the field takes focus, the caret moves to the end of the text and the soft
        // keyboard is forced open.
        dialog.setOnShowListener {
            input.edit.requestFocus()
            input.edit.setSelection(input.edit.text?.length ?: 0)
            dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
        }
        dialog.show()
    }

    /**
     * evaluateJavascript hands back its result as JSON text, so this parses it once: a JSON string
     * comes back unquoted and an object as its JSON text. Null, blank, a parse failure or any
     * other value, such as a number or array, gives null.
     */
    private fun decodeJsResult(raw: String?): String? {
        if (raw == null || raw.isBlank() || raw == "null") return null
        return runCatching {
            when (val value = JSONTokener(raw).nextValue()) {
                is String -> value
                is JSONObject -> value.toString()
                else -> null
            }
        }.getOrNull()
    }

    /**
     * Dispatches picks from the more list; unknown ids are ignored.
     */
    private fun handleSimpleMenu(itemId: Int) {
        when (itemId) {
            R.id.action_save_as -> confirmSaveAs()
            R.id.action_texts -> pickTextBox()
            R.id.action_struct -> openStructMenu()
        }
    }

    /**
     * Leaves at once when nothing is unsaved; otherwise asks whether to discard.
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
     * shutdownNow interrupts the worker and drops queued jobs; anything a running job still posts
     * is discarded by the main handler once the activity is destroyed.
     */
    override fun onDestroy() {
        webView.stopLoading()
        webView.destroy()
        executor.shutdownNow()
        super.onDestroy()
    }

    /**
     * Callbacks from the page script. They run on a WebView thread, so anything touching views is
     * posted to main; onDirty only writes the volatile flag.
     */
    private inner class EditorBridge {
        @JavascriptInterface
        fun onDirty() {
            dirty = true
        }

        @JavascriptInterface
        fun onShapeTap(id: String, text: String) {
            main.post { showShapeEditor(id, text) }
        }

        @JavascriptInterface
        fun onSlideChanged(index: Int, total: Int) {
            // Shows the position and count exactly as the page reports them, e.g. "2 / 7".
            main.post { slideLabel.text = "$index / $total" }
        }

        @JavascriptInterface
        fun onCellTap(ref: String, text: String) {
            main.post {
                // Taps only matter in sheet mode; while the user is typing in the value field,
                // only the reference changes, so the typed text is kept.
                if (kind != Kind.SHEET) return@post
                cellRef.text = ref
                if (!cellValue.hasFocus()) {
                    cellValue.setText(text)
                    cellValue.setSelection(cellValue.text.length)
                }
            }
        }
    }

    companion object {
        /**
         * Keys for the URI string and display name, read in onCreate and also set on the intent
         * that opens the saved copy.
         */
        const val EXTRA_URI = "extra_uri"
        const val EXTRA_NAME = "extra_name"
        private const val MENU_MORE = 3001
    }

    /**
     * Lazy, so the menu is built on first use rather than while the activity is being constructed.
     */
    private val caretMenu by lazy { CaretMenu(this) }
}
