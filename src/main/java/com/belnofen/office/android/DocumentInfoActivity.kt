/*
 * Displays details of one document whose URI and display name arrive as intent extras. onCreate
 * shows the name and a loading state at once, then loads a DocInfo through DocumentInfoLoader on a
 * single background thread and hands it back to the UI thread. bind fills the type line, icon and
 * read hint, then builds the detail list as label/value rows with dividers, made in code by row.
 * The executor is shut down in onDestroy, and the UI callback does nothing once the activity is
 * finishing or destroyed.
 */
package com.belnofen.office.android

import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.google.android.material.appbar.MaterialToolbar
import com.belnofen.office.android.core.DocInfo
import com.belnofen.office.android.core.DocTypeIcons
import com.belnofen.office.android.core.DocumentInfoLoader
import com.belnofen.office.android.core.TextUtil
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class DocumentInfoActivity : AppCompatActivity() {

    /**
     * One worker thread, so loads run one at a time off the main thread; it is stopped in
     * onDestroy.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_document_info)

        val uriStr = intent.getStringExtra(EXTRA_URI)
        // A missing name falls back to the literal "document"; a missing URI closes the activity
        // right after the toolbar is wired.
        val name = intent.getStringExtra(EXTRA_NAME) ?: "document"

        findViewById<MaterialToolbar>(R.id.toolbar).setNavigationOnClickListener { finish() }
        if (uriStr == null) { finish(); return }
        val uri = Uri.parse(uriStr)

        findViewById<TextView>(R.id.name).text = name
        findViewById<TextView>(R.id.type).text = getString(R.string.doc_info_loading)
        findViewById<View>(R.id.progress).visibility = View.VISIBLE

        executor.execute {
            val info = DocumentInfoLoader.load(this, uri, name)
            runOnUiThread {
                // The load may finish after the user has left, and the result is then dropped
                // instead of touching views.
                if (isFinishing || isDestroyed) return@runOnUiThread
                findViewById<View>(R.id.progress).visibility = View.GONE
                bind(info)
            }
        }
    }

    private fun bind(info: DocInfo) {
        findViewById<TextView>(R.id.type).text =
            getString(R.string.doc_info_type_value, info.typeLabel, info.mime)
        findViewById<ImageView>(R.id.icon).setImageResource(DocTypeIcons.forName(info.name))
        findViewById<TextView>(R.id.readHint).visibility =
            if (info.readable) View.GONE else View.VISIBLE

        val rows = ArrayList<Pair<String, String>>()
        rows.add(getString(R.string.doc_info_name) to info.name)
        rows.add(getString(R.string.doc_info_size) to TextUtil.humanSize(info.sizeBytes))
        rows.add(getString(R.string.doc_info_modified) to DocumentInfoLoader.formatTime(info.lastModified))
        // Creation time is shown only when positive, so 0 or less leaves that row out; size,
        // modified time and location always appear.
        if (info.createdAt > 0) rows.add(getString(R.string.doc_info_created) to DocumentInfoLoader.formatTime(info.createdAt))
        rows.add(getString(R.string.doc_info_location) to info.location)

        val list = findViewById<LinearLayout>(R.id.detailList)
        // Clearing first keeps a repeated bind from stacking duplicate rows.
        list.removeAllViews()
        rows.forEachIndexed { i, (label, value) ->
            list.addView(row(label, value, i == rows.lastIndex))
        }
    }

    /**
     * Builds one horizontal row in which label and value split the width 38/62 by weight. Every
     * row but the last is wrapped in a vertical layout with a 1px divider below, inset 20dp on
     * both sides.
     */
    private fun row(label: String, value: String, last: Boolean): View {
        val ctx = this
        val wrap = LinearLayout(ctx).apply {
            orientation = LinearLayout.HORIZONTAL
            setPadding(dp(20), dp(14), dp(20), dp(14))
        }
        wrap.addView(TextView(ctx).apply {
            text = label
            setTextColor(ContextCompat.getColor(ctx, R.color.text_secondary))
            textSize = 14f
            layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 0.38f)
        })
        wrap.addView(TextView(ctx).apply {
            text = value
            setTextColor(ContextCompat.getColor(ctx, R.color.text_primary))
            textSize = 14f
            setTextIsSelectable(true)
            layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 0.62f)
        })
        if (last) return wrap
        val divider = View(ctx).apply {
            setBackgroundColor(ContextCompat.getColor(ctx, R.color.outline))
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1).apply {
                marginStart = dp(20); marginEnd = dp(20)
            }
        }
        return LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            addView(wrap); addView(divider)
        }
    }

    /**
     * Converts dp to pixels with truncation, e.g. 14dp at density 2.75 gives 38.5, stored as 38.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    override fun onDestroy() {
        super.onDestroy(); executor.shutdownNow()
    }

    companion object {
        const val EXTRA_URI = "extra_uri"
        const val EXTRA_NAME = "extra_name"
    }
}
