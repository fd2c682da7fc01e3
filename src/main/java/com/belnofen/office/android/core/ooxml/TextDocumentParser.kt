package com.belnofen.office.android.core.ooxml

import com.belnofen.office.android.core.HtmlTemplate
import com.belnofen.office.android.core.PreviewContent
import com.belnofen.office.android.core.RenderMode
import com.belnofen.office.android.core.TextUtil
import com.belnofen.office.android.core.edit.TextEditor
import java.io.File

/** Shows a plain text file in one `#textBody` block, decoded the same way TextEditor saves it. */
class TextDocumentParser(private val file: File) {
    fun parse(): PreviewContent {
        val decoded = TextEditor.decode(file.readBytes())
        val text = decoded.text
        // A trailing newline does not start another line; an empty file has none.
        val lines = if (text.isEmpty()) 0 else text.count { it == '\n' } + if (text.endsWith('\n')) 0 else 1
        // The HTML parser drops one newline right after <pre>, so one is added to keep a leading
        // blank line of the text. The min-height keeps an empty file tappable for editing.
        val body = "<pre class=\"text\" id=\"textBody\" style=\"min-height:60vh\">\n" +
            TextUtil.escapeHtml(text) + "</pre>"
        val charset = if (decoded.charset == Charsets.UTF_8) "" else " · ${decoded.charset.name()}"
        return PreviewContent(
            HtmlTemplate.wrap(body, file.name, RenderMode.SCROLL),
            "纯文本 · $lines 行$charset",
            mode = RenderMode.SCROLL,
        )
    }
}
