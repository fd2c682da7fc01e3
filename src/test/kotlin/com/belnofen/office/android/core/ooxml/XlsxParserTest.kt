/*
 * Builds a one-sheet workbook through TestDocs.zip and checks that XlsxParser keeps stored row
 * numbers, turns a merge range into rowspan and reads a shared string without its phonetic run.
 * The c helper makes inline-string cells, and A1 instead points to shared string 0.
 */
package com.belnofen.office.android.core.ooxml

import com.belnofen.office.android.TestDocs
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class XlsxParserTest {
    private val main = "http://schemas.openxmlformats.org/spreadsheetml/2006/main"
    private fun c(ref: String, v: String) = "<c r=\"$ref\" t=\"inlineStr\"><is><t>$v</t></is></c>"

    @Test
    fun rowNumbersMergesAndPhoneticStringsComeOutAsStored() {
        // Shared string 0 holds base text plus an rPh phonetic run; A1 uses it with t="s".
        val file = TestDocs.zip("m.xlsx", mapOf(
            "xl/workbook.xml" to "<workbook xmlns=\"$main\" xmlns:r=\"r\"><sheets><sheet name=\"S\" sheetId=\"1\" r:id=\"rId1\"/></sheets></workbook>",
            "xl/_rels/workbook.xml.rels" to "<Relationships><Relationship Id=\"rId1\" Target=\"worksheets/sheet1.xml\"/></Relationships>",
            "xl/sharedStrings.xml" to "<sst xmlns=\"$main\"><si><t>東京</t><rPh sb=\"0\" eb=\"2\"><t>トウキョウ</t></rPh></si></sst>",
            // Row 2 is not stored; A3:A4 are merged and row 4 holds only B4.
            "xl/worksheets/sheet1.xml" to "<worksheet xmlns=\"$main\"><sheetData><row r=\"1\"><c r=\"A1\" t=\"s\"><v>0</v></c>${c("B1", "b")}</row>" +
                "<row r=\"3\">${c("A3", "m")}${c("B3", "x")}</row><row r=\"4\">${c("B4", "y")}</row></sheetData>" +
                "<mergeCells count=\"1\"><mergeCell ref=\"A3:A4\"/></mergeCells></worksheet>",
        ))
        val html = XlsxParser(file).parse().html
        // The first row's cell renders as th, and both data-v and the text hold only the base
        // text, without the phonetic run.
        assertTrue(html, "<th data-cell=\"A1\" data-v=\"東京\">東京</th>" in html)
        // data-row carries the stored r values 3 and 4. The A3:A4 merge becomes rowspan 2 on A3,
        // and row 4 renders only B4, with no cell for A4.
        assertTrue(html, "<tr data-row=\"3\"><td rowspan=\"2\" data-cell=\"A3\" data-v=\"m\">m</td><td data-cell=\"B3\" data-v=\"x\">x</td></tr>" +
            "<tr data-row=\"4\"><td data-cell=\"B4\" data-v=\"y\">y</td></tr>" in html)
    }
}
