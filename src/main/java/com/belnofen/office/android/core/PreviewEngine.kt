/*
 * Turns a file into a PreviewResult, with the type detected from both the file and its display
 * name. A PDF is only probed for its page count, and every other known type goes to its parser to
 * build HTML content. Any throwable escaping this work becomes a Failure carrying the exception
 * message, or the class name when there is none.
 */
package com.belnofen.office.android.core

import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import com.belnofen.office.android.core.ooxml.CsvParser
import com.belnofen.office.android.core.ooxml.DocxParser
import com.belnofen.office.android.core.ooxml.OdfKind
import com.belnofen.office.android.core.ooxml.OdfParser
import com.belnofen.office.android.core.ooxml.PptxParser
import com.belnofen.office.android.core.ooxml.TextDocumentParser
import com.belnofen.office.android.core.ooxml.XlsxParser
import java.io.File

/** Detects the document type and dispatches to the matching parser. */
object PreviewEngine {

    fun load(file: File, displayName: String): PreviewResult = try {
        when (DocumentType.detect(file, displayName)) {
            DocumentType.PDF -> {
                val pfd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
                // The renderer exists only to read the page count. If construction fails, the
                // descriptor is closed here and the return exits load directly: a
                // SecurityException becomes a password request and any other error becomes a
                // Failure.
                val renderer = runCatching { PdfRenderer(pfd) }
                    .getOrElse { err ->
                        pfd.close()
                        return if (err is SecurityException) PreviewResult.NeedsPassword(file)
                        else PreviewResult.Failure("PDF 无法打开：${err.message ?: "文件已损坏"}")
                    }
                // Both are closed before returning, renderer first, so the Pdf result keeps only
                // the file and the count, and the viewer must reopen the file.
                try {
                    PreviewResult.Pdf(file, renderer.pageCount)
                } finally {
                    renderer.close()
                    pfd.close()
                }
            }
            DocumentType.DOCX -> PreviewResult.Web(DocxParser(file).parse())
            DocumentType.XLSX -> PreviewResult.Web(XlsxParser(file).parse())
            DocumentType.PPTX -> PreviewResult.Web(PptxParser(file).parse())
            DocumentType.ODT -> PreviewResult.Web(OdfParser(file, OdfKind.TEXT).parse())
            DocumentType.ODS -> PreviewResult.Web(OdfParser(file, OdfKind.SHEET).parse())
            DocumentType.ODP -> PreviewResult.Web(OdfParser(file, OdfKind.SLIDE).parse())
            DocumentType.CSV -> PreviewResult.Web(CsvParser(file).parse())
            DocumentType.TEXT -> PreviewResult.Web(TextDocumentParser(file).parse())
            DocumentType.UNKNOWN -> PreviewResult.Failure("暂不支持该格式：$displayName")
        }
    } catch (t: Throwable) {
        PreviewResult.Failure("解析失败：${t.message ?: t::class.java.simpleName}")
    }
}
