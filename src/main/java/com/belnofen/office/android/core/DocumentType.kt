/*
 * Classifies a document file by its content first and its name second. The first bytes are read: a
 * "%PDF-" prefix means PDF, and a ZIP signature leads to opening the archive and checking the
 * OpenDocument mimetype entry, then the OOXML content-types part. When neither settles it, the
 * display name's extension is mapped, and only an unknown extension falls back to a byte-level
 * text check. Each constant carries a display label and a MIME type.
 */
package com.belnofen.office.android.core

import java.io.File
import java.util.zip.ZipFile

enum class DocumentType(val label: String, val mime: String) {
    PDF("PDF", "application/pdf"),
    DOCX("Word 文档", "application/vnd.openxmlformats-officedocument.wordprocessingml.document"),
    XLSX("Excel 表格", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"),
    PPTX("PowerPoint 演示文稿", "application/vnd.openxmlformats-officedocument.presentationml.presentation"),
    ODT("OpenDocument 文本", "application/vnd.oasis.opendocument.text"),
    ODS("OpenDocument 表格", "application/vnd.oasis.opendocument.spreadsheet"),
    ODP("OpenDocument 演示文稿", "application/vnd.oasis.opendocument.presentation"),
    CSV("CSV 表格", "text/csv"),
    TEXT("纯文本", "text/plain"),
    UNKNOWN("未知格式", "application/octet-stream");

    companion object {
        private val zipMagic = byteArrayOf(0x50, 0x4B)

        fun detect(file: File, displayName: String): DocumentType {
            val header = ByteArray(8)
            // A short read leaves the remaining header bytes as zeros, and a failed read is
            // swallowed the same way; neither case matches a signature.
            runCatching { file.inputStream().use { it.read(header) } }
            val sigText = String(header, 0, 5, Charsets.ISO_8859_1)
            if (sigText == "%PDF-") return PDF
            if (header[0] == zipMagic[0] && header[1] == zipMagic[1]) {
                // Any error opening or reading the archive, such as a file that merely starts with
                // "PK", yields null and falls through to the extension check.
                val zipType = runCatching {
                    ZipFile(file).use { zip ->
                        val mimetype = zip.getEntry("mimetype")?.let {
                            zip.getInputStream(it).readBytes().toString(Charsets.UTF_8).trim()
                        }
                        when {
                            // The OpenDocument mimetype entry is checked before the OOXML content
                            // types; an archive matching neither gives null.
                            mimetype?.contains("opendocument.text") == true -> ODT
                            mimetype?.contains("opendocument.spreadsheet") == true -> ODS
                            mimetype?.contains("opendocument.presentation") == true -> ODP
                            else -> {
                                val content = zip.getEntry("[Content_Types].xml")?.let {
                                    zip.getInputStream(it).readBytes().toString(Charsets.UTF_8)
                                }.orEmpty()
                                when {
                                    // The first match wins, so a content-types part naming several
                                    // kinds is classed as word, then spreadsheet, then
                                    // presentation.
                                    content.contains("wordprocessingml", ignoreCase = true) -> DOCX
                                    content.contains("spreadsheetml", ignoreCase = true) -> XLSX
                                    content.contains("presentationml", ignoreCase = true) -> PPTX
                                    else -> null
                                }
                            }
                        }
                    }
                }.getOrNull()
                if (zipType != null) return zipType
            }
            // A known extension beats the text check, so "data.tsv" stays CSV without the file
            // being scanned.
            return byExtension(displayName).takeIf { it != UNKNOWN } ?: if (looksLikeText(file)) TEXT else UNKNOWN
        }

        private fun byExtension(name: String): DocumentType {
            // A name without a dot gives an empty extension and so UNKNOWN; lowercasing makes
            // "REPORT.PDF" map to PDF.
            return when (name.substringAfterLast('.', "").lowercase()) {
                "pdf" -> PDF
                "docx", "docm" -> DOCX
                "xlsx", "xlsm" -> XLSX
                "pptx", "pptm" -> PPTX
                "odt", "ott" -> ODT
                "ods", "ots" -> ODS
                "odp", "otp" -> ODP
                "csv", "tsv" -> CSV
                "txt", "md", "log", "xml", "json" -> TEXT
                else -> UNKNOWN
            }
        }

        // Treats the file as text when more than 90% of the first 4 KiB are printable or UTF-8 bytes.
        private fun looksLikeText(file: File): Boolean {
            val bytes = ByteArray(4096)
            // Only the bytes actually read are scored, and an empty or unreadable file is never
            // text.
            val read = runCatching { file.inputStream().use { it.read(bytes) } }.getOrDefault(0)
            if (read <= 0) return false
            var printable = 0
            for (i in 0 until read) {
                val value = bytes[i].toInt() and 0xff
                // A continuation byte 0x80–0xBF counts when it follows a lead or continuation byte,
                // so a three-byte UTF-8 character contributes all three of its bytes.
                val previous = if (i > 0) bytes[i - 1].toInt() and 0xff else 0
                if (value == 9 || value == 10 || value == 13 || value in 32..126 || value >= 0xC0 ||
                    (value in 0x80..0xBF && previous >= 0x80)) printable++
            }
            // For example, 95 qualifying bytes out of 100 give 0.95 and pass, while exactly 90
            // give 0.9 and fail the strict comparison.
            return printable.toDouble() / read > 0.9
        }
    }
}
