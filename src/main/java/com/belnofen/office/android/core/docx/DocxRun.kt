package com.belnofen.office.android.core.docx

/**
 * One `<w:r>` of a paragraph: its text, its managed format, its [start]..[end] offsets in the
 * document XML (end exclusive), its raw `<w:rPr>` and whether it holds a drawing, field or other
 * object that text editing must keep as it is.
 */
data class DocxRun(
    val text: String,
    val format: RunFormat,
    val start: Int,
    val end: Int,
    val rPrXml: String,
    val special: Boolean
)
