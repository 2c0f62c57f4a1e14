/*
 * Holds a fixed catalog of electrical calculators and evaluates any of them by tool id. The tools
 * list is built once from tool() and input(), which attach aliases() and related() by id.
 * calculate() reads inputs from a key-to-value map whose keys match each tool's input keys and
 * checks each one through requireValue, requirePositive, requireInteger or factor. It computes the
 * value in one when branch, rejects non-finite results, then looks the definition up in tools for
 * unit, summary and display precision. Bad input throws an exception with a Chinese message
 * instead of returning an error result, and the object keeps no mutable state.
 */
package com.lanrania.module_custom.electrician

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.pow
import kotlin.math.sqrt

object ElectricianCalculatorEngine {
    /**
     * Input keys here must match the keys calculate reads for the same id; a key renamed on one
     * side only makes the lookup fail with "缺少参数". Defaults chain together: the current default
     * 1500 ÷ (220 × 0.8) ≈ 8.52 A is the current used by the voltage and power tools.
     */
    val tools: List<ToolDefinition> = listOf(
        tool("current", "I", "电流计算", "由功率、电压和功率因数计算电流", "电工计算", "I = P ÷ (U × cosφ)", "A",
            input("power", "有功功率 P", "W", "1500"),
            input("voltage", "电压 U", "V", "220"),
            input("factor", "功率因数 cosφ", "—", "0.8")
        ),
        tool("voltage", "U", "电压计算", "由功率、电流和功率因数计算电压", "电工计算", "U = P ÷ (I × cosφ)", "V",
            input("power", "有功功率 P", "W", "1500"),
            input("current", "电流 I", "A", "8.52"),
            input("factor", "功率因数 cosφ", "—", "0.8")
        ),
        tool("power", "P", "功率计算", "由电压、电流和功率因数计算有功功率", "电工计算", "P = U × I × cosφ", "W",
            input("voltage", "电压 U", "V", "220"),
            input("current", "电流 I", "A", "8.52"),
            input("factor", "功率因数 cosφ", "—", "0.8")
        ),
        tool("three_phase_power", "△", "三相功率", "三相线电压、线电流与功率因数换算", "电工计算", "P = √3 × U × I × cosφ", "W",
            input("voltage", "线电压 U", "V", "380"),
            input("current", "线电流 I", "A", "10"),
            input("factor", "功率因数 cosφ", "—", "0.8")
        ),
        tool("apparent_power", "S", "视在功率", "由有功功率和功率因数计算", "电工计算", "S = P ÷ cosφ", "VA",
            input("power", "有功功率 P", "W", "1500"),
            input("factor", "功率因数 cosφ", "—", "0.8")
        ),
        tool("ohm", "Ω", "欧姆定律", "由电压和电流计算电阻", "电路计算", "R = U ÷ I", "Ω",
            input("voltage", "电压 U", "V", "220"),
            input("current", "电流 I", "A", "10")
        ),
        tool("parallel_resistance", "R∥", "电阻并联", "计算两个电阻并联后的等效阻值", "电路计算", "R = R1 × R2 ÷ (R1 + R2)", "Ω",
            input("r1", "电阻 R1", "Ω", "100"),
            input("r2", "电阻 R2", "Ω", "220")
        ),
        tool("voltage_divider", "U↓", "串联分压", "计算两电阻串联时 R2 的分压", "电路计算", "U2 = U × R2 ÷ (R1 + R2)", "V",
            input("voltage", "输入电压 U", "V", "12"),
            input("r1", "电阻 R1", "Ω", "1000"),
            input("r2", "电阻 R2", "Ω", "2000")
        ),
        tool("current_divider", "I↓", "并联分流", "计算两支路并联时 R2 支路电流", "电路计算", "I2 = I × R1 ÷ (R1 + R2)", "A",
            input("current", "总电流 I", "A", "10"),
            input("r1", "电阻 R1", "Ω", "100"),
            input("r2", "电阻 R2", "Ω", "200")
        ),
        tool("capacitive_reactance", "Xc", "容抗计算", "计算电容在指定频率下的容抗", "电路计算", "Xc = 1 ÷ (2πfC)", "Ω",
            input("frequency", "频率 f", "Hz", "50"),
            input("capacitance", "电容 C", "µF", "100")
        ),
        tool("inductive_reactance", "Xl", "感抗计算", "计算电感在指定频率下的感抗", "电路计算", "Xl = 2πfL", "Ω",
            input("frequency", "频率 f", "Hz", "50"),
            input("inductance", "电感 L", "mH", "100")
        ),
        tool("impedance", "Z", "RLC 阻抗", "串联 RLC 电路阻抗幅值", "电路计算", "Z = √(R² + (Xl - Xc)²)", "Ω",
            input("r", "电阻 R", "Ω", "100"),
            input("xl", "感抗 Xl", "Ω", "80"),
            input("xc", "容抗 Xc", "Ω", "20")
        ),
        tool("voltage_drop", "ΔU", "线路电压降", "估算单相铜导线回路电压降", "导线设备", "ΔU = 2 × ρ × L × I ÷ S", "V",
            input("length", "单程长度 L", "m", "30"),
            input("current", "电流 I", "A", "20"),
            input("section", "截面积 S", "mm²", "4")
        ),
        tool(
            "ampacity", "mm²", "导线载流量",
            "按 6 A/mm² 基准及多项修正系数进行保守估算，最终选型须核对当地规范和厂家数据",
            "导线设备",
            "I参考 ≈ 6 × S × k敷设 × k环境 × k成束 × k材料",
            "A",
            input("section", "导线截面积 S", "mm²", "4"),
            input("factor", "敷设修正系数", "—", "0.8"),
            input("ambientFactor", "环境温度修正系数", "—", "1.0"),
            input("bundleFactor", "成束修正系数", "—", "1.0"),
            input("materialFactor", "材料系数（铜 1.0 / 铝约 0.8）", "—", "1.0")
        ),
        tool(
            "wire_section", "S", "导线截面积",
            "按多项修正系数估算所需截面积，并向上取常用规格；最终选型须核对当地规范和厂家数据",
            "导线设备",
            "S参考 ≥ I ÷ (6 × k敷设 × k环境 × k成束 × k材料)",
            "mm²",
            input("current", "工作电流 I", "A", "20"),
            input("factor", "敷设修正系数", "—", "0.8"),
            input("ambientFactor", "环境温度修正系数", "—", "1.0"),
            input("bundleFactor", "成束修正系数", "—", "1.0"),
            input("materialFactor", "材料系数（铜 1.0 / 铝约 0.8）", "—", "1.0")
        ),
        tool("led_resistor", "LED", "LED 限流电阻", "计算 LED 串联限流电阻", "元件识别", "R = (Us - Uf) ÷ If", "Ω",
            input("supply", "电源电压 Us", "V", "12"),
            input("forward", "LED 压降 Uf", "V", "2"),
            input("currentMa", "LED 电流 If", "mA", "20")
        ),
        tool("resistor_code", "4R", "四色环电阻", "根据前两位数字和倍率计算阻值", "元件识别", "R = (10 × A + B) × 10ⁿ", "Ω",
            input("a", "第一位 A", "0–9", "4"),
            input("b", "第二位 B", "0–9", "7"),
            input("multiplier", "倍率指数 n", "10ⁿ", "2", allowNegative = true)
        ),
        tool("rms", "RMS", "正弦波有效值", "峰值与有效值换算", "换算工具", "Urms = Up ÷ √2", "V",
            input("peak", "峰值 Up", "V", "311")
        ),
        tool("energy", "kWh", "用电量计算", "根据功率与使用时间计算用电量", "换算工具", "E = P × t", "kWh",
            input("powerKw", "功率 P", "kW", "1.5"),
            input("hours", "使用时间 t", "h", "8")
        ),
        tool("period", "T", "频率周期", "频率与周期换算", "换算工具", "T = 1 ÷ f", "ms",
            input("frequency", "频率 f", "Hz", "50")
        ),
        tool("star_delta", "Y/Δ", "星三角换算", "对称负载星形与三角形等效阻值换算", "换算工具", "RΔ = 3 × RY", "Ω",
            input("star", "星形每相阻值 RY", "Ω", "10")
        ),
        tool("series_capacitance", "C串", "电容串联", "计算两个电容串联后的等效容量", "元件识别", "C = C1 × C2 ÷ (C1 + C2)", "µF",
            input("c1", "电容 C1", "µF", "100"),
            input("c2", "电容 C2", "µF", "220")
        ),
        tool("timer_555", "555", "555 定时", "计算 NE555 单稳态电路的高电平时间", "元件识别", "t = 1.1 × R × C", "ms",
            input("resistanceK", "定时电阻 R", "kΩ", "100"),
            input("capacitance", "定时电容 C", "µF", "10")
        ),
        tool("lm317", "317", "LM317 输出电压", "根据两个取样电阻估算 LM317 输出电压", "元件识别", "Uout = 1.25 × (1 + R2 ÷ R1)", "V",
            input("r1", "基准电阻 R1", "Ω", "240"),
            input("r2", "取样电阻 R2", "Ω", "720")
        )
    )

