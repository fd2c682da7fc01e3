/*
 * Stores the recent-documents list, newest first, as one JSON array string in its own preferences
 * file. add, remove and clear each load the list, change it, write it back through save, and
 * return the result so callers can refresh without another load. The length is capped by
 * Prefs.recentLimit on both load and add.
 */
package com.belnofen.office.android

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

object RecentStore {
    private const val PREFS = "recent_documents"
    private const val KEY = "items"

    fun load(context: Context): List<RecentEntry> {
        // When nothing has been stored yet, the result is an empty list, not an error.
        val stored = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY, null) ?: return mutableListOf()
        val entries = mutableListOf<RecentEntry>()
        // 解析失败时保留已读出的条目
        runCatching {
            val array = JSONArray(stored)
            for (i in 0 until array.length()) {
                val item = array.getJSONObject(i)
                // A missing time reads as 0 through optLong. A missing uri or name throws, which
                // ends parsing at that item.
                entries.add(RecentEntry(item.getString("uri"), item.getString("name"), item.optLong("time")))
            }
        }
        val limit = Prefs.recentLimit(context)
        // Cuts from the end, dropping the oldest entries. For example, 40 stored with a limit of
        // 30 returns the first 30. Nothing is written back here.
        return if (entries.size > limit) entries.subList(0, limit).toMutableList() else entries
    }

    fun add(context: Context, entry: RecentEntry): List<RecentEntry> {
        // Dropping any entry with the same uri keeps each document listed once and moves a
        // reopened one to the front.
        val items = load(context).filterNot { it.uri == entry.uri }.toMutableList()
        items.add(0, entry)
        val limit = Prefs.recentLimit(context)
        // Trimming from the tail after the insert means the new entry is always kept.
        while (items.size > limit) items.removeAt(items.size - 1)
        save(context, items)
        return items
    }

    fun remove(context: Context, uri: String): List<RecentEntry> {
        val remaining = load(context).filterNot { it.uri == uri }.toMutableList()
        save(context, remaining)
        return remaining
    }

    fun clear(context: Context): List<RecentEntry> {
        save(context, emptyList())
        return mutableListOf()
    }

    /**
     * Rewrites the whole array on every call. The field names must match the ones load reads.
     */
    private fun save(context: Context, items: List<RecentEntry>) {
        val array = JSONArray()
        for (item in items) {
            array.put(JSONObject().put("uri", item.uri).put("name", item.name).put("time", item.openedAt))
        }
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString(KEY, array.toString()).apply()
    }
}
