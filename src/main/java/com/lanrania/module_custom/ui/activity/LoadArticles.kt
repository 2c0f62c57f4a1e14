package com.lanrania.module_custom.ui.activity

import com.lanrania.module_custom.electrician.ArticleContent
import com.lanrania.module_custom.electrician.ElectricianRepository

/**
 * Fetches every article from the repository, returning any thrown exception as a failed Result
 * instead of propagating it.
 */
internal fun ElectricianFlowActivity.loadArticles(): Result<List<ArticleContent>> {
    return runCatching { ElectricianRepository.articles(applicationContext) }
}