    /**
     * values must hold every key the chosen tool reads. Unknown ids fail in the when's else branch
     * before the tools lookup runs.
     */
    fun calculate(toolId: String, values: Map<String, Double>): CalculationResult {
        // Power-factor and correction inputs use requireValue and then factor(), so 0 and values
        // above 1 are rejected. Impedance xl/xc use requireValue alone, so zero or negative
        // reactances are accepted. All other physical inputs must be strictly positive.
        val value = when (toolId) {
            "ohm" -> requirePositive(values, "voltage") / requirePositive(values, "current")
            "current" -> requirePositive(values, "power") / (requirePositive(values, "voltage") * factor(requireValue(values, "factor")))
            "voltage" -> requirePositive(values, "power") / (requirePositive(values, "current") * factor(requireValue(values, "factor")))
            "power" -> requirePositive(values, "voltage") * requirePositive(values, "current") * factor(requireValue(values, "factor"))
            "three_phase_power" -> sqrt(3.0) * requirePositive(values, "voltage") * requirePositive(values, "current") * factor(requireValue(values, "factor"))
            "apparent_power" -> requirePositive(values, "power") / factor(requireValue(values, "factor"))
            // 0.035 = 2 × ρ of copper (Ω·mm²/m), covering both conductors of the loop
            "voltage_drop" -> requirePositive(values, "length") * 0.035 * requirePositive(values, "current") / requirePositive(values, "section")
            "ampacity" -> 6 * requirePositive(values, "section") * correctionProduct(values)
            "wire_section" -> standardSection(requirePositive(values, "current") / (6 * correctionProduct(values)))
            "led_resistor" -> {
                // Both voltages are positive on their own, but their difference can still be zero
                // or negative, hence the separate check below.
                val drop = requirePositive(values, "supply") - requirePositive(values, "forward")
                require(drop > 0) { "电源电压必须高于 LED 正向压降" }
                // Converts mA to A before dividing: (12 − 2) ÷ (20 ÷ 1000) = 10 ÷ 0.02 = 500 Ω
                // with the defaults.
                drop / (requirePositive(values, "currentMa") / 1000)
            }
            "resistor_code" -> {
                // These use requireInteger rather than requirePositive, so 0 is a valid digit and
                // the multiplier may be negative. The input's allowNegative flag is not read here.
                val a = requireInteger(values, "a")
                val b = requireInteger(values, "b")
                val n = requireInteger(values, "multiplier")
                // With the defaults A=4, B=7 and n=2: 47 × 10² = 4700 Ω. The exponent is limited
                // to −2..9, so the result spans 0 to 99 × 10⁹ Ω.
                require(a in 0..9 && b in 0..9 && n in -2..9) { "色环数字或倍率超出范围" }
                (10 * a + b) * 10.0.pow(n)
            }
            "rms" -> requirePositive(values, "peak") / sqrt(2.0)
            "energy" -> requirePositive(values, "powerKw") * requirePositive(values, "hours")
            "period" -> 1000 / requirePositive(values, "frequency")
            "star_delta" -> requirePositive(values, "star") * 3
            "series_capacitance" -> requirePositive(values, "c1") * requirePositive(values, "c2") / (requirePositive(values, "c1") + requirePositive(values, "c2"))
            "timer_555" -> 1.1 * requirePositive(values, "resistanceK") * requirePositive(values, "capacitance")
            "lm317" -> 1.25 * (1 + requirePositive(values, "r2") / requirePositive(values, "r1"))
            "parallel_resistance" -> requirePositive(values, "r1") * requirePositive(values, "r2") / (requirePositive(values, "r1") + requirePositive(values, "r2"))
            "voltage_divider" -> requirePositive(values, "voltage") * requirePositive(values, "r2") / (requirePositive(values, "r1") + requirePositive(values, "r2"))
            "current_divider" -> requirePositive(values, "current") * requirePositive(values, "r1") / (requirePositive(values, "r1") + requirePositive(values, "r2"))
            "capacitive_reactance" -> 1.0 / (2 * PI * requirePositive(values, "frequency") * requirePositive(values, "capacitance") * 1e-6)
            "inductive_reactance" -> 2 * PI * requirePositive(values, "frequency") * requirePositive(values, "inductance") * 0.001
            "impedance" -> {
                val resistance = requirePositive(values, "r")
                val reactance = requireValue(values, "xl") - requireValue(values, "xc")
                sqrt(resistance.pow(2.0) + reactance.pow(2.0))
            }
            else -> error("暂不支持该计算工具")
        }
        // Catches overflow from very large but finite inputs. For example, voltage 1e308 × current
        // 10 in the power tool gives Infinity and is rejected here instead of being returned.
        require(!value.isInfinite() && !value.isNaN()) { "计算结果无效，请检查输入" }
        // Every id handled by the when above has a matching entry in tools, so this lookup finds a
        // definition for any id that gets this far.
        val tool = tools.first { it.id == toolId }
        return CalculationResult(
            value = value,
            unit = tool.outputUnit,
            summary = if (toolId == "ampacity" || toolId == "wire_section") tool.formula + "；当前结果仅为保守参考，施工前请按导体、绝缘、温度、敷设及成束条件核对规范。" else tool.formula,
            precision = resultPrecision(value),
            requiresFieldVerification = toolId == "ampacity" || toolId == "wire_section"
        )
    }

