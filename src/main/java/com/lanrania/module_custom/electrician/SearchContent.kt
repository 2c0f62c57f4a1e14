package com.lanrania.module_custom.electrician

/** 搜索结果条目。 */
data class SearchContent(
    val id: String,
    val type: String,
    val title: String,
    val subtitle: String,
    val targetId: String
)
