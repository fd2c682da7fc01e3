/*
 * Holds a text run's character formatting, where each field defaults to off or unset, so an
 * all-default instance carries no formatting.
 */
package com.belnofen.office.android.core.docx

data class RunFormat(
    val bold: Boolean = false,
    val italic: Boolean = false,
    val underline: Boolean = false,
    /** Font size in half-points. 24 = 12pt. */
    val sizeHalfPoints: Int? = null,
    val color: String? = null,
    val highlight: String? = null
) {
    /**
     * True only when every field still has its default, which makes the value equal to NONE.
     */
    fun isEmpty(): Boolean =
        !bold && !italic && !underline && sizeHalfPoints == null &&
            color == null && highlight == null

    companion object {
        val NONE = RunFormat()
    }
}