    /**
     * A missing key and a NaN or infinite value both end in error(), which throws
     * IllegalStateException. The range checks below use require, which throws
     * IllegalArgumentException.
     */
    private fun requireValue(values: Map<String, Double>, key: String): Double =
        values[key]?.takeIf { it.isFinite() } ?: error("缺少参数：$key")

    /**
     * Zero counts as invalid, which also keeps every division by a value read through here away
     * from zero.
     */
    private fun requirePositive(values: Map<String, Double>, key: String): Double =
        requireValue(values, key).also { require(it > 0.0) { "所有参数必须大于 0" } }

    /**
     * Checks the remainder instead of rounding, so 4.5 is rejected rather than becoming 4.
     * Negative whole numbers pass because −2 % 1.0 is −0.0, which equals 0.0.
     */
    private fun requireInteger(values: Map<String, Double>, key: String): Int {
        val value = requireValue(values, key)
        require(value % 1.0 == 0.0) { "色环数字和倍率必须为整数" }
        return value.toInt()
    }

    /**
     * Builds one definition and looks up aliases and related ids by the same id, so both lookup
     * tables must use the ids spelled exactly as here.
     */
    private fun tool(
        id: String,
        symbol: String,
        title: String,
        description: String,
        category: String,
        formula: String,
        outputUnit: String,
        vararg inputs: CalculatorInput
    ) = ToolDefinition(
        id = id,
        symbol = symbol,
        title = title,
        description = description,
        category = category,
        formula = formula,
        outputUnit = outputUnit,
        inputs = inputs.toList(),
        aliases = aliases(id),
        relatedIds = related(id)
    )

