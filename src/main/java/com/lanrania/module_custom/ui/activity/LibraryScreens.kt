/*
 * Builds the library screens: an article list, one article, the diagram categories and one
 * diagram. Each screen adds its placeholder views at once and loads data through background, so a
 * result arriving after another render is dropped; a failure becomes a status line or a red line.
 * Articles and diagrams record history and add a favourite toggle only after they load. Cards and
 * chips open further screens with the "article:", "diagram:" and "diagram-category:" prefixes that
 * render strips.
 */
package com.lanrania.module_custom.ui.activity

import android.graphics.BitmapFactory
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import com.lanrania.module_custom.electrician.ElectricianAssetAccess
import com.lanrania.module_custom.ui.ZoomableAssetImageView

/** The diagram groups that LibraryFragment's 接口与引脚 card stands for. */
private val PIN_GROUPS = setOf("网络接口", "电脑接口", "芯片引脚", "IEC 插头", "NEMA 插头")

/** p08: the articles of one category (or all), sorted by title or by most recently read. */
internal fun ElectricianFlowActivity.showArticleList(category: String?, byTitle: Boolean = true) {
    setScreenTitle(category ?: "全部资料")
    val column = scrollColumn()
    val status = text("正在加载…", 13f, MUTED)
    column.addView(status)
    // The sort toggle rebuilds the screen in place without render, so it clears body and actions
    // itself and leaves the back stack unchanged; coming back to this list later shows title order
    // again.
    actions.addView(button(if (byTitle) "排序：按标题" else "排序：最近阅读") { body.removeAllViews(); actions.removeAllViews(); showArticleList(category, !byTitle) })
    background({ loadArticles() }) { result ->
        result.onSuccess { all ->
            val articles = all.filter { category == null || it.category == category }
            // Only 资料 entries are kept, keyed by id; for a duplicated id associateBy keeps the
            // last entry.
            val history = localStore.history().filter { it.optString("type") == "资料" }.associateBy { it.optString("id") }
            status.text = if (articles.isEmpty()) "该分类暂无资料" else "共 ${articles.size} 篇"
            // byTitle picks the comparator; the history map goes to ArticleHistoryComparator.
            articles.sortedWith(if (byTitle) ArticleTitleComparator() else ArticleHistoryComparator(history)).forEach { article ->
                column.addView(card(article.title, article.category) { open("p09-article", "article:${article.id}") })
            }
        }.onFailure { status.text = "加载失败：${it.message ?: "资源读取异常"}" }
    }
}

/** p09: one article; legacy pages show in a WebView served from the stored assets. */
internal fun ElectricianFlowActivity.showArticle(articleId: String?) {
    setScreenTitle("资料")
    val column = scrollColumn()
    background({ loadArticle(articleId) }) { result ->
        result.onSuccess { article ->
            setScreenTitle(article.title)
            // History and the favourite toggle come only after a successful load, so a missing
            // article records nothing.
            localStore.recordHistory("资料", article.id, article.title)
            favoriteAction("资料", article.id)
            column.addView(text(article.title, 20f, TEXT, bold = true))
            column.addView(text("${article.category} · ${article.source}", 13f, MUTED))
            if (article.tags.isNotEmpty()) column.addView(text("标签：${article.tags.joinToString("、")}", 13f, MUTED))
            column.addView(text("版本 ${article.contentVersion} · ${article.auditStatus} · ${article.updatedAt}", 13f, MUTED))
            // A null assetHtmlPath shows the plain text body; otherwise the page is loaded in a
            // WebView.
            val page = article.assetHtmlPath
            if (page == null) {
                column.addView(text(article.body, 16f).apply { setPadding(0, dp(12), 0, 0); setLineSpacing(0f, 1.3f) })
            } else {
                // The WebView gets a fixed 480dp height inside the scrolling column.
                column.addView(WebView(this).apply {
                    webViewClient = object : WebViewClient() {
                        // Every request the WebView makes, including the page under WEB_ORIGIN,
                        // goes through webResponse; a null return lets the WebView load that
                        // request itself.
                        override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? =
                            ElectricianAssetAccess.webResponse(context, request.url)
                    }
                    loadUrl(ElectricianAssetAccess.WEB_ORIGIN + page)
                }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(480)))
            }
        }.onFailure { column.addView(text("加载失败：${it.message ?: "资源读取异常"}", 15f, RED)) }
    }
}

