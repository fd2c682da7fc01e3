package com.belnofen.office.android.core.ooxml

import com.belnofen.office.android.core.PreviewContent
import java.io.File

// SKELETON
class PptxParser(private val file: File) {
    fun parse(): PreviewContent = TODO()
}
