// Stand-in for the host's android.graphics.pdf.PdfRenderer and its Page, not the app's code.
// Under Robolectric the framework class cannot open any PDF (its native PDF library is missing),
// so these shadows read the file behind the descriptor with pdfbox-android instead. They keep the
// framework's contract: an encrypted PDF throws SecurityException, an unreadable one IOException,
// a page index out of range IllegalArgumentException, a second open page IllegalStateException
// (the rule of API 21-34; SDK 35's own code no longer checks it), and the renderer closes the
// descriptor it was given when it closes. Page sizes are the crop box in points (a 90/270 degree
// rotation swaps them). Page.render draws the page with pdfbox-android's own renderer, which
// paints real pixels under graphicsMode=NATIVE. pdfbox reads its font data (AFM metrics, CMaps,
// the fallback font) from the app's assets; where the test app lacks them, rendering a page with
// text throws FileNotFoundException, while paths and images still draw.
package com.belnofen.office.android.stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.encryption.InvalidPasswordException
import com.tom_roush.pdfbox.rendering.ImageType
import com.tom_roush.pdfbox.rendering.PDFRenderer
import java.io.FileInputStream
import java.io.IOException
import java.nio.ByteBuffer
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@Implements(PdfRenderer::class)
class ShadowPdfRenderer {
    @RealObject
    private lateinit var real: PdfRenderer
    private var input: ParcelFileDescriptor? = null
    internal var document: PDDocument? = null
    internal var openPage: PdfRenderer.Page? = null

    @Implementation
    protected fun __constructor__(input: ParcelFileDescriptor?) {
        this.input = input ?: throw NullPointerException("File descriptor cannot be null!")
        if (!PDFBoxResourceLoader.isReady()) PDFBoxResourceLoader.init(RuntimeEnvironment.getApplication())
        document = try {
            PDDocument.load(readAll(input))
        } catch (e: InvalidPasswordException) {
            input.close()
            throw SecurityException("Password required to access document")
        } catch (e: Exception) {
            input.close()
            throw IOException("Unable to load the document!", e)
        }
    }

    /** Reads the whole file from offset 0 without moving or closing the caller's descriptor. */
    private fun readAll(input: ParcelFileDescriptor): ByteArray {
        val channel = FileInputStream(input.fileDescriptor).channel
        val buffer = ByteBuffer.allocate(channel.size().toInt())
        while (buffer.hasRemaining() && channel.read(buffer, buffer.position().toLong()) >= 0) Unit
        return buffer.array()
    }

    internal fun document(): PDDocument = document ?: throw IllegalStateException("Document already closed")

    @Implementation
    protected fun getPageCount(): Int = document().numberOfPages

    @Implementation
    protected fun openPage(index: Int): PdfRenderer.Page {
        if (openPage != null) throw IllegalStateException("Current page not closed")
        if (index !in 0 until document().numberOfPages) throw IllegalArgumentException("Invalid page index")
        return ReflectionHelpers.callConstructor(
            PdfRenderer.Page::class.java,
            ClassParameter.from(PdfRenderer::class.java, real),
            ClassParameter.from(Int::class.javaPrimitiveType, index),
        ).also { openPage = it }
    }

    @Implementation
    protected fun close() {
        document().close()
        document = null
        openPage = null
        input?.close()
        input = null
    }
}

@Implements(PdfRenderer.Page::class)
class ShadowPdfRendererPage {
    private lateinit var renderer: ShadowPdfRenderer
    private var index = -1
    private var width = 0
    private var height = 0

    @Implementation
    protected fun __constructor__(owner: PdfRenderer, index: Int) {
        renderer = Shadow.extract(owner)
        this.index = index
        val page = renderer.document().getPage(index)
        val box = page.cropBox
        val turned = page.rotation % 180 != 0
        width = (if (turned) box.height else box.width).toInt()
        height = (if (turned) box.width else box.height).toInt()
    }

    @Implementation
    protected fun getIndex(): Int = index

    @Implementation
    protected fun getWidth(): Int = width

    @Implementation
    protected fun getHeight(): Int = height

    /** Draws the page as the framework does: scaled to [destClip] (or the bitmap) unless [transform] is given. */
    @Implementation
    protected fun render(destination: Bitmap, destClip: Rect?, transform: Matrix?, renderMode: Int) {
        val document = renderer.document()
        check(index >= 0) { "Page already closed" }
        require(destination.config == Bitmap.Config.ARGB_8888) { "Unsupported pixel format" }
        require(renderMode == PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY || renderMode == PdfRenderer.Page.RENDER_MODE_FOR_PRINT) { "Unsupported render mode" }
        val clip = destClip ?: Rect(0, 0, destination.width, destination.height)
        require(Rect(0, 0, destination.width, destination.height).contains(clip)) { "destClip not in bounds" }
        val matrix = transform ?: Matrix().apply {
            postScale(clip.width().toFloat() / width, clip.height().toFloat() / height)
            postTranslate(clip.left.toFloat(), clip.top.toFloat())
        }
        val image = PDFRenderer(document).renderImage(index, matrix.mapRadius(1f), ImageType.ARGB)
        val page = RectF(0f, 0f, width.toFloat(), height.toFloat())
        Canvas(destination).apply {
            clipRect(clip)
            concat(matrix)
            drawBitmap(image, null, page, Paint(Paint.FILTER_BITMAP_FLAG))
        }
        image.recycle()
    }

    @Implementation
    protected fun close() {
        check(index >= 0) { "Page already closed" }
        index = -1
        renderer.openPage = null
    }
}
