/*
 * Builds the calculator and formula-index screens into ElectricianFlowActivity's scrolling body.
 * showCalculator finds the tool by id, records it in history and adds a favourite toggle. It then
 * creates one number field and unit spinner per input. The 计算 button saves the chosen units,
 * validates each field, converts it to the input's base unit and passes the map to
 * ElectricianCalculatorEngine. A result flagged for field verification adds the ampacity
 * reference, loaded through background so it is dropped if another screen renders first.
 */
package com.lanrania.module_custom.ui.activity

import android.text.InputType
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import com.lanrania.module_custom.electrician.ElectricianCalculatorEngine
import com.lanrania.module_custom.electrician.ElectricianRepository
import com.lanrania.module_custom.electrician.ElectricianUnitConverter
import java.math.BigDecimal
import java.math.RoundingMode

/** p04: one calculator with its inputs, unit choices, result and related tools. */
internal fun ElectricianFlowActivity.showCalculator(toolId: String?) {
    // An unknown or null toolId shows a message screen and returns before history or favourites
    // are touched.
    val tool = ElectricianRepository.tools.firstOrNull { it.id == toolId }
        ?: return showMessage("计算工具", "未找到该计算工具：${toolId.orEmpty()}")
    setScreenTitle(tool.title)
    // render calls this again on back navigation, so returning to the calculator records it once
    // more.
    localStore.recordHistory("工具", tool.id, tool.title)
    favoriteAction("工具", tool.id)
    val column = scrollColumn()
    column.addView(text("${tool.symbol}  ${tool.formula}", 16f, PRIMARY, bold = true))
    column.addView(text(tool.description, 14f, MUTED))
    val savedUnits = localStore.toolUnits(tool.id)
    // Each Triple keeps an input with its EditText and Spinner in the tool's input order; the
    // click handler reads them back in that order.
    val fields = tool.inputs.map { input ->
        column.addView(text(input.label, 14f, TEXT, bold = true).apply { setPadding(0, dp(12), 0, dp(2)) })
        val edit = EditText(this).apply {
            setText(input.defaultValue)
            hint = input.hint
            contentDescription = input.label
            // The signed flag is or-ed in only for inputs that allow negatives; otherwise the 0
            // leaves an unsigned decimal keyboard.
            inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL or
                if (input.allowNegative) InputType.TYPE_NUMBER_FLAG_SIGNED else 0
        }
        val units = ElectricianUnitConverter.choices(input.unit)
        val unit = Spinner(this).apply {
            adapter = ArrayAdapter(this@showCalculator, android.R.layout.simple_spinner_dropdown_item, units)
            // Picks the saved unit if it is still a choice, else the input's own unit, else the
            // first entry. Example: a saved unit no longer offered gives indexOf −1, takeIf yields
            // null, and the input unit's index is used; if that is also −1, coerceAtLeast makes it
            // 0.
            setSelection(units.indexOf(savedUnits[input.key] ?: input.unit).takeIf { it >= 0 } ?: units.indexOf(input.unit).coerceAtLeast(0))
            contentDescription = "${input.label}单位"
        }
        column.addView(row().apply {
            addView(edit, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            addView(unit)
        })
        Triple(input, edit, unit)
    }
    val result = text("", 20f, TEXT, bold = true)
    val details = column()
    column.addView(button("计算") {
        // Units are saved before validation, so the choice persists even when the calculation then
        // fails.
        localStore.saveToolUnits(tool.id, fields.associate { (input, _, unit) -> input.key to unit.selectedItem as String })
        details.removeAllViews()
        // Every early-return message below shows in red; only a successful answer switches to
        // green.
        result.setTextColor(RED)
        val values = mutableMapOf<String, Double>()
        for ((input, edit, unit) in fields) {
            // Blank, non-numeric, NaN or infinite text (such as "1e400") stops the whole
            // calculation; the first bad field in input order shows its label and hint.
            val value = edit.text.toString().trim().toDoubleOrNull()?.takeIf { it.isFinite() } ?: return@button run { result.text = "${input.label}：${input.hint}" }
            if (value < 0 && !input.allowNegative) return@button run { result.text = "${input.label}不能为负数" }
            // The engine receives every value in the input's base unit, whatever the spinner
            // shows.
            values[input.key] = ElectricianUnitConverter.toBase(value, unit.selectedItem as String, input.unit)
        }
        runCatching { ElectricianCalculatorEngine.calculate(tool.id, values) }.onSuccess { answer ->
            val rounded = BigDecimal.valueOf(answer.value).setScale(answer.precision, RoundingMode.HALF_UP).toDouble()
            result.setTextColor(GREEN)
            result.text = "${ElectricianUnitConverter.format(rounded)} ${answer.unit}"
            details.addView(text(answer.summary, 13f, MUTED))
            if (answer.requiresFieldVerification) showAmpacityReference(details)
        }.onFailure { error -> result.text = error.message ?: "计算失败，请检查输入" }
    }.apply { setPadding(dp(12), dp(12), dp(12), dp(12)) })
    column.addView(result)
    column.addView(details)
    // The heading depends on relatedIds, but ids missing from the repository are skipped below, so
    // it can appear with no cards under it.
    if (tool.relatedIds.isNotEmpty()) column.addView(text("相关工具", 15f, TEXT, bold = true).apply { setPadding(0, dp(16), 0, 0) })
    tool.relatedIds.mapNotNull { id -> ElectricianRepository.tools.firstOrNull { it.id == id } }.forEach { related ->
        column.addView(card("${related.symbol}  ${related.title}", related.formula) { open("p04-calculator", related.id) })
    }
}

/** A conservative result: the warning and the cable reference rows beneath it. */
private fun ElectricianFlowActivity.showAmpacityReference(details: LinearLayout) {
    details.addView(text("⚠ 保守参考值，施工前须按现场条件和规范核对", 14f, RED, bold = true))
    // runCatching inside the block returns a read failure as a Result; on failure only the warning
    // stays.
    background({ runCatching { ElectricianRepository.ampacityRows(this) } }) { rows ->
        rows.onSuccess {
            details.addView(text("规格(mm²) · 股数/直径 · 外径(mm) · 铜芯(A) · 铝芯(A)", 13f, TEXT, bold = true))
            // Shows entries 0, 1, 3, 4 and 5 of each row, matching the five-column header; each
            // row needs at least six entries.
            it.forEach { row -> details.addView(text(listOf(row[0], row[1], row[3], row[4], row[5]).joinToString(" · "), 13f, MUTED)) }
        }
    }
}

/** p05: every tool grouped by category with its symbol and formula. */
internal fun ElectricianFlowActivity.showFormulaIndex() {
    setScreenTitle("公式速查")
    val column = scrollColumn()
    // groupBy keeps first-seen order for categories and for tools within each, so the index
    // follows the repository's order.
    ElectricianRepository.tools.groupBy { it.category }.forEach { (category, tools) ->
        column.addView(text("$category · ${tools.size} 个", 13f, MUTED, bold = true).apply { setPadding(0, dp(12), 0, 0) })
        tools.forEach { tool -> column.addView(card("${tool.symbol}  ${tool.title}", tool.formula) { open("p04-calculator", tool.id) }) }
    }
}
