/*
 * Picks a drawable resource ID for a file name from its extension, with a generic icon for any
 * extension not listed.
 */
package com.belnofen.office.android.core

/** 文档图标映射（按扩展名）。 */
object DocTypeIcons {

    fun forName(name: String): Int {
        // Only text after the last dot counts, lowercased: "Report.PDF" gives "pdf"; a dotless
        // name gives "" and the generic icon.
        val ext = name.substringAfterLast('.', "").lowercase()
        return when (ext) {
            "pdf" -> com.belnofen.office.android.R.drawable.ic_type_pdf
            "doc", "docx", "odt" -> com.belnofen.office.android.R.drawable.ic_type_word
            "xls", "xlsx", "csv", "ods" -> com.belnofen.office.android.R.drawable.ic_type_excel
            "ppt", "pptx", "odp" -> com.belnofen.office.android.R.drawable.ic_type_ppt
            "txt", "md", "json", "xml", "log" -> com.belnofen.office.android.R.drawable.ic_type_text
            "png", "jpg", "jpeg", "webp", "gif", "bmp" ->
                com.belnofen.office.android.R.drawable.ic_type_image
            else -> com.belnofen.office.android.R.drawable.ic_type_other
        }
    }
}
