/*
 * Holds the image being edited in working, shows it in markup, and keeps up to three earlier
 * versions in history for undo. The source is decoded and downscaled on a single background
 * executor. Each inpaint also runs there, and on success it pushes the old bitmap, replaces
 * working and sets dirty. Undo first removes marks drawn on the MarkupView and steps back through
 * history only when no marks remain. Saving writes working as PNG to a user-chosen document on the
 * same executor.
 */
package com.belnofen.office.android

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.appbar.MaterialToolbar
import com.belnofen.office.android.core.img.ImageInpainter
import com.belnofen.office.android.ui.MarkupView
import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Удаляет отмеченные области с изображения. Пользователь закрашивает их кистью,
 * инструмент заполняет (inpaint) область — см. [ImageInpainter]. Результат уходит в PNG
 * через системный «Сохранить как» (оригинал не перезаписывается). Путь — из
 * [EXTRA_PATH].
 */
class ImageWatermarkActivity : AppCompatActivity() {

    private lateinit var markup: MarkupView
    private lateinit var progress: ProgressBar
    private lateinit var removeButton: Button

    /**
     * Current image; it stays null until the background decode finishes, so inpaint and save do
     * nothing before then.
     */
    private var working: Bitmap? = null
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()
    private var sourcePath = ""
    /**
     * Earlier versions, oldest first, capped at three by applyInpaint.
     */
    private val history = ArrayDeque<Bitmap>()
    /**
     * Set by each successful inpaint and recomputed on undo.
     */
    private var dirty = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_image_watermark)

        markup = findViewById(R.id.markup)
        progress = findViewById(R.id.progress)
        removeButton = findViewById(R.id.btnRemove)
        findViewById<MaterialToolbar>(R.id.toolbar).setNavigationOnClickListener { finish() }

        sourcePath = intent.getStringExtra(EXTRA_PATH).orEmpty()
        // A blank path or a file that does not exist closes the screen before any decoding is
        // queued.
        if (sourcePath.isBlank() || !File(sourcePath).exists()) {
            Toast.makeText(this, R.string.unwatermark_no_image, Toast.LENGTH_SHORT).show()
            finish(); return
        }

        executor.execute {
            val bmp = decode(sourcePath)
            runOnUiThread {
                if (bmp == null) {
                    Toast.makeText(this, R.string.unwatermark_no_image, Toast.LENGTH_SHORT).show()
                    finish(); return@runOnUiThread
                }
                working = bmp
                markup.bitmap = bmp
            }
        }

        findViewById<Button>(R.id.btnUndo).setOnClickListener {
            if (markup.hasMarks) {
                markup.undo()
            } else if (history.isNotEmpty()) {
                val previous = history.removeLast()
                working = previous
                markup.bitmap = previous
                // dirty stays true only while older versions remain.
                dirty = history.isNotEmpty()
                Toast.makeText(this, R.string.unwatermark_undo_done, Toast.LENGTH_SHORT).show()
            }
        }
        findViewById<Button>(R.id.btnSave).setOnClickListener {
            // Saving is allowed after an inpaint or when no marks are pending. With unapplied
            // marks and no inpaint result, the user is asked to apply them first.
            if (dirty || !markup.hasMarks) createImage.launch("unwatermark-${System.currentTimeMillis()}.png")
            else Toast.makeText(this, R.string.unwatermark_apply_first, Toast.LENGTH_SHORT).show()
        }
        removeButton.setOnClickListener { applyInpaint() }
    }

    private fun applyInpaint() {
        val src = working ?: return
        val mask = markup.exportMask()
        // A null mask stops here with a prompt to mark areas.
        if (mask == null) { Toast.makeText(this, R.string.unwatermark_need_marks, Toast.LENGTH_SHORT).show(); return }
        progress.visibility = View.VISIBLE
        // The button stays disabled until the result arrives, so a second inpaint cannot be queued
        // meanwhile.
        removeButton.isEnabled = false
        executor.execute {
            // Any exception from the inpainter becomes null and is reported as a failure, leaving
            // the current image untouched.
            val out = runCatching { ImageInpainter.inpaint(src, mask, src.width, src.height) }.getOrNull()
            runOnUiThread {
                progress.visibility = View.GONE
                removeButton.isEnabled = true
                if (out == null) { Toast.makeText(this, R.string.pdf_tool_failed, Toast.LENGTH_SHORT).show(); return@runOnUiThread }
                // The replaced image is kept for undo, and once more than three are stored the
                // oldest is dropped.
                working?.let { history.addLast(it); while (history.size > 3) history.removeFirst() }
                working = out
                markup.bitmap = out
                dirty = true
                Toast.makeText(this, R.string.unwatermark_done, Toast.LENGTH_SHORT).show()
            }
        }
    }

    private val createImage: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.CreateDocument("image/png")) { dest ->
            val out = dest ?: return@registerForActivityResult
            val bmp = working ?: return@registerForActivityResult
            progress.visibility = View.VISIBLE
            executor.execute {
                val ok = runCatching {
                    // A null output stream counts as failure; otherwise the result is compress's
                    // own success flag.
                    contentResolver.openOutputStream(out)?.use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) } ?: false
                }.getOrDefault(false)
                runOnUiThread {
                    progress.visibility = View.GONE
                    Toast.makeText(this, if (ok) R.string.unwatermark_saved else R.string.pdf_tool_failed, Toast.LENGTH_SHORT).show()
                }
            }
        }

    /**
     * Reads only the dimensions first. It then decodes with a power-of-two sample size, which
     * doubles while halving again would still leave the longest side at or above MAX_SIDE. For
     * 5000x3000, 5000/2=2500 is at least 2400 so the sample becomes 2, and 5000/4=1250 stops the
     * loop, giving 2500x1500.
     */
    private fun decode(path: String): Bitmap? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(path, bounds)
        if (bounds.outWidth <= 0) return null
        var sample = 1
        while (maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= MAX_SIDE) sample *= 2
        val opts = BitmapFactory.Options().apply { inSampleSize = sample; inPreferredConfig = Bitmap.Config.ARGB_8888 }
        val b = BitmapFactory.decodeFile(path, opts) ?: return null
        // Returns a mutable ARGB_8888 bitmap, copying it when the decoder gave an immutable one.
        return if (b.isMutable) b else b.copy(Bitmap.Config.ARGB_8888, true)
    }

    private fun dp(v: Int) = v * resources.displayMetrics.density

    override fun onDestroy() {
        super.onDestroy()
        executor.shutdownNow()
        runCatching { Uri.parse(sourcePath) }
    }

    companion object {
        const val EXTRA_PATH = "extra_path"
        private const val MAX_SIDE = 2400
    }
}
