/*
 * Plain JVM tests with no Android runner. Each case pairs a result checked against a hand-computed
 * value with the exact message that invalid input must throw. Changing a message or a rounding
 * rule in the engine therefore fails here.
 */
package com.lanrania.module_custom.electrician

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/** The calculator engine, unit conversion and search text rules the calculator and search screens rest on. */
class CalculationRulesTest {
    private fun calc(id: String, vararg values: Pair<String, Double>) = ElectricianCalculatorEngine.calculate(id, values.toMap())
    private fun defaults(tool: ToolDefinition) = tool.inputs.associate { it.key to it.defaultValue.toDouble() }
    /**
     * Accepts any Exception type and returns only its message, so these tests pin the wording, not
     * the exception class.
     */
    private fun failure(block: () -> Unit) = assertThrows(Exception::class.java, block).message

    @Test
    fun everyToolAnswersItsDefaultsAndFactorsMustLieInZeroToOne() {
        // Every registered tool must accept its own default inputs and return a finite value in
        // its declared output unit. A new tool with bad defaults fails here.
        ElectricianCalculatorEngine.tools.forEach { tool ->
            val result = ElectricianCalculatorEngine.calculate(tool.id, defaults(tool))
            assertEquals(tool.outputUnit, result.unit)
            assertTrue(tool.id, result.value.isFinite())
        }
        // Current is power over voltage times factor: 1500 / (220 × 0.8) ≈ 8.52.
        assertEquals(1500 / (220 * 0.8), calc("current", "power" to 1500.0, "voltage" to 220.0, "factor" to 0.8).value, 1e-9)
        // A factor of 1.01 is refused. The message sets the range as above 0 and at most 1.
        assertEquals("修正系数必须大于 0 且不超过 1", failure { calc("current", "power" to 1500.0, "voltage" to 220.0, "factor" to 1.01) })
        assertEquals("所有参数必须大于 0", failure { calc("ohm", "voltage" to 0.0, "current" to 1.0) })
        // A missing key is reported by its name, and an unknown tool id gets its own message.
        assertEquals("缺少参数：current", failure { calc("ohm", "voltage" to 1.0) })
        assertEquals("暂不支持该计算工具", failure { calc("nope") })
    }

    @Test
    fun ledResistorCodeAndImpedanceBranches() {
        // (12 − 2) V divided by 20 mA (0.020 A) gives 500 Ω.
        assertEquals(500.0, calc("led_resistor", "supply" to 12.0, "forward" to 2.0, "currentMa" to 20.0).value, 1e-9)
        // A supply equal to the forward drop is refused, not just one below it.
        assertEquals("电源电压必须高于 LED 正向压降", failure { calc("led_resistor", "supply" to 2.0, "forward" to 2.0, "currentMa" to 20.0) })
        // Two digits followed by a power of ten: 47 × 10² = 4700. A multiplier of −2 gives 47 ×
        // 10⁻² = 0.47.
        assertEquals(4700.0, calc("resistor_code", "a" to 4.0, "b" to 7.0, "multiplier" to 2.0).value, 1e-9)
        assertEquals(0.47, calc("resistor_code", "a" to 4.0, "b" to 7.0, "multiplier" to -2.0).value, 1e-12)
        // A non-integer digit has its own message, separate from an integer multiplier that is out
        // of range, such as 10.
        assertEquals("色环数字和倍率必须为整数", failure { calc("resistor_code", "a" to 4.5, "b" to 7.0, "multiplier" to 2.0) })
        assertEquals("色环数字或倍率超出范围", failure { calc("resistor_code", "a" to 4.0, "b" to 7.0, "multiplier" to 10.0) })
        // With r = 3 and net reactance 2 − 6 = −4, the impedance is √(3² + 4²) = 5. The sign of
        // the difference is squared away.
        assertEquals(5.0, calc("impedance", "r" to 3.0, "xl" to 2.0, "xc" to 6.0).value, 1e-9)
    }

    @Test
    fun sectionsRoundUpToStandardSizesAndPrecisionFollowsMagnitude() {
        val factors = arrayOf("factor" to 0.8, "ambientFactor" to 1.0, "bundleFactor" to 1.0, "materialFactor" to 1.0)
        // 20 A at factor 0.8 maps up to 6.0 exactly. The result is also flagged for field
        // verification, and its summary ends with a reminder to check the specification.
        val section = calc("wire_section", "current" to 20.0, *factors)
        assertEquals(6.0, section.value, 0.0)
        assertTrue(section.requiresFieldVerification)
        assertTrue(section.summary.endsWith("核对规范。"))
        assertEquals(130.0, calc("wire_section", "current" to 624.0, *factors).value, 1e-9)
        assertFalse(calc("ohm", "voltage" to 1.0, "current" to 1.0).requiresFieldVerification)
        // Decimal places grow as the value shrinks: 5 gives 2, 0.5 gives 4 and 0.005 gives 6.
        assertEquals(2, calc("ohm", "voltage" to 5.0, "current" to 1.0).precision)
        assertEquals(4, calc("ohm", "voltage" to 0.5, "current" to 1.0).precision)
        assertEquals(6, calc("ohm", "voltage" to 0.005, "current" to 1.0).precision)
    }

    @Test
    fun unitsConvertWithinOneFamilyOnly() {
        // 1500 mV becomes 1.5 V, and 1.5 h becomes 90 min.
        assertEquals(1.5, ElectricianUnitConverter.toBase(1500.0, "mV", "V"), 1e-12)
        assertEquals(90.0, ElectricianUnitConverter.toBase(1.5, "h", "min"), 1e-9)
        // choices lists the units of the given unit's family. A unit with no family, such as —,
        // offers only itself.
        assertEquals(listOf("mA", "A"), ElectricianUnitConverter.choices("A"))
        assertEquals(listOf("—"), ElectricianUnitConverter.choices("—"))
        // h to s is refused, even though h to min converts above.
        assertFalse(ElectricianUnitConverter.canConvert("h", "s"))
        assertEquals("单位类型不兼容", failure { ElectricianUnitConverter.convert(1.0, "V", "A") })
        assertEquals("不支持单位：x", failure { ElectricianUnitConverter.convert(1.0, "x", "V") })
        // format prints no trailing zeros (1000, 0.1) and returns NaN as text instead of throwing.
        assertEquals("1000", ElectricianUnitConverter.format(1000.0))
        assertEquals("0.1", ElectricianUnitConverter.format(0.1))
        assertEquals("NaN", ElectricianUnitConverter.format(Double.NaN))
    }

    @Test
    fun searchTextNormalizesAndTakesGb2312Initials() {
        // Input is trimmed and lowercased, and the full-width brackets are removed.
        assertEquals("rlc阻抗", ElectricianSearchText.normalize(" RLC（阻抗） "))
        // Each Chinese character gives its first pinyin letter, Latin letters stay lowercased, and
        // spaces are dropped.
        assertEquals("dlq", ElectricianSearchText.initials("断路器"))
        assertEquals("ledxldz", ElectricianSearchText.initials("LED 限流电阻"))
        // forms returns the normalized text plus its initials when they differ. Text that is all
        // ASCII yields a single form.
        assertEquals(listOf("断路器", "dlq"), ElectricianSearchText.forms("断路器"))
        assertEquals(listOf("abc"), ElectricianSearchText.forms("ABC"))
    }
}
