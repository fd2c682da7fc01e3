/*
 * Opens the file as a zip archive in the constructor, so a missing or non-zip file fails at once,
 * and holds it open until close(), which suits a use block. Entry reads give null when the entry
 * is absent or reading throws. The companion helpers resolve relative entry paths and map
 * extensions to MIME types.
 */
package com.belnofen.office.android.core

import java.io.File
import java.util.zip.ZipFile

/** Thin helper over ZipFile that exposes an OOXML package as text / bytes / zip paths. */
class OoxmlZip(private val file: File) : AutoCloseable {
    val zip = ZipFile(file)

    fun has(name: String): Boolean = zip.getEntry(name) != null

    fun text(name: String): String? = runCatching {
        // Because runCatching is inline, this return makes text() itself return null. Any
        // exception while reading also becomes null through getOrNull.
        val e = zip.getEntry(name) ?: return null
        zip.getInputStream(e).use { it.readBytes() }.toString(Charsets.UTF_8)
    }.getOrNull()

    fun bytes(name: String): ByteArray? = runCatching {
        val e = zip.getEntry(name) ?: return null
        zip.getInputStream(e).use { it.readBytes() }
    }.getOrNull()

    fun names(prefix: String): List<String> =
        zip.entries().asSequence().map { it.name }.filter { it.startsWith(prefix) }.toList()

    override fun close() {
        zip.close()
    }

    companion object {
        /** Resolve `target` against `baseDir` (a leading `/` makes it absolute), dropping `.` and empty segments and applying `..`. */
        fun normalize(baseDir: String, target: String): String {
            var t = target
            // Example: baseDir "word" and target "../media/a.png" are joined to
            // "word/../media/a.png", and the loop yields "media/a.png". A ".." with nothing left
            // to pop is dropped.
            if (t.startsWith("/")) t = t.drop(1) else if (baseDir.isNotEmpty()) t = "$baseDir/$t"
            val out = ArrayDeque<String>()
            for (p in t.split('/')) {
                when (p) {
                    "", "." -> Unit
                    ".." -> if (out.isNotEmpty()) out.removeLast()
                    else -> out.add(p)
                }
            }
            return out.joinToString("/")
        }

        /**
         * A name without a dot, or with an unlisted extension, falls back to
         * application/octet-stream.
         */
        fun mimeFor(name: String): String = when (
            name.substringAfterLast('.', "").lowercase()
            ) {
            "png" -> "image/png"
            "jpg", "jpeg" -> "image/jpeg"
            "gif" -> "image/gif"
            "webp" -> "image/webp"
            "bmp" -> "image/bmp"
            "svg" -> "image/svg+xml"
            else -> "application/octet-stream"
        }
    }
}
