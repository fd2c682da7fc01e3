package com.belnofen.office.android.core.docx

/**
 * Data-class equality covers every field, so paragraphs with identical text but different index,
 * start or end compare unequal.
 */
data class EditableParagraph(
    val index: Int,
    val text: String,
    val styleId: String?,
    val inTable: Boolean,
    val start: Int,
    val end: Int,
    val runs: List<DocxRun>,
    val alignment: String?,
    val pPrXml: String,
    val openTag: String,
    val numbering: Boolean,
    val hasSpecialContent: Boolean
) {
    /** Canonical form of the runs: each run turned into a [DocxEditor.RunSpan]
     *  and passed through `mergeRuns`. */
    fun canonicalRuns(): List<DocxEditor.RunSpan> =
        DocxEditor.mergeRuns(runs.map { DocxEditor.RunSpan(it.text, it.format) })
}
