/*
 * Sorts articles so the most recently viewed come first, using each id's "time" entry in the
 * history map.
 */
package com.lanrania.module_custom.ui.activity

import com.lanrania.module_custom.electrician.ArticleContent
import org.json.JSONObject

internal class ArticleHistoryComparator(
    private val articleHistory: Map<String, JSONObject>
) : Comparator<ArticleContent> {
    /**
     * b's time is passed first to reverse the order. For example, times 500 and 200 put the 500
     * article first, and ids missing from history count as 0 and sink last.
     */
    override fun compare(a: ArticleContent, b: ArticleContent): Int =
        compareValues(
            articleHistory[b.id]?.optLong("time") ?: 0L,
            articleHistory[a.id]?.optLong("time") ?: 0L
        )
}
