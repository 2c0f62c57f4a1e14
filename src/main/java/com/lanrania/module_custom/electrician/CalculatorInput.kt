/*
 * Describes one calculator input field by key, label, unit, default text and hint; allowNegative
 * defaults to false.
 */
package com.lanrania.module_custom.electrician

data class CalculatorInput(
    val key: String,
    val label: String,
    val unit: String,
    val defaultValue: String,
    val hint: String,
    val allowNegative: Boolean = false
)
