/*
 * Immutable value holding an article's id, title, body and category, with defaults for the
 * remaining metadata.
 */
package com.lanrania.module_custom.electrician

/**
 * assetHtmlPath stays null unless an HTML asset path is passed.
 */
data class ArticleContent(
    val id: String,
    val title: String,
    val body: String,
    val category: String,
    val source: String = "资料库",
    val tags: List<String> = emptyList(),
    val contentVersion: String = "1.0",
    val auditStatus: String = "原始资料",
    val updatedAt: String = "2026-08-31",
    val assetHtmlPath: String? = null
)
