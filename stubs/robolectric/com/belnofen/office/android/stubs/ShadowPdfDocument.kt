// Stand-in for the host's android.graphics.pdf.PdfDocument, not the app's code. Under Robolectric
// the framework's native PDF writer is missing, so every document counts as closed at once. This
// shadow replaces only the native part: each page's canvas draws into a bitmap of the page's size
// (1 px per point), and writeTo writes a real PDF with pdfbox-android, one page per finished page,
// of that size in points, holding that page's bitmap as a lossless image. The framework's own
// Java code still does the checks ("document is closed!", "Current page not finished!",
// "invalid page"). The written pages are images, not the vector text the framework would write.
package com.belnofen.office.android.stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.pdf.PdfDocument
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.PDPage
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle
import com.tom_roush.pdfbox.pdmodel.graphics.image.LosslessFactory
import java.io.ByteArrayOutputStream
import java.io.OutputStream
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@Implements(PdfDocument::class)
class ShadowPdfDocument {
    @RealObject
    private lateinit var real: PdfDocument
    private var current: Bitmap? = null
    private val finished = ArrayList<Bitmap>()

    /** Any non-zero handle keeps the framework's "closed" checks quiet until close(). */
    @Implementation
    protected fun nativeCreateDocument(): Long = 1L

    @Implementation
    protected fun startPage(info: PdfDocument.PageInfo?): PdfDocument.Page {
        ReflectionHelpers.callInstanceMethod<Any?>(real, "throwIfClosed")
        ReflectionHelpers.callInstanceMethod<Any?>(real, "throwIfCurrentPageNotFinished")
        requireNotNull(info) { "page cannot be null" }
        val bitmap = Bitmap.createBitmap(info.pageWidth, info.pageHeight, Bitmap.Config.ARGB_8888)
        val page = ReflectionHelpers.callConstructor(
            PdfDocument.Page::class.java,
            ClassParameter.from(Canvas::class.java, Canvas(bitmap)),
            ClassParameter.from(PdfDocument.PageInfo::class.java, info),
        )
        ReflectionHelpers.setField(real, "mCurrentPage", page)
        current = bitmap
        return page
    }

    /** Called by the framework's finishPage once it has checked that the page is the open one. */
    @Implementation
    protected fun nativeFinishPage(document: Long) {
        current?.let { finished.add(it) }
        current = null
    }

    @Implementation
    protected fun nativeWriteTo(document: Long, out: OutputStream, chunk: ByteArray) {
        PDDocument().use { pdf ->
            finished.forEach { bitmap ->
                val w = bitmap.width.toFloat()
                val h = bitmap.height.toFloat()
                val page = PDPage(PDRectangle(w, h)).also { pdf.addPage(it) }
                val image = LosslessFactory.createFromImage(pdf, bitmap)
                PDPageContentStream(pdf, page).use { it.drawImage(image, 0f, 0f, w, h) }
            }
            // pdfbox closes the stream it saves to; the framework leaves it open.
            out.write(ByteArrayOutputStream().also { pdf.save(it) }.toByteArray())
        }
    }

    @Implementation
    protected fun nativeClose(document: Long) {
        finished.forEach { it.recycle() }
        finished.clear()
    }
}
