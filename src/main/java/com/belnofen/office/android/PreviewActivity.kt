/*
 * Shows a document given by URI. It copies the document to the cache on a single background
 * executor, asks PreviewEngine for a result, and shows either a RecyclerView of PDF pages inside a
 * horizontally scrollable container or HTML in a WebView. Each result reaches the main thread
 * through a Handler and passes through render, which sets viewMode. viewMode then decides which
 * menu items appear, how navigation and pinch zoom behave, and whether presentation mode is
 * allowed. Password-protected PDFs loop through a prompt and a decrypt step whose plain cache copy
 * goes back into render. PDF tools store their inputs in fields, launch a create-document picker,
 * and write the output in that picker's callback off the main thread.
 */
package com.belnofen.office.android

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import android.view.WindowManager
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.MaterialToolbar
import com.belnofen.office.android.ads.ToolUnlock
import com.belnofen.office.android.core.DocumentType
import com.belnofen.office.android.core.FileUtils
import com.belnofen.office.android.core.OutlineItem
import com.belnofen.office.android.core.PreviewEngine
import com.belnofen.office.android.core.PreviewResult
import com.belnofen.office.android.core.RenderMode
import com.belnofen.office.android.core.TextUtil
import com.belnofen.office.android.core.pdf.PageRange
import com.belnofen.office.android.core.pdf.PdfPageExtractor
import com.belnofen.office.android.core.pdf.PdfSecurity
import com.belnofen.office.android.core.pdf.PdfWatermarkRemover
import com.belnofen.office.android.ui.CaretMenu
import com.belnofen.office.android.ui.DialogViews
import com.belnofen.office.android.ui.PdfExportCoordinator
import com.belnofen.office.android.ui.PdfPageAdapter
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.math.abs

/**
 * Reload, edit, share, info and export actions all read EXTRA_URI and EXTRA_NAME again from the
 * launching intent. Other screens therefore receive the original URI rather than the cached copy
 * made by load.
 */
class PreviewActivity : AppCompatActivity() {

    /**
     * render maps scroll-mode HTML to NONE. In that mode navigate does nothing, and the slide-only
     * menu entry stays hidden.
     */
    private enum class ViewMode { NONE, PAGED, SLIDES, SHEETS, PDF, PRINT }

    private lateinit var toolbar: com.google.android.material.appbar.MaterialToolbar
    private lateinit var progress: View
    private lateinit var errorText: TextView
    private lateinit var warningText: TextView
    private lateinit var pdfList: RecyclerView
    private lateinit var pdfScroll: View
    private lateinit var webView: WebView
    /**
     * Created in onCreate with a callback that only toggles the progress view, so its export jobs
     * share the activity's spinner.
     */
    private lateinit var pdfExport: PdfExportCoordinator

    /**
     * Written by askUnwatermarkSave just before the save picker opens, and read back in the
     * createUnwatermarkPdf callback.
     */
    private var unwatermarkSource: File? = null
    /**
     * Suggested file name for the picker. It is also the title given to the preview that opens on
     * the cleaned file.
     */
    private var unwatermarkName: String = "clean.pdf"

    /**
     * Assigned only in render. It is read by the menu builder, navigate, the fling listener and
     * presentation mode.
     */
    private var viewMode = ViewMode.NONE
    /**
     * Shared by PDF and HTML zoom; 1.0 means the page list is exactly pdfBaseWidth wide. Pinch
     * results arrive clamped to 0.6–3.0. applyZoom clamps to 0.5–3.0.
     */
    private var zoom = 1.0f
    /**
     * One-based. It is changed by navigate in paged mode and overwritten whenever the page script
     * reports a page change.
     */
    private var currentPage = 1
    private var currentSlide = 1
    /**
     * Holds the PDF page count from render, or the page count reported by the page script's
     * onLayout. navigate clamps targets against it.
     */
    private var pageCount = 0
    private var slideCount = 0
    private var night = false
    /**
     * Holds the outline from the web content. It is replaced on each web render and not cleared
     * for PDFs.
     */
    private var outline: List<OutlineItem> = emptyList()
    private val caretMenu by lazy { CaretMenu(this) }

    /**
     * Loads, decryption, page extraction and watermark removal run one at a time, in submission
     * order. A tool job started during a load waits behind it.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Background jobs post their results here, so every view update happens on the UI thread.
     */
    private val main = Handler(Looper.getMainLooper())

    private var pdfAdapter: PdfPageAdapter? = null
    /**
     * The file actually rendered. For a password-protected PDF this is the decrypted cache copy,
     * so the PDF tools operate on unlocked content.
     */
    private var currentPdfFile: File? = null
    /**
     * Page count of currentPdfFile. The extract dialog checks it before offering to extract, and
     * validates ranges against it.
     */
    private var currentPdfPages: Int = 0
    /**
     * The cache copy of the intent URI. It is written on the executor inside load, before render
     * is posted.
     */
    private var currentSourceFile: File? = null
    private var currentDocumentType: DocumentType? = null
    /**
     * Screen width minus 16dp of padding, in pixels. applyPdfWidth multiplies it by zoom.
     */
    private var pdfBaseWidth = 0
    /**
     * Starts disabled and is enabled only while presenting. Back first leaves presentation mode
     * and closes the activity only on a second press.
     */
    private lateinit var presentBack: OnBackPressedCallback
    private var presenting = false

