/*
 * Converts one Office document, passed as a Uri string and display name in the launching intent,
 * into a PDF saved under Downloads. onCreate checks the intent and calls generate, which on a
 * background thread copies the source to cache, renders it into a temporary file, copies that into
 * MediaStore and deletes the temporary file. The outcome is posted back to the main thread as a
 * dialog or a toast, after which the screen finishes.
 */
package com.belnofen.office.android

import android.content.ContentValues
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.appbar.MaterialToolbar
import com.belnofen.office.android.core.FileUtils
import com.belnofen.office.android.core.pdf.DocxPdfRenderer
import com.belnofen.office.android.core.pdf.OfficeToPdfConverter
import com.belnofen.office.android.ui.DialogViews
import java.io.File
import java.io.OutputStream
import java.util.concurrent.Executors

/**
 * Converts an Office document to PDF and saves the result to Downloads.
 */
class OfficeToPdfActivity : AppCompatActivity() {

    /**
     * A single worker thread keeps the conversion off the main thread; onDestroy stops it with
     * shutdownNow.
     */
    private val executor = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())
    private lateinit var progress: View
    private lateinit var status: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_office_to_pdf)
        val toolbar = findViewById<MaterialToolbar>(R.id.toolbar)
        toolbar.setNavigationOnClickListener { finish() }

        progress = findViewById(R.id.progress)
        status = findViewById(R.id.status)

        // A missing Uri extra ends the screen at once with a failure toast; a missing name falls
        // back to "document", which has no extension and so goes to the Word renderer.
        val uri = intent.getStringExtra(EXTRA_URI)?.let { Uri.parse(it) }
        val name = intent.getStringExtra(EXTRA_NAME) ?: "document"
        if (uri == null) {
            Toast.makeText(this, R.string.word_to_pdf_failed, Toast.LENGTH_SHORT).show()
            finish(); return
        }
        toolbar.title = name
        toolbar.subtitle = getString(R.string.word_to_pdf_subtitle)
        generate(uri, name)
    }

    private fun generate(uri: Uri, name: String) {
        // Drops only the last extension: "report.v2.docx" gives "report.v2.pdf", a name without a
        // dot is kept whole, and ".docx" leaves a blank base that becomes "document.pdf".
        val base = name.substringBeforeLast('.').ifBlank { "document" }
        val outName = "$base.pdf"
        executor.execute {
            // runCatching captures any exception from copying, rendering or saving, so failures
            // reach the main thread as a Result instead of ending the worker task.
            val result = runCatching {
                val src = FileUtils.copyToCache(this, uri, name)
                // The timestamp keeps temporary names apart between runs; the file sits in the app
                // cache and the finally block deletes it whether saving succeeds or throws.
                val tmp = File(cacheDir, "office2pdf-${System.currentTimeMillis()}.pdf")
                try {
                    val pages = tmp.outputStream().use { out -> render(src, name, out) }
                    val saved = saveToDownloads(tmp, outName)
                    // Pairs the MediaStore Uri, null when the insert returned nothing, with the
                    // page count from the renderer for the success dialog.
                    saved to pages
                } finally {
                    tmp.delete()
                }
            }
            // Views are touched only on the main thread, and not at all once the screen is gone.
            main.post {
                if (isDestroyed) return@post
                progress.visibility = View.GONE
                result.onSuccess { (out, pages) ->
                    status.text = getString(R.string.word_to_pdf_done)
                    DialogViews.builder(this)
                        .setTitle(R.string.word_to_pdf_done)
                        .setMessage(getString(R.string.word_to_pdf_saved, outName, FOLDER, pages))
                        .setPositiveButton(R.string.open) { _, _ ->
                            if (out != null) {
                                // With no saved Uri the Open button only closes the screen;
                                // otherwise the Uri goes to the preview as a string under this
                                // class's own extra keys.
                                startActivity(Intent(this, PreviewActivity::class.java).apply {
                                    putExtra(EXTRA_URI, out.toString())
                                    putExtra(EXTRA_NAME, outName)
                                })
                            }
                            finish()
                        }
                        .setNegativeButton(R.string.close) { _, _ -> finish() }
                        .show()
                }
                result.onFailure { e ->
                    Toast.makeText(this,
                        getString(R.string.pdf_tool_failed, e.message ?: ""),
                        Toast.LENGTH_LONG).show()
                    finish()
                }
            }
        }
    }

    /** Routes the source to the matching converter by extension; anything that is
     *  not a spreadsheet or presentation goes to [DocxPdfRenderer]. Returns page count. */
    private fun render(src: File, name: String, out: OutputStream): Int {
        // The extension is matched case-insensitively: "Book.XLSM" goes to excelToPdf, while a
        // name with no dot yields an empty string and reaches the Word renderer.
        return when (name.substringAfterLast('.', "").lowercase()) {
            "xlsx", "xlsm" -> OfficeToPdfConverter.excelToPdf(src, out)
            "pptx", "pptm" -> OfficeToPdfConverter.pptToPdf(src, out)
            else           -> DocxPdfRenderer.render(src, out)
        }
    }

    private fun saveToDownloads(src: File, name: String): Uri? {
        val values = ContentValues().apply {
            put(MediaStore.Downloads.DISPLAY_NAME, name)
            put(MediaStore.Downloads.MIME_TYPE, "application/pdf")
            // RELATIVE_PATH puts the file in the FOLDER subfolder of the shared Downloads
            // collection rather than at its top level.
            put(MediaStore.Downloads.RELATIVE_PATH, "${Environment.DIRECTORY_DOWNLOADS}/$FOLDER")
        }
        // A null insert result returns null without writing anything, and the caller still shows
        // the success dialog, just without a file to open.
        val out = contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values) ?: return null
        contentResolver.openOutputStream(out)?.use { stream ->
            src.inputStream().use { it.copyTo(stream) }
        }
        return out
    }

    /**
     * shutdownNow interrupts a running conversion; a result it still posts is ignored because the
     * callback checks isDestroyed first.
     */
    override fun onDestroy() { executor.shutdownNow(); super.onDestroy() }

    companion object {
        const val EXTRA_URI = "extra_uri"
        const val EXTRA_NAME = "extra_name"
        private const val FOLDER = "OneOffice"
    }
}
