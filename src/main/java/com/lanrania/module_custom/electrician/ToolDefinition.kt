/*
 * Holds one calculator tool's text, formula, output unit and inputs, with aliases and related ids
 * defaulting to empty lists.
 */
package com.lanrania.module_custom.electrician

data class ToolDefinition(
    val id: String,
    val symbol: String,
    val title: String,
    val description: String,
    val category: String,
    val formula: String,
    val outputUnit: String,
    val inputs: List<CalculatorInput>,
    val aliases: List<String> = emptyList(),
    val relatedIds: List<String> = emptyList(),
    val auditStatus: String = "待人工技术复核",
    val algorithmVersion: String = "1.0",
)