    /**
     * Every input gets the same hint text, and allowNegative defaults to false.
     */
    private fun input(
        key: String,
        label: String,
        unit: String,
        default: String,
        allowNegative: Boolean = false
    ) = CalculatorInput(
        key = key,
        label = label,
        unit = unit,
        defaultValue = default,
        hint = "请输入有效数值",
        allowNegative = allowNegative
    )

    /**
     * Accepts the half-open range (0, 1]. NaN fails the comparison, so it is rejected too.
     */
    private fun factor(value: Double): Double {
        require(value > 0 && value <= 1.0) { "修正系数必须大于 0 且不超过 1" }
        return value
    }

    /**
     * Reads with getValue, which throws NoSuchElementException for a missing key instead of the
     * "缺少参数" error. Each factor is then range-checked. With the defaults, 0.8 × 1.0 × 1.0 × 1.0 =
     * 0.8, so ampacity for 4 mm² is 6 × 4 × 0.8 = 19.2 A.
     */
    private fun correctionProduct(values: Map<String, Double>): Double =
        factor(values.getValue("factor")) *
            factor(values.getValue("ambientFactor")) *
            factor(values.getValue("bundleFactor")) *
            factor(values.getValue("materialFactor"))

    /**
     * Rounds up to the first listed size that is at least the required one. For 20 A and product
     * 0.8, 20 ÷ 4.8 ≈ 4.17 becomes 6.0, while exactly 4.0 stays 4.0. Above 120 no size fits, so
     * the raw requirement is returned unrounded.
     */
    private fun standardSection(required: Double): Double =
        listOf(1.0, 1.5, 2.5, 4.0, 6.0, 10.0, 16.0, 25.0, 35.0, 50.0, 70.0, 95.0, 120.0)
            .firstOrNull { it >= required } ?: required

