/*
 * Converts a value between units of one physical quantity by scaling it through that quantity's
 * standard unit. The scales table gives each unit a family and a factor. The choices table gives
 * the units a picker can offer for a base unit. canConvert is a non-throwing check that callers
 * can run before convert or toBase, which throw on unknown or mismatched units. format turns
 * results into plain decimal text.
 */
package com.lanrania.module_custom.electrician

import java.math.BigDecimal

/** 在同一单位量制内换算电工单位。 */
object ElectricianUnitConverter {
    /**
     * family decides which units may be converted into each other; factorToStandard is how many
     * standard units one of this unit equals.
     */
    private data class UnitScale(
        val family: String,
        val factorToStandard: Double
    )

    /**
     * Time is split into two families, so min and h convert to each other, but ms to h does not
     * (canConvert returns false and convert throws).
     */
    private val scales: Map<String, UnitScale> = mapOf(
        "mV" to UnitScale("voltage", 0.001),
        "V" to UnitScale("voltage", 1.0),
        "kV" to UnitScale("voltage", 1_000.0),
        "mA" to UnitScale("current", 0.001),
        "A" to UnitScale("current", 1.0),
        "W" to UnitScale("power", 1.0),
        "kW" to UnitScale("power", 1_000.0),
        "MW" to UnitScale("power", 1_000_000.0),
        "Ω" to UnitScale("resistance", 1.0),
        "kΩ" to UnitScale("resistance", 1_000.0),
        "MΩ" to UnitScale("resistance", 1_000_000.0),
        "Hz" to UnitScale("frequency", 1.0),
        "kHz" to UnitScale("frequency", 1_000.0),
        "MHz" to UnitScale("frequency", 1_000_000.0),
        "pF" to UnitScale("capacitance", 1e-12),
        "nF" to UnitScale("capacitance", 1e-9),
        "µF" to UnitScale("capacitance", 1e-6),
        "mF" to UnitScale("capacitance", 1e-3),
        "F" to UnitScale("capacitance", 1.0),
        "µH" to UnitScale("inductance", 1e-6),
        "mH" to UnitScale("inductance", 1e-3),
        "H" to UnitScale("inductance", 1.0),
        "m" to UnitScale("length", 1.0),
        "km" to UnitScale("length", 1_000.0),
        "min" to UnitScale("time-hour", 1.0 / 60.0),
        "h" to UnitScale("time-hour", 1.0),
        "ms" to UnitScale("time-second", 1e-3),
        "s" to UnitScale("time-second", 1.0)
    )

    /**
     * Each unit maps to its whole family, listed from smallest to largest unit.
     */
    private val choices: Map<String, List<String>> = mapOf(
        "mV" to listOf("mV", "V", "kV"),
        "V" to listOf("mV", "V", "kV"),
        "kV" to listOf("mV", "V", "kV"),
        "mA" to listOf("mA", "A"),
        "A" to listOf("mA", "A"),
        "W" to listOf("W", "kW", "MW"),
        "kW" to listOf("W", "kW", "MW"),
        "MW" to listOf("W", "kW", "MW"),
        "Ω" to listOf("Ω", "kΩ", "MΩ"),
        "kΩ" to listOf("Ω", "kΩ", "MΩ"),
        "MΩ" to listOf("Ω", "kΩ", "MΩ"),
        "Hz" to listOf("Hz", "kHz", "MHz"),
        "kHz" to listOf("Hz", "kHz", "MHz"),
        "MHz" to listOf("Hz", "kHz", "MHz"),
        "pF" to listOf("pF", "nF", "µF", "mF", "F"),
        "nF" to listOf("pF", "nF", "µF", "mF", "F"),
        "µF" to listOf("pF", "nF", "µF", "mF", "F"),
        "mF" to listOf("pF", "nF", "µF", "mF", "F"),
        "F" to listOf("pF", "nF", "µF", "mF", "F"),
        "µH" to listOf("µH", "mH", "H"),
        "mH" to listOf("µH", "mH", "H"),
        "H" to listOf("µH", "mH", "H"),
        "m" to listOf("m", "km"),
        "km" to listOf("m", "km"),
        "h" to listOf("min", "h"),
        "min" to listOf("min", "h"),
        "ms" to listOf("ms", "s"),
        "s" to listOf("ms", "s")
    )

    /**
     * A unit with no entry falls back to a one-item list holding that unit, so a picker always has
     * at least one choice.
     */
    fun choices(baseUnit: String): List<String> = choices[baseUnit].orEmpty().ifEmpty { listOf(baseUnit) }

    /**
     * Unlike convert, this returns false for an unknown unit even when from equals to.
     */
    fun canConvert(from: String, to: String): Boolean {
        val left = scales[from]
        val right = scales[to]
        return left != null && right != null && left.family == right.family
    }

    fun convert(value: Double, from: String, to: String): Double {
        // Equal units return the input unchanged, even when the unit is not in the table.
        if (from == to) return value
        val source = checkNotNull(scales[from]) { "不支持单位：$from" }
        val target = checkNotNull(scales[to]) { "不支持单位：$to" }
        require(source.family == target.family) { "单位类型不兼容" }
        // Example: 2.5 kV to V gives 2.5 * 1000 / 1 = 2500.0; results are Double and can carry
        // rounding error.
        return value * source.factorToStandard / target.factorToStandard
    }

    fun toBase(value: Double, selectedUnit: String, baseUnit: String): Double {
        return if (selectedUnit == baseUnit) value else convert(value, selectedUnit, baseUnit)
    }

    fun format(value: Double): String {
        // BigDecimal.valueOf throws NumberFormatException on NaN or infinity, so those are
        // returned as Double text.
        if (value.isInfinite() || value.isNaN()) return value.toString()
        // toPlainString avoids exponent notation: 2500.0 becomes "2500" and 1.0E-4 becomes
        // "0.0001".
        return BigDecimal.valueOf(value).stripTrailingZeros().toPlainString()
    }
}
