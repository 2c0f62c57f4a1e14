/*
 * Supplies the title-based Comparator for article lists; equal titles compare as 0, so a stable
 * sort keeps their input order.
 */
package com.lanrania.module_custom.ui.activity

import com.lanrania.module_custom.electrician.ArticleContent

/**
 * Orders articles by title ascending.
 */
internal class ArticleTitleComparator :
    Comparator<ArticleContent> {
    override fun compare(a: ArticleContent, b: ArticleContent): Int = compareValues(
        a.title,
        b.title
    )
}