    /**
     * Small magnitudes get more digits so they don't display as zero. 0.005 gets 6 decimals, 0.5
     * gets 4, and 4700 gets 2.
     */
    private fun resultPrecision(value: Double): Int =
        when {
            // Checked first so that zero, which would otherwise fall under the < 0.01 case, keeps
            // 2 decimals.
            value == 0.0 -> 2
            abs(value) < 0.01 -> 6
            abs(value) < 1.0 -> 4
            else -> 2
        }

    /**
     * Returns a mix of Chinese terms, short lowercase keys and symbols for each id. Every id in
     * tools has a branch, so the empty fallback only applies to ids not in the catalog.
     */
    private fun aliases(id: String): List<String> = when (id) {
        "current" -> listOf("电流", "求电流", "dl", "dlj", "I")
        "voltage" -> listOf("电压", "求电压", "dy", "dyj", "U")
        "power" -> listOf("功率", "有功功率", "gl", "glj", "P")
        "apparent_power" -> listOf("视在功率", "容量", "szgl")
        "three_phase_power" -> listOf("三相", "三相功率", "sxgl")
        "ohm" -> listOf("欧姆定律", "电阻", "omdl")
        "voltage_drop" -> listOf("压降", "电压降", "线路压降", "yj")
        "ampacity" -> listOf("载流量", "安全电流", "zll")
        "wire_section" -> listOf("线径", "截面积", "导线规格", "xj")
        "parallel_resistance" -> listOf("并联电阻", "电阻并联", "bldz")
        "voltage_divider" -> listOf("分压", "串联分压", "fy")
        "current_divider" -> listOf("分流", "并联分流", "fl")
        "capacitive_reactance" -> listOf("容抗", "电容阻抗", "rk")
        "inductive_reactance" -> listOf("感抗", "电感阻抗", "gk")
        "impedance" -> listOf("阻抗", "RLC", "zk")
        "rms" -> listOf("有效值", "RMS", "yxz")
        "energy" -> listOf("电量", "耗电量", "度数", "ydl")
        "period" -> listOf("周期", "频率换算", "plzq")
        "star_delta" -> listOf("星三角", "Y三角", "xjs")
        "series_capacitance" -> listOf("电容串联", "串联电容", "cldr")
        "timer_555" -> listOf("555", "NE555", "定时器")
        "lm317" -> listOf("LM317", "稳压", "可调稳压")
        "led_resistor" -> listOf("LED电阻", "限流电阻", "led")
        "resistor_code" -> listOf("色环", "四色环", "电阻识别", "sh")
        else -> emptyList()
    }

    /**
     * Ids in a shared group list the others in that group except themselves. In the four-member
     * circuit group this leaves three, so take(3) removes nothing. In the five-member component
     * group it keeps the first three in listed order, e.g. lm317 → led_resistor, resistor_code,
     * series_capacitance. The three_phase_power, apparent_power, rms, energy, period and
     * star_delta tools have no branch and get an empty list.
     */
    private fun related(id: String): List<String> = when (id) {
        "ampacity", "voltage_drop", "wire_section" -> listOf("voltage_drop", "ampacity", "wire_section").filter { it != id }
        "ohm", "parallel_resistance", "voltage_divider", "current_divider" -> listOf(
            "ohm", "parallel_resistance", "voltage_divider", "current_divider"
        ).filter { it != id }.take(3)
        "capacitive_reactance", "inductive_reactance", "impedance" -> listOf("capacitive_reactance", "inductive_reactance", "impedance").filter { it != id }
        "voltage" -> listOf("current", "power", "voltage_drop")
        "current" -> listOf("voltage", "power", "three_phase_power")
        "power" -> listOf("current", "voltage", "apparent_power")
        "resistor_code", "led_resistor", "series_capacitance", "timer_555", "lm317" -> listOf("led_resistor", "resistor_code", "series_capacitance", "timer_555", "lm317").filter { it != id }.take(3)
        else -> emptyList()
    }
}
