/*
 * Possible outcomes of a load: a PDF with its page count, HTML content, an error message, or a
 * password request.
 */
package com.belnofen.office.android.core

import java.io.File

sealed class PreviewResult {
    data class Pdf(val file: File, val pageCount: Int) : PreviewResult()
    data class Web(val content: PreviewContent) : PreviewResult()
    data class Failure(val message: String) : PreviewResult()
    data class NeedsPassword(val file: File) : PreviewResult()
}
