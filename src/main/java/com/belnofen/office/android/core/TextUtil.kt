package com.belnofen.office.android.core

import java.util.Locale

/** Text helpers shared by the parsers and the screens. */
object TextUtil {

    /**
     * Escapes the five characters that are special in HTML text and in quoted attributes, so the
     * result is safe in both, for either quote style.
     */
    fun escapeHtml(value: String): String = buildString(value.length + 16) {
        for (c in value) {
            when (c) {
                '&' -> append("&amp;")
                '<' -> append("&lt;")
                '>' -> append("&gt;")
                '"' -> append("&quot;")
                '\'' -> append("&#39;")
                else -> append(c)
            }
        }
    }

    /** Byte count as a short label in units of 1024: 512 B, 1.5 KB, 2.0 MB, 1.1 GB. */
    fun humanSize(bytes: Long): String {
        if (bytes < 1024) return "${bytes.coerceAtLeast(0)} B"
        val units = arrayOf("KB", "MB", "GB", "TB")
        var value = bytes / 1024.0
        var unit = 0
        while (value >= 1024 && unit < units.size - 1) {
            value /= 1024
            unit++
        }
        return String.format(Locale.ROOT, "%.1f %s", value, units[unit])
    }

    fun humanSize(bytes: Int): String = humanSize(bytes.toLong())
}
