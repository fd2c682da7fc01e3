/*
 * Builds a DocInfo for a Uri: file Uris are read through java.io.File, other Uris through a
 * ContentResolver query plus DocumentsContract for the location. The query, document-ID lookup,
 * readability and size probes swallow failures and leave defaults. Gaps are filled afterwards:
 * MIME from the resolver and then from the name-derived type, and size from an opened file
 * descriptor.
 */
package com.belnofen.office.android.core

import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.provider.DocumentsContract
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 读取文档元信息（大小 / 修改时间 / 创建时间 / 位置 / MIME）。
 *
 * 兼容 file:// 与 content://，并通过 [FileUtils] 补全缺失的显示名称。
 */
object DocumentInfoLoader {

    /**
     * The name falls back to fallbackName when displayName throws or returns blank; sizes and
     * times that cannot be read end up 0.
     */
    fun load(context: Context, uri: Uri, fallbackName: String): DocInfo {
        val name = runCatching { FileUtils.displayName(context, uri) }.getOrNull()
            ?.takeIf { it.isNotBlank() } ?: fallbackName

        // -1 marks the size as unknown; any value not above 0, including a _size of 0 from the
        // provider, is replaced by the descriptor probe at the end.
        var size = -1L
        var lastModified = 0L
        var createdAt = 0L
        var mime = ""
        // This value is kept only for a file Uri whose file is missing; an existing file sets its
        // parent below, and every non-file Uri overwrites it with locationOf.
        var location = describeLocation(context, uri)

        if (uri.scheme == "file") {
            val file = File(uri.path ?: "")
            if (file.exists()) {
                size = file.length()
                lastModified = file.lastModified()
                location = file.parent ?: location
            }
        } else {
            // A provider that refuses the query or lacks a column leaves the defaults in place;
            // only the first row is read.
            runCatching {
                val projection = arrayOf(
                    "_size",
                    "mime_type",
                    "last_modified",
                    "created",
                )
                context.contentResolver.query(uri, projection, null, null, null)?.use { c ->
                    if (c.moveToFirst()) {
                        size = c.longOf("_size")
                        lastModified = c.longOf("last_modified")
                        createdAt = c.longOf("created")
                        val mimeIdx = c.getColumnIndex("mime_type")
                        mime = if (mimeIdx >= 0) c.getString(mimeIdx).orEmpty() else ""
                    }
                }
            }
            // Falls back to the resolver's own type when the row gave no MIME or the query failed.
            if (mime.isBlank()) mime = context.contentResolver.getType(uri).orEmpty()

            // 尝试从 documentId 推导位置
            val docId = runCatching {
                // This throws for Uris that are not document Uris; the result becomes null, and
                // locationOf then shows the authority.
                DocumentsContract.getDocumentId(uri)
            }.getOrNull()
            location = locationOf(uri.scheme, uri.path, uri.authority, docId)
        }

        val readable = canRead(context, uri)
        val type = typeFromName(name, mime)
        size = if (size > 0) size else sizeViaDescriptor(context, uri)

        // MIME falls back to the type derived from the name when neither the provider nor the
        // resolver gave one.
        return DocInfo(
            name = name,
            mime = mime.ifBlank { type.mime },
            typeLabel = type.label,
            sizeBytes = size.coerceAtLeast(0L),
            lastModified = lastModified,
            createdAt = createdAt,
            location = location,
            readable = readable,
        )
    }

    /** 从 Cursor 中读取给定列的 long 值；列不存在或为空时返回 0。 */
    private fun Cursor.longOf(column: String): Long {
        val idx = getColumnIndex(column)
        if (idx < 0 || isNull(idx)) return 0L
        return getLong(idx)
    }

    /** 由文档 ID 推断出人类可读的位置字符串（不访问文件系统，纯字符串）。 */
    internal fun locationOf(scheme: String?, filePath: String?, authority: String?, docId: String?): String =
        when {
            scheme == "file" -> File(filePath ?: "").parent ?: "本地文件"
            docId.isNullOrBlank() -> authority ?: "文档提供程序"
            else -> {
                // Example: "primary:Download/a.pdf" gives volume "primary", sub "Download/a.pdf",
                // parentPath "Download", and so "/storage/emulated/0/Download". Only the external
                // storage provider's IDs name a volume; other providers' IDs (download or media
                // entries) show the provider, as an ID with no volume does.
                val volume = docId.substringBefore(':', "")
                // substringBefore and substringAfter return "" when there is no ':', so an ID
                // without a volume prefix gets an empty volume and shows the provider name.
                val sub = docId.substringAfter(':', "")
                // "home:Report.docx" has no '/' after the colon, so parentPath is empty and the
                // location is just /storage/emulated/0/Documents.
                val parentPath = sub.substringBeforeLast('/', "")
                val base = if (authority != "com.android.externalstorage.documents") null else when (volume) {
                    "primary" -> "/storage/emulated/0"
                    "home"    -> "/storage/emulated/0/Documents"
                    ""        -> null
                    else      -> "/storage/$volume"
                }
                when {
                    base == null -> authority ?: "文档提供程序"
                    parentPath.isBlank() -> base
                    else -> "$base/$parentPath"
                }
            }
        }

    private fun describeLocation(context: Context, uri: Uri): String = when {
        uri.scheme == "file" ->
            File(uri.path ?: "").parent ?: "本地文件"
        uri.scheme == "content" -> uri.authority ?: "文档提供程序"
        else -> "本地文件"
    }

    /**
     * Only PDF is recognised by MIME type; every other type goes by a case-insensitive suffix, so
     * .doc, .xls and .ppt files end up UNKNOWN.
     */
    private fun typeFromName(name: String, mime: String): DocumentType = when {
        mime == "application/pdf" -> DocumentType.PDF
        name.endsWith(".pdf", true) -> DocumentType.PDF
        name.endsWith(".docx", true) -> DocumentType.DOCX
        name.endsWith(".xlsx", true) -> DocumentType.XLSX
        name.endsWith(".pptx", true) -> DocumentType.PPTX
        name.endsWith(".odt", true) -> DocumentType.ODT
        name.endsWith(".ods", true) -> DocumentType.ODS
        name.endsWith(".odp", true) -> DocumentType.ODP
        name.endsWith(".csv", true) -> DocumentType.CSV
        name.endsWith(".txt", true) -> DocumentType.TEXT
        else -> DocumentType.UNKNOWN
    }

    private fun canRead(context: Context, uri: Uri): Boolean = runCatching {
        if (uri.scheme == "file") {
            val f = File(uri.path ?: "")
            f.exists() && f.canRead()
        } else {
            // A content Uri counts as readable when the provider lets a read descriptor be opened;
            // the descriptor is closed at once, and a null result or any exception counts as
            // unreadable.
            context.contentResolver.openFileDescriptor(uri, "r")?.use { true } ?: false
        }
    }.getOrDefault(false)

    private fun sizeViaDescriptor(context: Context, uri: Uri): Long = runCatching {
        if (uri.scheme == "file") {
            File(uri.path ?: "").length()
        } else {
            // statSize is -1 when the descriptor's size is unknown, so any value that is not
            // positive becomes 0.
            context.contentResolver.openFileDescriptor(uri, "r")?.use { it.statSize }
                ?.takeIf { it > 0 } ?: 0L
        }
    }.getOrDefault(0L)

    /**
     * 格式化时间：[value] 单位 ms；<= 0 时返回 "—"。
     */
    fun formatTime(value: Long): String =
        if (value <= 0) "—"
        else SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(Date(value))
}
