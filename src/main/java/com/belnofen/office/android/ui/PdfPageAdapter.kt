package com.belnofen.office.android.ui

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.belnofen.office.android.R
import java.io.File
import java.util.concurrent.Executors

/**
 * The pages of one PDF, each rendered off the main thread to a bitmap as wide as the base width
 * times the zoom. Rendered pages are cached until the zoom changes or [release] is called.
 */
class PdfPageAdapter(
    private val file: File,
    private val pageCount: Int,
    private val baseWidth: Int,
) : RecyclerView.Adapter<PdfPageAdapter.VH>() {

    class VH(view: View) : RecyclerView.ViewHolder(view) {
        val image: ImageView = view.findViewById(R.id.pageImage)
    }

    private val executor = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())
    private val cache = HashMap<Int, Bitmap>()
    private var zoom = 1f
    /** Bumped by every zoom change and by release(), so renders started before it are dropped. */
    private var generation = 0
    private var descriptor: ParcelFileDescriptor? = null
    private var renderer: PdfRenderer? = null

    override fun getItemCount(): Int = pageCount

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
        VH(LayoutInflater.from(parent.context).inflate(R.layout.item_pdf_page, parent, false))

    override fun onBindViewHolder(holder: VH, position: Int) {
        val width = currentWidth()
        holder.image.tag = position
        val cached = cache[position]
        if (cached != null) {
            holder.image.setImageBitmap(cached)
            return
        }
        // An A4-shaped blank holds the page's place until its bitmap arrives.
        holder.image.setImageBitmap(null)
        holder.image.minimumHeight = (width * 1.414f).toInt()
        val gen = generation
        executor.execute {
            val bitmap = runCatching { render(position, width) }.getOrNull() ?: return@execute
            main.post {
                if (gen != generation) return@post
                cache[position] = bitmap
                if (holder.image.tag == position) {
                    holder.image.minimumHeight = 0
                    holder.image.setImageBitmap(bitmap)
                }
            }
        }
    }

    /** Re-renders at the new width: the [visible] pages at once, the others when they are bound. */
    fun setZoom(zoom: Float, visible: List<Int> = emptyList()) {
        if (zoom == this.zoom) return
        this.zoom = zoom
        generation++
        cache.clear()
        if (visible.isEmpty()) notifyDataSetChanged()
        else visible.filter { it in 0 until pageCount }.forEach { notifyItemChanged(it) }
    }

    /** Closes the renderer and drops the cached pages; the adapter shows nothing after this. */
    fun release() {
        generation++
        cache.clear()
        executor.execute { closeRenderer() }
        executor.shutdown()
    }

    private fun currentWidth(): Int = (baseWidth * zoom).toInt().coerceAtLeast(1)

    /** Runs on the executor, the only thread that touches the renderer. */
    private fun render(index: Int, width: Int): Bitmap {
        val pdf = renderer ?: ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY).let { fd ->
            descriptor = fd
            PdfRenderer(fd).also { renderer = it }
        }
        pdf.openPage(index).use { page ->
            val height = (width.toFloat() * page.height / page.width.coerceAtLeast(1)).toInt().coerceAtLeast(1)
            val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            bitmap.eraseColor(Color.WHITE)
            page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
            return bitmap
        }
    }

    private fun closeRenderer() {
        runCatching { renderer?.close() }
        runCatching { descriptor?.close() }
        renderer = null
        descriptor = null
    }
}
