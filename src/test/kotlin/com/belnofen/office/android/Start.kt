package com.belnofen.office.android

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.view.View
import android.webkit.MimeTypeMap
import com.google.android.material.appbar.MaterialToolbar
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

/**
 * The README's start command (`mvn -q test -Dtest=Start [-Dopen=<file>]`): the host's part only.
 * Robolectric stands in for the device; the app runs from its manifest's launcher entry, or from
 * a VIEW intent for -Dopen's file as another app sends it, and each screen it reaches is printed
 * and saved as target/screen-<n>.png.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    private var shots = 0

    @Test
    fun start() {
        val open = System.getProperty("open")?.takeIf { it.isNotBlank() }?.let { File(it).absoluteFile }
        val intent = open?.let {
            val mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(it.extension.lowercase())
            AppFlow.viewIntent(it, mime ?: "application/octet-stream")
        }
        val main = AppFlow.start(intent, consent = null)
        show(main)
        if (ShadowDialog.getLatestDialog()?.isShowing == true) AppFlow.clickDialog()
        if (open != null) {
            val preview = AppFlow.next(main, PreviewActivity::class.java)
            AppFlow.waitFor { preview.findViewById<View>(R.id.progress).visibility != View.VISIBLE }
            // Pages and pictures arrive from worker threads a moment later.
            repeat(20) { AppFlow.idle(50); Thread.sleep(20) }
            show(preview)
            AppFlow.back(preview, main)
            show(main)
        }
    }

    private fun show(activity: Activity) {
        AppFlow.idle()
        val toolbar = activity.findViewById<MaterialToolbar>(R.id.toolbar)
        println("== ${activity.javaClass.simpleName}: ${toolbar?.title} | ${toolbar?.subtitle}")
        AppFlow.texts(activity.window.decorView).forEach { println("  $it") }
        val dialog = ShadowDialog.getLatestDialog()
        if (dialog?.isShowing == true) {
            println("  [dialog]")
            AppFlow.texts(dialog.window!!.decorView).forEach { println("    $it") }
        }
        ShadowToast.getTextOfLatestToast()?.let { println("  [toast] $it") }
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(Color.WHITE)
        root.draw(Canvas(bitmap))
        val png = File("target/screen-${++shots}.png")
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("  (saved ${png.path})")
    }
}
