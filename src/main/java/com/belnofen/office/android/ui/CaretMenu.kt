package com.belnofen.office.android.ui

import android.content.Context
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.PopupWindow
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.google.android.material.appbar.MaterialToolbar
import com.belnofen.office.android.R

/**
 * A small card of actions that drops from the view it was opened on, with a caret pointing at that
 * view. Screens pass the items; a tap closes the card and reports the item's id.
 */
class CaretMenu(private val context: Context) {

    data class Item(val id: Int, val title: String)

    private var popup: PopupWindow? = null

    fun show(anchor: View, items: List<Item>, onSelect: (Int) -> Unit) {
        popup?.dismiss()
        val card = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            background = ContextCompat.getDrawable(context, R.drawable.bg_caret_card)
            setPadding(0, dp(6), 0, dp(6))
        }
        val window = PopupWindow(context)
        for (item in items) {
            card.addView(TextView(context).apply {
                text = item.title
                textSize = 15f
                setTextColor(ContextCompat.getColor(context, R.color.text_primary))
                minWidth = dp(168)
                setPadding(dp(18), dp(12), dp(24), dp(12))
                isClickable = true
                setOnClickListener {
                    window.dismiss()
                    onSelect(item.id)
                }
            })
        }
        val caret = ImageView(context).apply { setImageResource(R.drawable.ic_caret_up) }
        val content = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.END
            addView(caret, LinearLayout.LayoutParams(dp(16), dp(8)).apply { marginEnd = dp(14) })
            addView(card, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }
        window.contentView = content
        window.width = ViewGroup.LayoutParams.WRAP_CONTENT
        window.height = ViewGroup.LayoutParams.WRAP_CONTENT
        window.isFocusable = true
        window.isOutsideTouchable = true
        window.setBackgroundDrawable(null)
        window.elevation = dp(8).toFloat()
        popup = window
        // Right edges lined up, so the caret stands under the anchor.
        window.showAsDropDown(anchor, 0, 0, Gravity.END)
    }

    private fun dp(v: Int) = (v * context.resources.displayMetrics.density).toInt()

    companion object {
        /** Adds the toolbar's "more" action; [onClick] gets the action's view to anchor a menu on. */
        fun addMoreAction(toolbar: MaterialToolbar, id: Int, onClick: (View) -> Unit) {
            toolbar.menu.add(0, id, 0, R.string.item_menu).apply {
                setIcon(R.drawable.ic_more_vert)
                setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
                setOnMenuItemClickListener {
                    onClick(toolbar.findViewById(id) ?: toolbar)
                    true
                }
            }
        }

        /** The visible items of a menu resource, in order. */
        fun itemsFrom(context: Context, menuRes: Int): List<Item> {
            val menu = PopupMenu(context, View(context)).apply { menuInflater.inflate(menuRes, menu) }.menu
            return (0 until menu.size()).map { menu.getItem(it) }
                .filter { it.isVisible }
                .map { Item(it.itemId, it.title.toString()) }
        }
    }
}
