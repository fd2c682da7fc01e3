/*
 * Turns a typed page selection into a sorted list of 1-based pages with no repeats, each checked
 * against the document's page count, and turns such a list back into short text. parse stops at
 * the first bad part and returns it as an Error, and compact's output parses back to the same
 * pages.
 */
package com.belnofen.office.android.core.pdf

/**
 * Parses and formats PDF page ranges.
 *
 * The input is 1-based and intentionally forgiving for Chinese punctuation:
 * `1,3-5,8 -10` is accepted and normalised to `[1, 3, 4, 5, 8, 9, 10]`.
 */
object PageRange {

    sealed class Result {
        data class Ok(val pages: List<Int>) : Result()
        data class Error(val message: String) : Result()
    }

    fun parse(input: String, pageCount: Int): Result {
        if (pageCount <= 0) return Result.Error("文档没有可提取的页面")
        // Chinese commas and semicolons become separators, dash variants and tilde become the
        // range hyphen, and every space is dropped, so "8 - 10" reads as "8-10".
        val normalized = input
            .replace('，', ',')
            .replace('、', ',')
            .replace('；', ',')
            .replace(';', ',')
            .replace('—', '-')
            .replace('–', '-')
            .replace('~', '-')
            .replace(" ", "")
            .trim()
        if (normalized.isEmpty()) return Result.Error("请输入页码范围，例如 1-3,5")

        // A sorted set makes overlapping parts such as "3-5,4" add page 4 only once, and keeps the
        // result ascending.
        val pages = sortedSetOf<Int>()
        normalized.split(',').forEach { part ->
            if (part.isEmpty()) return@forEach // 跳过连续逗号 / 首尾多余逗号
            val edge = part.split('-')
            // One piece is a single page, two pieces are a range, and more, as in "1-2-3", is
            // rejected.
            when (edge.size) {
                1 -> {
                    val value = edge[0].toIntOrNull() ?: return Result.Error("无法识别：$part")
                    if (value !in 1..pageCount) return Result.Error("页码超出范围：$value（共 $pageCount 页）")
                    pages += value
                }
                2 -> {
                    // An empty side opens the range: "-3" means 1..3, "5-" means 5..pageCount, and
                    // "-" alone selects every page.
                    val start = if (edge[0].isEmpty()) 1 else edge[0].toIntOrNull() ?: return Result.Error("无法识别：$part")
                    val end = if (edge[1].isEmpty()) pageCount else edge[1].toIntOrNull() ?: return Result.Error("无法识别：$part")
                    // A reversed range such as "5-3" is rejected, not swapped.
                    if (start !in 1..pageCount || end !in 1..pageCount || start > end) {
                        return Result.Error("范围无效：$part（共 $pageCount 页）")
                    }
                    pages += start..end
                }
                else -> return Result.Error("无法识别：$part")
            }
        }
        // Reached when the input holds only separators, such as ",,".
        if (pages.isEmpty()) return Result.Error("未选择任何页面")
        return Result.Ok(pages.toList())
    }

    fun compact(pages: List<Int>): String {
        if (pages.isEmpty()) return ""
        // Walks the sorted pages and extends the current run while pages are consecutive, so
        // [5,1,2,3,3,8,9] gives "1-3,5,8-9".
        val sorted = pages.distinct().sorted()
        return buildList {
            var start = sorted.first()
            var end = start
            for (page in sorted.drop(1)) {
                if (page == end + 1) {
                    end = page
                } else {
                    add(if (start == end) "$start" else "$start-$end")
                    start = page
                    end = page
                }
            }
            // The last run is still open when the loop ends, so it is added here.
            add(if (start == end) "$start" else "$start-$end")
        }.joinToString(",")
    }
}
