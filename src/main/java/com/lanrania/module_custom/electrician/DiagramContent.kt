/*
 * Holds one diagram entry: its asset path plus display text, steps, parts, key nodes and review
 * metadata. Omitted fields fall back to Chinese-language defaults, and reviewedAt defaults to
 * null.
 */
package com.lanrania.module_custom.electrician

data class DiagramContent(
    val id: String,
    val title: String,
    val category: String,
    val assetPath: String,
    val safetyLevel: String = "一般",
    val description: String = "图示",
    val steps: List<String> = emptyList(),
    val voltageCondition: String = "以图纸标注为准",
    val legend: String = "端子与符号以原图标注为准",
    val requiredParts: List<String> = emptyList(),
    val keyNodes: List<String> = emptyList(),
    val auditStatus: String = "待人工技术复核",
    val reviewedAt: String? = null,
    val contentVersion: String = "1.0",
)
