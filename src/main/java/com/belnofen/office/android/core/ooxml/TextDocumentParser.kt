package com.belnofen.office.android.core.ooxml

import com.belnofen.office.android.core.PreviewContent
import java.io.File

// SKELETON
class TextDocumentParser(private val file: File) {
    fun parse(): PreviewContent = TODO()
}
