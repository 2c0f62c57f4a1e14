/*
 * Immutable calculation outcome: a value, its unit and a summary, with precision defaulting to 2.
 */
package com.lanrania.module_custom.electrician

data class CalculationResult(
    val value: Double,
    val unit: String,
    val summary: String,
    val precision: Int = 2,
    val requiresFieldVerification: Boolean = false
)
