/*
 * Shows recent entries as either list rows or grid cells, backed by a mutable list that the
 * adapter fills in place. Binding sets the title, the formatted open time, the type icon and the
 * click handlers, then sizes the item's margins and height for the current mode. setGrid and
 * submit both rebind every item with notifyDataSetChanged.
 */
package com.belnofen.office.android.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.belnofen.office.android.R
import com.belnofen.office.android.RecentEntry
import com.belnofen.office.android.core.DocTypeIcons
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * submit clears and refills this list in place, so any other holder of the same list sees those
 * changes.
 */
class RecentAdapter(
    private val items: MutableList<RecentEntry>,
    private val onClick: (RecentEntry) -> Unit,
    private val onMenu: (RecentEntry, View) -> Unit,
) : RecyclerView.Adapter<RecentAdapter.VH>() {

    /**
     * Switches binding and sizing between grid cells and list rows.
     */
    private var grid = false

    /**
     * Looks up the row's views once from item_recent, so binding does not search again.
     */
    class VH(view: View) : RecyclerView.ViewHolder(view) {
        val title: TextView = view.findViewById(R.id.title)
        val subtitle: TextView = view.findViewById(R.id.subtitle)
        val menu: ImageButton = view.findViewById(R.id.menu)
        val typeIcon: ImageView = view.findViewById(R.id.typeIcon)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
        VH(LayoutInflater.from(parent.context).inflate(R.layout.item_recent, parent, false))

    override fun onBindViewHolder(holder: VH, position: Int) {
        val entry = items[position]
        holder.title.text = entry.name
        // Grid cells allow two title lines, and list rows allow one. The limit is set after
        // single-line, because turning single-line off lifts the line limit.
        holder.title.isSingleLine = !grid
        holder.title.maxLines = if (grid) 2 else 1
        holder.subtitle.visibility = View.VISIBLE
        // openedAt is read as epoch milliseconds and formatted in the default locale, e.g. "03-07
        // 14:05".
        holder.subtitle.text = SimpleDateFormat("MM-dd HH:mm", Locale.getDefault())
            .format(Date(entry.openedAt))
        // The type icon is shown only in list mode.
        holder.typeIcon.visibility = if (grid) View.GONE else View.VISIBLE
        holder.typeIcon.setImageResource(DocTypeIcons.forName(entry.name))
        holder.itemView.setOnClickListener { onClick(entry) }
        holder.menu.setOnClickListener { onMenu(entry, it) }
        applyMargins(holder.itemView)
    }

    /**
     * Converts dp values to pixels using display density. At a density of 2.75, grid mode gives 13
     * px margins and a 308 px height, while list mode gives 44 px horizontal and 16 px vertical
     * margins with wrap-content height. The early return skips reassigning layoutParams, which
     * would request a new layout, when nothing has changed.
     */
    private fun applyMargins(view: View) {
        val lp = view.layoutParams as? ViewGroup.MarginLayoutParams ?: return
        val dp = view.resources.displayMetrics.density
        val horizontal = ((if (grid) 5 else 16) * dp).toInt()
        val vertical = ((if (grid) 5 else 6) * dp).toInt()
        val height = if (grid) (112 * dp).toInt() else ViewGroup.LayoutParams.WRAP_CONTENT
        if (lp.leftMargin == horizontal && lp.rightMargin == horizontal &&
            lp.topMargin == vertical && lp.bottomMargin == vertical && lp.height == height
        ) return
        lp.setMargins(horizontal, vertical, horizontal, vertical)
        lp.height = height
        view.layoutParams = lp
    }

    override fun getItemCount(): Int = items.size

    fun setGrid(value: Boolean) {
        // Returning early avoids a full rebind when the mode is unchanged.
        if (grid == value) return
        grid = value
        notifyDataSetChanged()
    }

    fun submit(newItems: List<RecentEntry>) {
        items.clear()
        items.addAll(newItems)
        notifyDataSetChanged()
    }
}
