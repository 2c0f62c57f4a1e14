/*
 * Loads one article by id through the repository. Exceptions and a null lookup both come back as a
 * failed Result.
 */
package com.lanrania.module_custom.ui.activity

import com.lanrania.module_custom.electrician.ArticleContent
import com.lanrania.module_custom.electrician.ElectricianRepository

internal fun ElectricianFlowActivity.loadArticle(requestedId: String?): Result<ArticleContent> {
    return runCatching { ElectricianRepository.article(applicationContext, requestedId) ?: error("暂无资料") }
}