/** p10: the diagrams of one category, with chips to switch between categories. */
internal fun ElectricianFlowActivity.showDiagrams(category: String?) {
    setScreenTitle(category ?: "全部图册")
    val column = scrollColumn()
    val status = text("正在加载…", 13f, MUTED)
    val chips = LinearLayout(this)
    column.addView(HorizontalScrollView(this).apply { addView(chips) })
    column.addView(status)
    background({ loadDiagrams() }) { result ->
        result.onSuccess { all ->
            val categories = listOf(null) + all.map { it.category }.filterNot { it in PIN_GROUPS }.distinct() + "接口与引脚"
            categories.forEach { chip ->
                chips.addView(button(if (chip == category) "● ${chip ?: "全部"}" else chip ?: "全部") {
                    render("p10-diagrams", false, chip?.let { "diagram-category:$it" })
                })
            }
            val diagrams = all.filter {
                // 接口与引脚 matches any pin group; any other category must match exactly, and null
                // matches all.
                category == null || it.category == category || (category == "接口与引脚" && it.category in PIN_GROUPS)
            }
            status.text = if (diagrams.isEmpty()) "该分类暂无图册" else "共 ${diagrams.size} 张"
            diagrams.forEach { diagram ->
                column.addView(card(diagram.title, "${diagram.category} · ${diagram.safetyLevel}") {
                    open("p11-diagram-detail", "diagram:${diagram.id}")
                })
            }
        }.onFailure { status.text = "加载失败：${it.message ?: "资源读取异常"}" }
    }
}

/** p11: one diagram, zoomable, with its notes. */
internal fun ElectricianFlowActivity.showDiagram(diagramId: String?) {
    setScreenTitle("图册")
    val column = scrollColumn()
    // A missing id becomes a successful null, kept apart from a load failure.
    background({ loadDiagrams().map { all -> all.firstOrNull { it.id == diagramId } } }) { result ->
        val diagram = result.getOrElse { return@background column.addView(text("加载失败：${it.message ?: "资源读取异常"}", 15f, RED)) }
            ?: return@background column.addView(text("未找到该图册：${diagramId.orEmpty()}", 15f, MUTED))
        setScreenTitle(diagram.title)
        localStore.recordHistory("图册", diagram.id, diagram.title)
        favoriteAction("图册", diagram.id)
        val image = ZoomableAssetImageView(this)
        column.addView(image, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(300)))
        // The image decodes in a second background call, also dropped after another render. A
        // failure text goes at index 1, just below the image at index 0.
        background({ runCatching { ElectricianAssetAccess.open(this, diagram.assetPath).use(BitmapFactory::decodeStream) } }) { bitmap ->
            bitmap.onSuccess(image::setImageBitmap).onFailure { column.addView(text("图片加载失败", 14f, RED), 1) }
        }
        column.addView(row().apply {
            // The two factors are reciprocals: 1.25 × 0.8 = 1.
            addView(button("放大") { image.zoomBy(1.25f) })
            addView(button("缩小") { image.zoomBy(0.8f) })
            addView(button("还原") { image.resetMatrix() })
        })
        column.addView(text(diagram.title, 18f, TEXT, bold = true))
        column.addView(text("${diagram.category} · ${diagram.safetyLevel}", 13f, MUTED))
        // Pairs with a blank value are dropped, so empty fields add no heading; steps are numbered
        // from 1, and null audit fields are left out of the status line.
        listOf(
            "说明" to diagram.description,
            "电压条件" to diagram.voltageCondition,
            "图例" to diagram.legend,
            "操作步骤" to diagram.steps.mapIndexed { index, step -> "${index + 1}. $step" }.joinToString("\n"),
            "所需器材" to diagram.requiredParts.joinToString("、"),
            "关键节点" to diagram.keyNodes.joinToString("、"),
            "审核状态" to listOfNotNull(diagram.auditStatus, diagram.reviewedAt).joinToString(" · "),
        ).filter { it.second.isNotBlank() }.forEach { (label, value) ->
            column.addView(text(label, 14f, TEXT, bold = true).apply { setPadding(0, dp(10), 0, 0) })
            column.addView(text(value, 14f, MUTED))
        }
    }
}
