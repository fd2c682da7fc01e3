/*
 * Bundles the rendered HTML with its page label, warnings, outline and display mode.
 */
package com.belnofen.office.android.core

data class PreviewContent(
    val html: String,
    val pageLabel: String,
    val warnings: List<String> = emptyList(),
    val outline: List<OutlineItem> = emptyList(),
    val mode: RenderMode = RenderMode.SCROLL
)
