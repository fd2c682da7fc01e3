/*
 * Turns a local PDF into a Word file, per-page images, per-page PDFs or a watermarked copy,
 * writing the output through the Storage Access Framework. Each public tool method stores the
 * source file, and the folder task or watermark text, in pending fields and then launches a system
 * picker that was registered at construction. The picker callback reads those fields and passes
 * the job to runThen, which marks the activity busy, runs the job on the worker thread and shows
 * the outcome as a toast on the UI thread. Because the pickers are registered in property
 * initializers, the coordinator must be created before the activity reaches STARTED.
 */
package com.belnofen.office.android.ui

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.documentfile.provider.DocumentFile
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.belnofen.office.android.PreviewActivity
import com.belnofen.office.android.R
import com.belnofen.office.android.core.FileUtils
import com.belnofen.office.android.core.pdf.PdfRasterizer
import com.belnofen.office.android.core.pdf.PdfToDocxConverter
import com.belnofen.office.android.core.pdf.PdfToolbox
import java.io.File
import java.util.concurrent.Executors

/** Runs the PDF export tools: PDF -> Word, PDF -> images, split PDF and watermark. */
class PdfExportCoordinator(
    private val activity: AppCompatActivity,
    private val onBusy: (Boolean) -> Unit,
) {
    /**
     * Shared by all three pickers and never cleared: each tool sets it just before launching, so a
     * cancelled picker leaves the previous file in place until the next launch overwrites it.
     */
    private var pendingSource: File? = null
    private var pendingFolderTask: FolderTask? = null
    /**
     * One worker thread, so exports run one at a time in the order they are submitted. It ends
     * when the activity is destroyed, once the jobs already submitted are done.
     */
    private val executor = Executors.newSingleThreadExecutor().also { executor ->
        activity.lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onDestroy(owner: LifecycleOwner) = executor.shutdown()
        })
    }
    private var lastTag = ""

    /**
     * On a returned URI, streams the converted DOCX into the new document; the converter's Result
     * becomes the toast text in runThen.
     */
    private val createDocx = activity.registerForActivityResult(
        ActivityResultContracts.CreateDocument(DOCX_MIME)
    ) { uri ->
        val source = pendingSource
        // A null URI means the picker was cancelled, so only the busy state is reset and no job is
        // queued.
        if (uri == null || source == null) return@registerForActivityResult onBusy(false)
        run("word") {
            val out = activity.contentResolver.openOutputStream(uri)
                ?: error("无法写入目标文件")
            out.use { PdfToDocxConverter.convert(source, it) }
        }
    }

    private val createPdf = activity.registerForActivityResult(
        ActivityResultContracts.CreateDocument("application/pdf")
    ) { uri ->
        val source = pendingSource
        // Read when the picker returns, so a job queued behind another export keeps the text
        // confirmed in its own dialog.
        val text = pendingWatermark
        if (uri == null || source == null) return@registerForActivityResult onBusy(false)
        runThen("watermark", {
            val out = activity.contentResolver.openOutputStream(uri) ?: error("无法写入目标文件")
            out.use { PdfToolbox.watermark(source, text, it) }
        }) { openResult(uri, FileUtils.displayName(activity, uri)) }
    }

    private var pendingWatermark = "One Office"

    private val outputTree = activity.registerForActivityResult(
        ActivityResultContracts.OpenDocumentTree()
    ) { tree ->
        val source = pendingSource
        // Read when the picker returns, like the source, so a later tool cannot change a queued
        // job.
        val task = pendingFolderTask
        if (tree == null || source == null) return@registerForActivityResult onBusy(false)
        run("folder") {
            val dir = DocumentFile.fromTreeUri(activity, tree) ?: error("无法访问所选目录")
            val mode = task ?: error("未知操作")
            // For "report.v2.pdf" the base is "report.v2", so split pages are named like
            // "report.v2_" followed by the page index.
            val base = stem(source)
            when (mode) {
                FolderTask.SPLIT -> {
                    var count = 0
                    // The callback runs once per page, and count tallies the pages handled for the
                    // done message.
                    PdfToolbox.splitPerPage(source) { index, bytes ->
                        val f = dir.createFile("application/pdf", "${base}_$index")
                            ?: error("无法创建第 $index 页文件")
                        activity.contentResolver.openOutputStream(f.uri)?.use { it.write(bytes) }
                        count++
                    }
                    // This String is the block's result, and runThen shows it as the toast through
                    // its String branch.
                    activity.getString(R.string.pdf_split_done, count)
                }
                FolderTask.IMAGES -> {
                    var count = 0
                    PdfRasterizer.render(source, PdfRasterizer.Quality.HIGH) { index, _, bitmap ->
                        val f = dir.createFile("image/png", "${base}_p$index")
                            ?: error("无法创建第 $index 页图片")
                        activity.contentResolver.openOutputStream(f.uri)
                            ?.use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                        count++
                    }
                    activity.getString(R.string.pdf_image_done, count)
                }
            }
        }
    }

    /**
     * Selects which job the shared folder-picker callback runs.
     */
    private enum class FolderTask { SPLIT, IMAGES }

    fun toWord(source: File) {
        pendingSource = source
        createDocx.launch("${stem(source)}.docx")
    }

    fun toImages(source: File) {
        pendingSource = source
        pendingFolderTask = FolderTask.IMAGES
        // Null opens the tree picker without a starting location.
        outputTree.launch(null)
    }

    fun split(source: File) {
        pendingSource = source
        pendingFolderTask = FolderTask.SPLIT
        outputTree.launch(null)
    }

    /** Asks for watermark text, then opens the SAF picker to create the output PDF. */
    fun watermark(source: File) {
        val input = DialogViews.input(activity, activity.getString(R.string.tool_watermark_hint), text = "One Office")
        DialogViews.builder(activity)
            .setTitle(R.string.tool_watermark_title)
            .setMessage(R.string.pdf_watermark_message)
            .setView(input.view)
            .setPositiveButton(R.string.confirm) { _, _ ->
                pendingWatermark = input.text.trim().ifBlank { "One Office" }
                pendingSource = source
                createPdf.launch("${stem(source)}-watermark.pdf")
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    private fun run(tag: String, block: () -> Any) = runThen(tag, block, null)

    /**
     * Sets busy on the calling thread and queues the block on the single worker thread.
     * runCatching captures any Throwable, including those from error(), and the outcome is posted
     * back to the UI thread, where busy is cleared before any toast. onDone runs only on success.
     */
    private fun runThen(tag: String, block: () -> Any, onDone: (() -> Unit)?) {
        onBusy(true)
        executor.execute {
            val result = runCatching { block() }
            activity.runOnUiThread {
                onBusy(false)
                result.onSuccess { value ->
                    val message = when (value) {
                        is PdfToDocxConverter.Result -> activity.getString(
                            R.string.pdf_to_word_done, value.pages, value.paragraphs, value.tables
                        )
                        is String -> value
                        else -> activity.getString(R.string.pdf_tool_done)
                    }
                    Toast.makeText(activity, message, Toast.LENGTH_SHORT).show()
                    onDone?.invoke()
                }.onFailure {
                    Toast.makeText(
                        activity,
                        activity.getString(R.string.pdf_tool_failed, it.message ?: ""),
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
        }
        lastTag = tag
    }

    fun openResult(uri: Uri, name: String) {
        // The URI is passed as a string extra, together with the display name.
        val intent = Intent(activity, PreviewActivity::class.java)
            .putExtra(PreviewActivity.EXTRA_URI, uri.toString())
            .putExtra(PreviewActivity.EXTRA_NAME, name)
        activity.startActivity(intent)
    }

    /**
     * "notes.pdf" gives "notes", a name with no dot is kept whole, and ".pdf" gives an empty
     * string, which becomes "document".
     */
    private fun stem(file: File): String =
        file.name.substringBeforeLast('.').ifBlank { "document" }

    companion object {
        private const val DOCX_MIME =
            "application/vnd.openxmlformats-officedocument.wordprocessingml.document"
    }
}
