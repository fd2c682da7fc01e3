/*
 * Reads and writes plain text while keeping the file's byte form. decode looks for a UTF-8 or
 * UTF-16 byte order mark; without one it tests strict UTF-8, falls back to GBK, and notes the line
 * ending. save decodes the source again to learn its charset, BOM and line ending, then writes the
 * new text in that same form.
 */
package com.belnofen.office.android.core.edit

import java.io.File
import java.io.OutputStream
import java.nio.ByteBuffer
import java.nio.charset.Charset
import java.nio.charset.CodingErrorAction

object TextEditor {

    /** 简易编码/换行探测：支持 UTF-8 / UTF-16 BOM；其余按 UTF-8 解码，失败回退 GBK。 */
    data class Decoded(val text: String, val charset: Charset, val bom: ByteArray, val eol: String)

    fun decode(bytes: ByteArray): Decoded {
        val utf8Bom = byteArrayOf(0xEF.toByte(), 0xBB.toByte(), 0xBF.toByte())
        val utf16LeBom = byteArrayOf(0xFF.toByte(), 0xFE.toByte())
        val utf16BeBom = byteArrayOf(0xFE.toByte(), 0xFF.toByte())
        /**
         * The UTF-8 mark is checked before the two-byte UTF-16 marks. With no match, the whole
         * array is treated as UTF-8 without a BOM.
         */
        val (charset, bom, offset) = when {
            bytes.size >= 3 && bytes.copyOfRange(0, 3).contentEquals(utf8Bom) -> Triple(Charsets.UTF_8, utf8Bom, 3)
            bytes.size >= 2 && bytes.copyOfRange(0, 2).contentEquals(utf16LeBom) -> Triple(Charsets.UTF_16LE, utf16LeBom, 2)
            bytes.size >= 2 && bytes.copyOfRange(0, 2).contentEquals(utf16BeBom) -> Triple(Charsets.UTF_16BE, utf16BeBom, 2)
            else -> Triple(Charsets.UTF_8, ByteArray(0), 0)
        }
        val payload = bytes.copyOfRange(offset, bytes.size)
        val text = String(payload, charset)
        // 若无 BOM 且 UTF-8 严格解码失败，尝试 GBK。
        val resolvedCharset: Charset
        val resolvedText: String
        if (charset == Charsets.UTF_8 && bom.isEmpty()) {
            val strict = Charsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
            // The strict decode serves only as a validity test; when it passes, the lenient text
            // from above is kept.
            val ok = runCatching { strict.decode(ByteBuffer.wrap(payload)).toString() }
            if (ok.isSuccess) {
                resolvedCharset = Charsets.UTF_8
                resolvedText = text
            } else {
                // If GBK is not available, the fallback is lenient UTF-8, which puts replacement
                // characters where bytes are invalid.
                val gbk = runCatching { Charset.forName("GBK") }.getOrDefault(Charsets.UTF_8)
                resolvedCharset = gbk
                resolvedText = String(payload, gbk)
            }
        } else {
            resolvedCharset = charset
            resolvedText = text
        }
        /**
         * A single CRLF anywhere makes the whole file count as CRLF.
         */
        val eol = if (resolvedText.contains("\r\n")) "\r\n" else "\n"
        return Decoded(resolvedText, resolvedCharset, bom, eol)
    }

    /** 写入并尽量还原原始换行符与 BOM。 */
    fun save(source: File, text: String, output: OutputStream, warnings: MutableList<String> = ArrayList()) {
        val decoded = decode(source.readBytes())
        // Every line ending is first folded to \n and then expanded again. For example,
        // "a\r\nb\rc" becomes "a\nb\nc", and for a CRLF source it becomes "a\r\nb\r\nc".
        val normalized = text.replace("\r\n", "\n").replace('\r', '\n')
        val restored = if (decoded.eol == "\r\n") normalized.replace("\n", "\r\n") else normalized
        output.write(decoded.bom)
        val encoded = restored.toByteArray(decoded.charset)
        output.write(encoded)
        // The stream is flushed but not closed, so the caller still owns output.
        output.flush()
        // Any charset other than UTF-8, including the UTF-16 variants, gets this notice.
        if (decoded.charset != Charsets.UTF_8) {
            warnings.add("已按原编码 ${decoded.charset.name()} 保存")
            // 编码表示不了的字符（如 GBK 下的表情）写成了替换字符，须单独告知。
            if (!decoded.charset.newEncoder().canEncode(restored)) {
                warnings.add("部分字符无法用 ${decoded.charset.name()} 表示，已替换为“?”")
            }
        }
    }
}
