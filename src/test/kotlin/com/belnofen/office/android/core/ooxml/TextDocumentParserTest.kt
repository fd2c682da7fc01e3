/*
 * Writes a UTF-8 file and a GBK file and checks that TextDocumentParser decodes both into one
 * HTML-escaped pre body shown in scroll mode. The page label carries the line count and, for the
 * GBK file, the charset name.
 */
package com.belnofen.office.android.core.ooxml

import com.belnofen.office.android.core.RenderMode
import java.nio.charset.Charset
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TextDocumentParserTest {
    @get:Rule val tmp = TemporaryFolder()

    @Test
    fun decodesUtf8AndGbkIntoEscapedTextBody() {
        val utf8 = tmp.newFile("a.txt").apply { writeText("a<b> & \"中文\"\nline 2\n") }
        val content = TextDocumentParser(utf8).parse()
        assertEquals(RenderMode.SCROLL, content.mode)
        // The trailing newline does not start a third line, so "…\nline 2\n" counts as 2.
        assertEquals("纯文本 · 2 行", content.pageLabel)
        // The pre body begins with a newline before the text, and <, >, & and the double quote are
        // all escaped.
        assertTrue(content.html.contains("<pre class=\"text\" id=\"textBody\" style=\"min-height:60vh\">\na&lt;b&gt; &amp; &quot;中文&quot;\nline 2\n</pre>"))

        val gbk = tmp.newFile("g.txt").apply { writeBytes("中文".toByteArray(Charset.forName("GBK"))) }
        val parsed = TextDocumentParser(gbk).parse()
        // Only the GBK label names its charset; the UTF-8 label above has none.
        assertEquals("纯文本 · 1 行 · GBK", parsed.pageLabel)
        assertTrue(parsed.html.contains("id=\"textBody\" style=\"min-height:60vh\">\n中文</pre>"))
    }
}