    /**
     * The result comes from the edit screens. On RESULT_OK the document is loaded again from the
     * intent URI, which picks up the saved edits.
     */
    private val editLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK) reloadOriginal()
    }

    /**
     * Both fields are set by the extract dialog before the picker opens. pendingName is read again
     * later, when the user taps open.
     */
    private var pendingName = "extracted.pdf"
    private var pendingPages: List<Int> = emptyList()
    /**
     * The picker returns a null URI when the user cancels. In that case, or when no PDF or no
     * pages are pending, nothing is written.
     */
    private val createPdfDocument = registerForActivityResult(
        ActivityResultContracts.CreateDocument("application/pdf")
    ) { uri ->
        val source = currentPdfFile
        val pages = pendingPages
        if (uri == null || source == null || pages.isEmpty()) return@registerForActivityResult
        executor.execute {
            val result = runCatching {
                // openOutputStream can return null. The elvis then throws inside runCatching, so
                // the failure toast shows instead of a crash.
                contentResolver.openOutputStream(uri)?.use {
                    PdfPageExtractor.extract(this, source, pages, it)
                } ?: error("无法写入目标文件")
            }
            main.post {
                result.onSuccess { extracted ->
                    val mode = if (extracted.mode == PdfPageExtractor.Mode.VECTOR) "矢量" else "位图"
                    DialogViews.builder(this)
                        .setTitle("提取完成")
                        .setMessage("已生成 ${extracted.pages} 页 PDF（${mode}模式）")
                        .setPositiveButton("打开") { _, _ ->
                            startActivity(Intent(this, PreviewActivity::class.java).apply {
                                putExtra(EXTRA_URI, uri.toString())
                                putExtra(EXTRA_NAME, pendingName)
                            })
                        }
                        .setNegativeButton("关闭", null)
                        .show()
                }
                result.onFailure { Toast.makeText(this, "提取失败：${it.message}", Toast.LENGTH_LONG).show() }
            }
        }
    }

    /**
     * Held between the dialog's confirm button and the picker callback, because the password
     * cannot travel through the CreateDocument contract.
     */
    private var securePassword = ""
    private var securePendingName = ""
    private val createSecurePdf = registerForActivityResult(
        ActivityResultContracts.CreateDocument("application/pdf")
    ) { uri ->
        val source = currentPdfFile
        if (uri == null || source == null) return@registerForActivityResult
        // The spinner is shown before the thread starts and hidden on the UI thread whether
        // encryption succeeds or fails.
        showProgress(true)
        // A plain Thread is used here rather than the shared executor. Encryption therefore does
        // not queue behind a load or another tool job.
        Thread {
            val result = runCatching {
                val output = contentResolver.openOutputStream(uri) ?: error("无法写入目标文件")
                output.use {
                    PdfSecurity.encrypt(source, securePassword, output = it)
                }
                // Makes the result a Result<Unit>, so only success or the exception matters to the
                // callback below.
                Unit
            }
            runOnUiThread {
                showProgress(false)
                result.onSuccess { showSavedResult(uri) }
                result.onFailure {
                    // A wrong-password error gets its own message. Any other error shows the
                    // generic tool-failed text with the exception message.
                    val message = if (PdfSecurity.isWrongPassword(it)) {
                        getString(R.string.pdf_password_wrong)
                    } else getString(R.string.pdf_tool_failed, it.message.orEmpty())
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show()
                }
            }
        }.start()
    }

    /**
     * Same picker pattern as the extract and encrypt flows. Here the input comes from
     * unwatermarkSource instead of currentPdfFile.
     */
    private val createUnwatermarkPdf = registerForActivityResult(
        ActivityResultContracts.CreateDocument("application/pdf")
    ) { uri ->
        val source = unwatermarkSource
        if (uri == null || source == null) return@registerForActivityResult
        showProgress(true)
        executor.execute {
            val result = runCatching {
                contentResolver.openOutputStream(uri)?.use {
                    // Only the remover's total is kept. It fills in the toast text.
                    PdfWatermarkRemover.remove(source, it).total
                } ?: error("无法写入目标文件")
            }
            main.post {
                showProgress(false)
                result.onSuccess { total ->
                    Toast.makeText(
                        this,
                        getString(R.string.unwatermark_pdf_toast, total),
                        Toast.LENGTH_SHORT
                    ).show()
                    startActivity(Intent(this, PreviewActivity::class.java).apply {
                        putExtra(EXTRA_URI, uri.toString())
                        putExtra(EXTRA_NAME, unwatermarkName)
                    })
                    // On success the current preview is replaced. The new activity shows the
                    // cleaned file, and this one closes.
                    finish()
                }
                result.onFailure {
                    Toast.makeText(
                        this,
                        getString(R.string.pdf_tool_failed, it.message.orEmpty()),
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
        }
    }

    companion object {
        const val EXTRA_URI = "extra_uri"
        const val EXTRA_NAME = "extra_name"
        /**
         * MENU_MORE identifies the toolbar action that opens the caret menu. MENU_UNWATERMARK is
         * an item id with no resource id, matched directly in handlePreviewMenu.
         */
        private const val MENU_MORE = 2001
        private const val MENU_UNWATERMARK = 2002
        // 为 false 时工具入口直接放行，不走「看广告解锁」
        private const val REWARD_GATE_ENABLED = true
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        // The view lookups below must finish before setupPinchZoom and the WebView setup, because
        // both use these lateinit fields.
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_preview)
        toolbar = findViewById(R.id.toolbar)
        progress = findViewById(R.id.progress)
        errorText = findViewById(R.id.errorText)
        warningText = findViewById(R.id.warningText)
        pdfList = findViewById(R.id.pdfList)
        pdfScroll = findViewById(R.id.pdfScroll)
        webView = findViewById(R.id.webView)
        pdfExport = PdfExportCoordinator(this) { showProgress(it) }

        toolbar.setNavigationOnClickListener { finish() }
        // The item list is rebuilt on every tap. The menu therefore reflects viewMode and the
        // detected type at that moment, not at creation.
        CaretMenu.addMoreAction(toolbar, MENU_MORE) { anchor ->
            caretMenu.show(anchor, previewMenuItems()) { handlePreviewMenu(it) }
        }
        setupPinchZoom()
        // Created disabled, so Back finishes the activity normally until applyPresentation(true)
        // enables it.
        presentBack = object : OnBackPressedCallback(false) {
            override fun handleOnBackPressed() {
                applyPresentation(false)
            }
        }
        onBackPressedDispatcher.addCallback(this, presentBack)

        webView.apply {
            settings.javaScriptEnabled = true
            // 安全：禁用 file:// 访问，杜绝恶意文档通过 file:// 读取应用沙盒内任意文件
            settings.allowFileAccess = false
            settings.domStorageEnabled = true
            settings.useWideViewPort = true
            settings.loadWithOverviewMode = true
            settings.builtInZoomControls = true
            settings.displayZoomControls = false
            settings.setSupportZoom(true)
            // The page script reaches the JsBridge methods under the name PreviewBridge, and
            // reports layout, page and slide changes through them.
            addJavascriptInterface(JsBridge(), "PreviewBridge")
            webViewClient = object : WebViewClient() {
                // After every page load the current night flag is pushed into the page with
                // setNight. Because night is assigned below before load starts, even the first
                // page gets the saved preference.
                override fun onPageFinished(view: WebView?, url: String?) {
                    super.onPageFinished(view, url)
                    view?.evaluateJavascript("setNight($night)", null)
                }
            }
        }

        night = Prefs.nightDefault(this)
        val uri = intent.getStringExtra(EXTRA_URI)?.let { Uri.parse(it) }
        // Without a URI nothing is loaded, and the error text replaces the preview.
        if (uri == null) { showError("缺少文件地址"); return }
        val name = intent.getStringExtra(EXTRA_NAME) ?: FileUtils.displayName(this, uri)
        // Failures while recording the recent entry are swallowed, so they never block the
        // preview.
        runCatching { RecentStore.add(this, RecentEntry(uri.toString(), name, System.currentTimeMillis())) }
        toolbar.title = name
        toolbar.subtitle = "正在准备…"
        load(uri, name)
    }

    private fun load(uri: Uri, name: String) {
        // Copying, type detection and parsing all run on the executor. Only the finished
        // PreviewResult crosses to the main thread.
        executor.execute {
            val outcome = runCatching {
                val file = FileUtils.copyToCache(this, uri, name)
                currentSourceFile = file
                currentDocumentType = DocumentType.detect(file, name)
                PreviewEngine.load(file, name)
            }
            // Any exception from copying, detection or the engine becomes a Failure result. render
            // then shows it as an error message.
            val result = outcome.getOrElse { error ->
                PreviewResult.Failure("读取失败：${error.message}")
            }
            // The activity may have been destroyed while the job ran. The check keeps render from
            // touching views after webView.destroy.
            main.post { if (!isDestroyed) render(result, name) }
        }
    }

    /**
     * name defaults to the toolbar title. It is needed only when a PDF turns out to require a
     * password.
     */
    private fun render(result: PreviewResult, name: String = toolbar.title?.toString().orEmpty()) {
        progress.visibility = View.GONE
        when (result) {
            is PreviewResult.Pdf -> {
                currentPdfFile = result.file
                currentPdfPages = result.pageCount
                viewMode = ViewMode.PDF
                pageCount = result.pageCount
                // If reading the size fails, the size part is dropped from the subtitle instead of
                // failing the render.
                val size = runCatching { TextUtil.humanSize(result.file.length()) }.getOrDefault("")
                toolbar.subtitle = if (size.isBlank()) {
                    "PDF · ${result.pageCount} 页"
                } else {
                    "PDF · ${result.pageCount} 页 · $size"
                }
                pdfList.visibility = View.VISIBLE
                pdfScroll.visibility = View.VISIBLE
                webView.visibility = View.GONE
                // Example: at density 2.75 and a screen width of 1080, padding is 44, so the page
                // list starts 1036 pixels wide.
                val padding = (16 * resources.displayMetrics.density).toInt()
                val available = resources.displayMetrics.widthPixels - padding
                pdfBaseWidth = available
                // Called before the adapter is created, and it uses the current zoom. A reload
                // after editing keeps the zoom the user had already set.
                applyPdfWidth()
                // The adapter receives the unzoomed width. Later zoom changes reach it through
                // setZoom.
                pdfAdapter = PdfPageAdapter(result.file, result.pageCount, available)
                pdfList.layoutManager = LinearLayoutManager(this)
                pdfList.adapter = pdfAdapter
                pdfList.setItemViewCacheSize(2)
            }
            is PreviewResult.Web -> {
                val content = result.content
                outline = content.outline
                toolbar.subtitle = content.pageLabel
                webView.visibility = View.VISIBLE
                pdfList.visibility = View.GONE
                pdfScroll.visibility = View.GONE
                // Warnings are only ever shown here. Nothing in render hides them, so
                // reloadOriginal resets the warning visibility itself.
                if (content.warnings.isNotEmpty()) {
                    warningText.visibility = View.VISIBLE
                    warningText.text = content.warnings.joinToString("；")
                }
                // SCROLL maps to NONE, which turns off page and slide navigation for that HTML.
                viewMode = when (content.mode) {
                    RenderMode.PAGED -> ViewMode.PAGED
                    RenderMode.SLIDES -> ViewMode.SLIDES
                    RenderMode.SHEETS -> ViewMode.SHEETS
                    RenderMode.SCROLL -> ViewMode.NONE
                }
                // Sets a background matching night mode before the HTML loads, so the WebView does
                // not flash the other color while the page is loading.
                webView.setBackgroundColor(Color.parseColor(if (night) "#111614" else "#F2F6F5"))
                webView.loadDataWithBaseURL(null, content.html, "text/html", "utf-8", null)
            }
            is PreviewResult.NeedsPassword -> promptPdfPassword(result.file, name)
            is PreviewResult.Failure -> showError(result.message)
        }
    }

    /**
     * Called again after an empty entry or a wrong password, so the dialog keeps coming back until
     * a password decrypts the file or the user cancels.
     */
    private fun promptPdfPassword(sourceFile: File, name: String) {
        progress.visibility = View.GONE
        toolbar.subtitle = getString(R.string.pdf_password_needed_subtitle)
        val input = DialogViews.input(
            this,
            getString(R.string.pdf_password_input_hint),
            password = true
        )
        DialogViews.builder(this)
            .setTitle(R.string.pdf_password_needed_title)
            .setMessage(R.string.pdf_password_needed_message)
            .setView(input.view)
            .setPositiveButton(R.string.confirm) { _, _ ->
                val password = input.text
                // An empty password is rejected here. A string of spaces is passed on to
                // decryption.
                if (password.isEmpty()) {
                    Toast.makeText(this, R.string.pdf_password_required, Toast.LENGTH_SHORT).show()
                    promptPdfPassword(sourceFile, name)
                } else {
                    openWithPassword(sourceFile, name, password)
                }
            }
            .setNegativeButton(R.string.cancel) { _, _ ->
                showError(getString(R.string.pdf_password_needed_message))
            }
            .show()
    }

    /**
     * The decrypted copy goes into cacheDir/decrypted under a millisecond-stamped name. Example:
     * "docs/report.v2.pdf" becomes "<millis>-report.v2.pdf". A name such as ".pdf" has a blank
     * stem and becomes "<millis>-document.pdf".
     */
    private fun openWithPassword(sourceFile: File, name: String, password: String) {
        progress.visibility = View.VISIBLE
        toolbar.subtitle = getString(R.string.pdf_password_checking)
        executor.execute {
            val outcome = runCatching {
                val directory = File(cacheDir, "decrypted").apply { mkdirs() }
                val stem = name.substringAfterLast('/').substringBeforeLast('.')
                    .ifBlank { "document" }
                val output = File(directory, "${System.currentTimeMillis()}-$stem.pdf")
                try {
                    FileOutputStream(output).use {
                        PdfSecurity.decrypt(sourceFile, password, it)
                    }
                } catch (error: Throwable) {
                    // 解密失败（含错误密码）时删除不完整的输出文件
                    output.delete()
                    throw error
                }
                // The decrypted copy is parsed like any other file. If it still asks for a
                // password, the branch below reports the file as damaged instead of prompting
                // again.
                PreviewEngine.load(output, name)
            }
            main.post {
                if (isDestroyed) return@post
                outcome.getOrNull()?.let { decrypted ->
                    if (decrypted is PreviewResult.NeedsPassword) {
                        progress.visibility = View.GONE
                        showError("PDF 无法打开：文件已损坏")
                    } else {
                        render(decrypted, name)
                    }
                    return@post
                }
                progress.visibility = View.GONE
                val error = outcome.exceptionOrNull()
                // A missing exception is replaced with a plain RuntimeException, so
                // isWrongPassword always receives a Throwable. That case then falls through to the
                // generic decryption-failed message.
                if (PdfSecurity.isWrongPassword(error ?: RuntimeException())) {
                    Toast.makeText(this, R.string.pdf_password_wrong, Toast.LENGTH_SHORT).show()
                    promptPdfPassword(sourceFile, name)
                } else {
                    showError("解密失败：${error?.message ?: "未知错误"}")
                }
            }
        }
    }

    private fun openDocumentInfo() {
        // Like every other intent-based action, this one does nothing if the activity was started
        // without a URI.
        val uri = intent.getStringExtra(EXTRA_URI) ?: return
        val name = intent.getStringExtra(EXTRA_NAME) ?: "document"
        startActivity(Intent(this, DocumentInfoActivity::class.java).apply {
            putExtra(EXTRA_URI, uri)
            putExtra(EXTRA_NAME, name)
        })
    }

    /**
     * Search comes first and info and share come last. The PDF tools, convert, edit and present
     * entries in between depend on viewMode and on the detected type.
     */
    private fun previewMenuItems(): List<CaretMenu.Item> = buildList {
        add(CaretMenu.Item(R.id.action_search, getString(R.string.search)))
        // 导出能力按真实格式分流：PDF→Word、文档/表格/演示→PDF
        if (viewMode == ViewMode.PDF) {
            add(CaretMenu.Item(R.id.action_word, getString(R.string.tool_pdf_to_word_title)))
            add(CaretMenu.Item(R.id.action_images, getString(R.string.tool_pdf_to_image_title)))
            add(CaretMenu.Item(R.id.action_extract_pages, getString(R.string.extract_pages)))
            add(CaretMenu.Item(R.id.action_split, getString(R.string.tool_split_title)))
            add(CaretMenu.Item(R.id.action_watermark, getString(R.string.tool_watermark_title)))
            add(
                CaretMenu.Item(
                    MENU_UNWATERMARK,
                    getString(R.string.tool_unwatermark_short)
                )
            )
            add(CaretMenu.Item(R.id.action_encrypt, getString(R.string.tool_encrypt_title)))
        }
        // The convert entry depends on the detected type, not on viewMode. Only DOCX, XLSX and
        // PPTX get one, and each offers a single conversion to PDF.
        when (currentDocumentType) {
            DocumentType.DOCX -> add(
                CaretMenu.Item(R.id.action_word_to_pdf, getString(R.string.tool_word_to_pdf_title))
            )
            DocumentType.XLSX -> add(
                CaretMenu.Item(R.id.action_excel_to_pdf, getString(R.string.tool_excel_to_pdf_title))
            )
            DocumentType.PPTX -> add(
                CaretMenu.Item(R.id.action_ppt_to_pdf, getString(R.string.tool_ppt_to_pdf_title))
            )
            else -> Unit
        }
        // TEXT can be edited but has no convert-to-PDF entry above.
        if (currentDocumentType in setOf(
                DocumentType.DOCX,
                DocumentType.XLSX,
                DocumentType.PPTX,
                DocumentType.TEXT
            )
        ) add(CaretMenu.Item(R.id.action_edit, getString(R.string.edit)))
        if (viewMode == ViewMode.SLIDES) {
            add(CaretMenu.Item(R.id.action_present, getString(R.string.present)))
        }
        add(CaretMenu.Item(R.id.action_info, getString(R.string.menu_doc_info)))
        add(CaretMenu.Item(R.id.action_share, getString(R.string.share)))
    }

    /**
     * Word, image, split, watermark, unwatermark and office-to-PDF actions pass through
     * withReward. Search, extract, encrypt, present, edit, info and share run directly.
     */
    private fun handlePreviewMenu(id: Int) {
        when (id) {
            R.id.action_search -> showSearch()
            R.id.action_present -> togglePresent()
            R.id.action_word_to_pdf,
            R.id.action_excel_to_pdf,
            R.id.action_ppt_to_pdf,
            -> exportToPdf()
            R.id.action_edit -> startEditing()
            R.id.action_extract_pages -> showExtractDialog()
            // The rendered PDF, which is the decrypted copy when the file needed a password.
            R.id.action_word -> withReward { currentPdfFile?.let(pdfExport::toWord) }
            R.id.action_images -> withReward { currentPdfFile?.let(pdfExport::toImages) }
            R.id.action_split -> withReward { currentPdfFile?.let(pdfExport::split) }
            R.id.action_watermark -> withReward { currentPdfFile?.let(pdfExport::watermark) }
            R.id.action_encrypt -> promptEncryptPassword()
            MENU_UNWATERMARK -> withReward { askUnwatermarkSave() }
            R.id.action_info -> openDocumentInfo()
            R.id.action_share -> share()
        }
    }

    /**
     * PDF mode steps from the first visible row. Example: with first visible 3, delta 1 and 5
     * pages, the target is index 4; at index 4 the target stays 4. Paged HTML clamps currentPage
     * to 1..max(pageCount, 1). Slides use only the sign of delta.
     */
    private fun navigate(delta: Int, smooth: Boolean = false) {
        when (viewMode) {
            ViewMode.PDF -> {
                val manager = pdfList.layoutManager as? LinearLayoutManager ?: return
                val target = (manager.findFirstVisibleItemPosition() + delta)
                    .coerceIn(0, pageCount - 1)
                // 掷动翻页用平滑滚动，其余直接跳到目标页
                if (smooth) manager.smoothScrollToPosition(pdfList, RecyclerView.State(), target)
                else manager.scrollToPositionWithOffset(target, 0)
            }
            ViewMode.PAGED -> {
                currentPage = (currentPage + delta).coerceIn(1, pageCount.coerceAtLeast(1))
                webView.evaluateJavascript("goToPage($currentPage)", null)
            }
            ViewMode.SLIDES -> webView.evaluateJavascript(
                if (delta > 0) "nextSlide()" else "prevSlide()", null
            )
            else -> Unit
        }
    }

    private fun setupPinchZoom() {
        // Example: vY -1500 with vX 1000 passes both checks (1500 ≥ 900 and 1500 ≥ 1200) and moves
        // to the next page. With vX 1300 the limit becomes 1560, so the same swipe is treated as
        // panning.
        val fling = GestureDetector(this, object : GestureDetector.SimpleOnGestureListener() {
            override fun onFling(
                e1: MotionEvent?, e2: MotionEvent, vX: Float, vY: Float
            ): Boolean {
                if (viewMode != ViewMode.PDF || pdfList.visibility != View.VISIBLE) return false
                // 缩放（zoom>1）时发生的是平移，不应误触翻页
                if (zoom > 1.01f) return false
                // 速度不够快的不算掷动
                if (abs(vY) < 900f) return false
                // 竖向速度必须明显压过横向，否则按平移处理
                if (abs(vY) < abs(vX) * 1.2f) return false
                // 向上划(负) -> 下一页，向下划(正) -> 上一页
                navigate(if (vY < 0f) 1 else -1, smooth = true)
                return true
            }
        })

        // 手指缩放时只对列表做临时 scaleX/Y 预览，松手后才按新缩放重排页面
        val scale = ScaleGestureDetector(this, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
            // Per-gesture state. onScaleBegin copies the current zoom into both fields, so each
            // pinch starts from the committed zoom.
            private var startZoom = 1.0f
            private var targetZoom = 1.0f
            private var focusX = 0f

            override fun onScaleBegin(d: ScaleGestureDetector): Boolean {
                startZoom = zoom
                targetZoom = zoom
                focusX = d.focusX
                return true
            }

            override fun onScale(d: ScaleGestureDetector): Boolean {
                focusX = d.focusX
                // The scale factor is the change since the previous scale event, so it is
                // multiplied into the target; zoom itself is only updated in onScaleEnd. The
                // result is clamped to 0.6–3.0.
                targetZoom = (targetZoom * d.scaleFactor).coerceIn(0.6f, 3.0f)
                if (pdfList.visibility == View.VISIBLE) {
                    // Only a visual preview. Example: startZoom 1.0 and targetZoom 1.5 scale the
                    // list by 1.5 around the fingers without relaying out any page.
                    val ratio = targetZoom / startZoom
                    pdfList.pivotX = d.focusX
                    pdfList.pivotY = d.focusY
                    pdfList.scaleX = ratio
                    pdfList.scaleY = ratio
                }
                return true
            }

            override fun onScaleEnd(d: ScaleGestureDetector) {
                // A pinch that changed zoom by 0.01 or less only removes the preview scale.
                // Nothing is relaid out.
                if (abs(targetZoom - startZoom) <= 0.01f) {
                    pdfList.scaleX = 1f
                    pdfList.scaleY = 1f
                    return
                }
                // When the PDF list is showing, the page rows are relaid out. Otherwise the
                // WebView is zoomed through applyZoom.
                if (pdfList.visibility == View.VISIBLE) {
                    commitPdfZoom(targetZoom, focusX)
                } else {
                    applyZoom(targetZoom)
                }
            }
        })

        // The scale detector sees every event first, and both detectors get each event. Returning
        // false lets the scroll container and list handle the same touches.
        val onTouch = View.OnTouchListener { _, ev ->
            scale.onTouchEvent(ev)
            // fling 只消费不拦截（返回 false），保留纵向滚动能力
            fling.onTouchEvent(ev)
            false
        }
        pdfScroll.setOnTouchListener(onTouch)
        pdfList.setOnTouchListener(onTouch)
    }

    // PDF 缩放：保持首个可见页锚点，focusX 锁定缩放中心保持内容跟随手指
    private fun commitPdfZoom(newZoom: Float, focusX: Float) {
        // The first visible row and its top offset are captured before the width changes, because
        // the relayout moves every row.
        val manager = pdfList.layoutManager as? LinearLayoutManager
        val pos = manager?.findFirstVisibleItemPosition() ?: 0
        val anchor = manager?.findViewByPosition(pos)?.top?.minus(pdfList.paddingTop) ?: 0
        val oldScrollX = pdfScroll.scrollX
        // Example: zoom 1.0 to 2.0 gives factor 2. An anchor of -300 becomes an offset of -600.
        // With scrollX 100 and focusX 400, the new scrollX is (100 + 400) × 2 − 400 = 600, so the
        // point under the fingers stays put.
        val factor = newZoom / zoom.coerceAtLeast(0.01f)

        // The preview scale must be removed before the real width change; otherwise the page would
        // appear scaled twice.
        pdfList.scaleX = 1f
        pdfList.scaleY = 1f
        zoom = newZoom
        applyPdfWidth()

        // Lists every row between the first and last visible positions after the width change and
        // passes them to the adapter with the new zoom.
        val visible = mutableListOf<Int>()
        if (manager != null) {
            val first = manager.findFirstVisibleItemPosition()
            val last = manager.findLastVisibleItemPosition()
            if (first >= 0 && last >= first && first <= last) {
                for (idx in first..last) visible.add(idx)
            }
        }
        pdfAdapter?.setZoom(zoom, visible)

        // 恢复锚点 + 水平缩放中心位置（focusX）
        pdfList.post {
            manager?.scrollToPositionWithOffset(pos, (anchor * factor).toInt())
            val newScrollX = ((oldScrollX + focusX) * factor - focusX).toInt().coerceAtLeast(0)
            pdfScroll.scrollTo(newScrollX, 0)
        }
    }

    /**
     * Does nothing until render sets pdfBaseWidth, or if the list has no layout params yet.
     */
    private fun applyPdfWidth() {
        val base = pdfBaseWidth
        if (base <= 0) return
        // Example: base 1036 at zoom 0.5 gives 518. The 320 floor only applies when the base width
        // itself is small.
        val width = (base * zoom).toInt().coerceAtLeast(320)
        val params = pdfList.layoutParams ?: return
        if (params.width != width) { params.width = width; pdfList.layoutParams = params }
        // 内容窄于视口时水平居中
        val viewport = pdfScroll.width
        if (viewport > 0) {
            // Example: a 1080 viewport and a 518 list give 281 on each side. A list wider than the
            // viewport gets 0, so it can scroll sideways.
            val horizontalPadding = ((viewport - width) / 2).coerceAtLeast(0)
            if (pdfScroll.paddingLeft != horizontalPadding) {
                pdfScroll.setPadding(horizontalPadding, 0, horizontalPadding, 0)
            }
        }
    }

    // PDF 列表不可见时（WebView 场景）的缩放
    private fun applyZoom(value: Float) {
        // The floor here is 0.5, while pinch results are already clamped to 0.6–3.0.
        zoom = value.coerceIn(0.5f, 3.0f)
        pdfAdapter?.setZoom(zoom)
        applyPdfWidth()
        if (webView.visibility == View.VISIBLE) {
            // The HTML receives the zoom through its setZoom function only while the WebView is
            // showing.
            webView.evaluateJavascript("setZoom($zoom)", null)
        }
    }

    /**
     * Outside slide mode a toast is shown instead, and the presentation state is left unchanged.
     */
    private fun togglePresent() {
        if (viewMode != ViewMode.SLIDES) {
            Toast.makeText(this, R.string.present_only_slides, Toast.LENGTH_SHORT).show()
            return
        }
        applyPresentation(!presenting)
    }

    private fun applyPresentation(enabled: Boolean) {
        // The slide check is repeated because the Back callback also calls this. The presenting
        // flag and the callback always change together.
        if (viewMode != ViewMode.SLIDES) return
        presenting = enabled
        presentBack.isEnabled = enabled
        val controller = WindowInsetsControllerCompat(window, window.decorView)
        if (enabled) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                window.attributes = window.attributes.apply {
                    layoutInDisplayCutoutMode =
                        android.view.WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
                }
            }
            // Locks landscape using the sensor, hides system bars until a swipe brings them back,
            // and keeps the screen on.
            requestedOrientation = android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            controller.systemBarsBehavior =
                WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            controller.hide(WindowInsetsCompat.Type.systemBars())
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            toolbar.visibility = View.GONE
            warningText.visibility = View.GONE
            // Consumes every touch while presenting. On release, the left third goes back and the
            // right third goes forward. Example: on a 1200-pixel view, x below 400 goes back,
            // above 800 goes forward, and the middle does nothing.
            webView.setOnTouchListener { view, event ->
                if (event.action == MotionEvent.ACTION_UP) {
                    when {
                        event.x < view.width / 3f -> navigate(-1)
                        event.x > view.width - view.width / 3f -> navigate(1)
                    }
                }
                true
            }
            Toast.makeText(this, R.string.present_hint, Toast.LENGTH_SHORT).show()
        } else {
            // Undoes the orientation lock, cutout mode, keep-screen-on flag and hidden bars set
            // above, then shows the toolbar again.
            requestedOrientation = android.content.pm.ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                window.attributes = window.attributes.apply {
                    layoutInDisplayCutoutMode =
                        android.view.WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT
                }
            }
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            controller.show(WindowInsetsCompat.Type.systemBars())
            toolbar.visibility = View.VISIBLE
            // Touches reach the page again, so it scrolls and edge taps no longer turn slides.
            webView.setOnTouchListener(null)
        }
    }

    /**
     * Search runs inside the page through findNext. Passing true as the second argument searches
     * backwards. A blank term sends nothing.
     */
    private fun showSearch() {
        val input = DialogViews.input(this, getString(R.string.search_hint))
        DialogViews.builder(this)
            .setTitle(R.string.search)
            .setView(input.view)
            .setPositiveButton(R.string.search_next) { _, _ ->
                val term = input.text.trim()
                if (term.isNotEmpty()) {
                    // The term is wrapped by quote, so quotes, backslashes and newlines inside it
                    // cannot end the JavaScript string early.
                    webView.evaluateJavascript("findNext(${quote(term)})", null)
                }
            }
            .setNeutralButton(R.string.search_prev) { _, _ ->
                val term = input.text.trim()
                if (term.isNotEmpty()) {
                    webView.evaluateJavascript("findNext(${quote(term)}, true)", null)
                }
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    private fun promptEncryptPassword() {
        // Encryption needs a rendered PDF. For other documents only a toast is shown.
        if (currentPdfFile == null) {
            Toast.makeText(this, R.string.pdf_tool_failed, Toast.LENGTH_SHORT).show()
            return
        }
        val input = DialogViews.input(this, getString(R.string.pdf_password_set_hint), password = true)
        DialogViews.builder(this)
            .setTitle(R.string.tool_encrypt_title)
            .setMessage(R.string.pdf_encrypt_message)
            .setView(input.view)
            .setPositiveButton(R.string.confirm) { _, _ ->
                val password = input.text
                // Unlike the open prompt, a password made only of spaces is also rejected here.
                if (password.isBlank()) {
                    Toast.makeText(this, R.string.pdf_password_required, Toast.LENGTH_SHORT).show()
                    return@setPositiveButton
                }
                securePassword = password
                // Example: EXTRA_NAME "report.pdf" suggests "report-encrypted.pdf" in the picker.
                // showSavedResult later shows the same name.
                securePendingName = "${secureName()}-encrypted.pdf"
                createSecurePdf.launch(securePendingName)
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    /**
     * Drops only the last extension. "archive.tar.gz" gives "archive.tar", and ".pdf" gives a
     * blank stem, which becomes "document".
     */
    private fun secureName(): String = (
        intent.getStringExtra(EXTRA_NAME) ?: "document.pdf"
        ).substringBeforeLast('.').ifBlank { "document" }

    private fun askUnwatermarkSave() {
        // Prefers the rendered PDF, falls back to the cached original, and does nothing if neither
        // exists yet.
        val source = currentPdfFile ?: currentSourceFile ?: return
        val stem = (toolbar.title?.toString() ?: "document")
            .substringBeforeLast('.')
        unwatermarkSource = source
        unwatermarkName = "$stem-clean.pdf"
        createUnwatermarkPdf.launch(unwatermarkName)
    }

    /**
     * Shared by the encrypt flow only, which is why it shows securePendingName and reopens the
     * file under that name.
     */
    private fun showSavedResult(uri: Uri) {
        DialogViews.builder(this)
            .setTitle(R.string.pdf_tool_done)
            .setMessage(securePendingName)
            .setPositiveButton(R.string.open) { _, _ ->
                startActivity(Intent(this, PreviewActivity::class.java).apply {
                    putExtra(EXTRA_URI, uri.toString())
                    putExtra(EXTRA_NAME, securePendingName)
                })
            }
            .setNeutralButton(R.string.share) { _, _ -> shareUri(uri) }
            .setNegativeButton(R.string.close, null)
            .show()
    }

    private fun startEditing() {
        // The edit screens receive the original URI, not the cached copy. A DOCX is refused until
        // load has produced currentSourceFile.
        val uri = intent.getStringExtra(EXTRA_URI) ?: return
        val name = intent.getStringExtra(EXTRA_NAME) ?: "document"
        when (currentDocumentType) {
            DocumentType.DOCX -> {
                if (currentSourceFile == null) {
                    Toast.makeText(this, R.string.edit_docx_only, Toast.LENGTH_SHORT).show()
                    return
                }
                editLauncher.launch(Intent(this, EditActivity::class.java).apply {
                    putExtra(EXTRA_URI, uri)
                    putExtra(EXTRA_NAME, name)
                })
            }
            DocumentType.XLSX, DocumentType.PPTX, DocumentType.TEXT -> {
                editLauncher.launch(Intent(this, SimpleEditActivity::class.java).apply {
                    putExtra(EXTRA_URI, uri)
                    putExtra(EXTRA_NAME, name)
                })
            }
            else -> Toast.makeText(this, R.string.edit_docx_only, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Clears the PDF list and the page before reloading. Counters return to their starting values,
     * while zoom and night are kept.
     */
    private fun reloadOriginal() {
        val uri = intent.getStringExtra(EXTRA_URI) ?: return
        val name = intent.getStringExtra(EXTRA_NAME) ?: "document"
        // The adapter is released before the list drops it, so its resources are freed even though
        // the list no longer references it.
        pdfAdapter?.release()
        pdfAdapter = null
        pdfList.adapter = null
        webView.loadUrl("about:blank")
        pageCount = 0
        currentPage = 1
        errorText.visibility = View.GONE
        warningText.visibility = View.GONE
        progress.visibility = View.VISIBLE
        load(Uri.parse(uri), name)
    }

    private fun exportToPdf() = withReward {
        // The conversion screen reads the original URI itself. If the gate blocks the action or
        // the URI is missing, nothing starts.
        val uri = intent.getStringExtra(EXTRA_URI) ?: return@withReward
        val name = intent.getStringExtra(EXTRA_NAME) ?: "document"
        startActivity(Intent(this, OfficeToPdfActivity::class.java).apply {
            putExtra(EXTRA_URI, uri)
            putExtra(EXTRA_NAME, name)
        })
    }

    private fun withReward(action: () -> Unit) {
        // With the gate off, the action runs immediately. Otherwise ToolUnlock decides, and a
        // decline only shows a toast.
        if (!REWARD_GATE_ENABLED) return action()
        ToolUnlock.request(
            this,
            onAllowed = action,
            onDeclined = { Toast.makeText(this, R.string.rewarded_needed, Toast.LENGTH_SHORT).show() },
        )
    }

    private fun showExtractDialog() {
        showExtractDialogInternal()
    }

    private fun showExtractDialogInternal() {
        val source = currentPdfFile
        val total = currentPdfPages
        // Covers non-PDF documents and PDFs whose page count is still zero.
        if (source == null || total <= 0) {
            Toast.makeText(this, "仅 PDF 文档支持提取页面", Toast.LENGTH_SHORT).show()
            return
        }
        val input = DialogViews.input(
            this,
            getString(R.string.tool_extract_hint, total),
            text = "1-$total",
            inputType = InputType.TYPE_CLASS_PHONE
        )
        DialogViews.builder(this)
            .setTitle(R.string.tool_extract_title)
            .setMessage(getString(R.string.pdf_extract_message, total))
            .setView(input.view)
            .setPositiveButton(R.string.confirm) { _, _ ->
                when (val parsed = PageRange.parse(input.text, currentPdfPages)) {
                    is PageRange.Result.Ok -> {
                        pendingPages = parsed.pages
                        pendingName = suggestedName(parsed.pages)
                        createPdfDocument.launch(pendingName)
                    }
                    is PageRange.Result.Error ->
                        Toast.makeText(this, parsed.message, Toast.LENGTH_LONG).show()
                }
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    private fun suggestedName(pages: List<Int>): String {
        val title = toolbar.title?.toString() ?: "document"
        // Example: the title "report.pdf" gives "report-pages-" followed by PageRange.compact's
        // text for the chosen pages and ".pdf".
        val stem = title.substringBeforeLast('.')
        return "${stem}-pages-${PageRange.compact(pages)}.pdf"
    }

    private fun shareUri(uri: Uri) {
        val intent = Intent(Intent.ACTION_SEND).apply {
            // The type falls back to PDF because only saved PDF outputs are shared here.
            type = contentResolver.getType(uri) ?: "application/pdf"
            putExtra(Intent.EXTRA_STREAM, uri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        // runCatching keeps a failure to start the chooser from crashing the activity.
        runCatching { startActivity(Intent.createChooser(intent, getString(R.string.share))) }
    }

    private fun share() {
        val uri = intent.getStringExtra(EXTRA_URI) ?: return
        val send = Intent(Intent.ACTION_SEND).apply {
            // The wildcard type is used when the resolver cannot name the original document's
            // type.
            type = contentResolver.getType(Uri.parse(uri)) ?: "*/*"
            putExtra(Intent.EXTRA_STREAM, Uri.parse(uri))
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        runCatching { startActivity(Intent.createChooser(send, "分享文档")) }
    }

    /**
     * Example: He said "hi" followed by a newline becomes "He said \"hi\"\n" wrapped in double
     * quotes.
     */
    private fun quote(value: String): String =
        "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\""

    private fun showProgress(visible: Boolean) {
        progress.visibility = if (visible) View.VISIBLE else View.GONE
    }

    /**
     * Hides the spinner and puts the message in place of the preview. Views already made visible
     * are left as they are.
     */
    private fun showError(message: String) {
        progress.visibility = View.GONE
        errorText.visibility = View.VISIBLE
        errorText.text = message
        toolbar.subtitle = "无法预览"
    }

    override fun onDestroy() {
        // The adapter and the WebView are released before the executor is stopped. Jobs that
        // finish later are handled by the isDestroyed checks.
        pdfAdapter?.release()
        pdfAdapter = null
        webView.stopLoading()
        webView.destroy()
        // Interrupts any running background work. Results posted after this still reach the main
        // thread, where a load's render is skipped.
        executor.shutdownNow()
        super.onDestroy()
    }

    /**
     * Methods marked with JavascriptInterface are called by the page script off the UI thread.
     * Each one moves its field updates onto the UI thread with runOnUiThread.
     */
    inner class JsBridge {
        @JavascriptInterface
        fun onLayout(pages: Int, slides: Int, sheets: Int) {
            runOnUiThread {
                // Non-positive counts are ignored, so a partial report never resets a count that
                // is already known. The subtitle changes only in paged mode.
                if (pages > 0) pageCount = pages
                if (slides > 0) slideCount = slides
                when (viewMode) {
                    ViewMode.PAGED -> if (pages > 0) {
                        toolbar.subtitle = "分页视图 · $pages 页"
                    }
                    else -> Unit
                }
            }
        }

        @JavascriptInterface
        fun onPageChanged(page: Int) {
            // Floors the reported page at 1 so navigate's one-based arithmetic holds even if the
            // script reports 0.
            runOnUiThread { currentPage = page.coerceAtLeast(1) }
        }

        @JavascriptInterface
        fun onSlideChanged(index: Int, total: Int) {
            // Both values are stored as reported. Slide navigation itself asks the page to move
            // and does not read them.
            runOnUiThread {
                currentSlide = index
                slideCount = total
            }
        }

    }
}
