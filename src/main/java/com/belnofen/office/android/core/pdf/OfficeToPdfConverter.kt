package com.belnofen.office.android.core.pdf

import com.belnofen.office.android.core.ooxml.PptxParser
import com.belnofen.office.android.core.ooxml.XlsxParser
import java.io.File
import java.io.OutputStream

// Converts Excel/PowerPoint files to PDF by parsing them to HTML and
// rendering that HTML via [HtmlPdfRenderer].
object OfficeToPdfConverter {

    // Returns the number of pages written.
    fun excelToPdf(source: File, output: OutputStream): Int {
        // The output stream is written but never closed here; closing it stays with the caller.
        val parsed = XlsxParser(source).parse()
        return HtmlPdfRenderer.renderSheets(parsed.html, output)
    }

    fun pptToPdf(source: File, output: OutputStream): Int {
        val parsed = PptxParser(source).parse()
        return HtmlPdfRenderer.renderSlides(parsed.html, output)
    }
}
