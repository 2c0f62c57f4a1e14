/*
 * Drives the calculator screens and the formula index through `openFlow` under Robolectric, typing
 * into the tool's fields and then pressing the 计算 button. Each test reads back the visible texts
 * through `shown` and checks four things: a result, the validation messages, the unit choice that
 * persists into a later visit, and the links that open another tool. `shown[1]` is treated as the
 * screen title whenever navigation is checked.
 */
package com.lanrania.module_custom.ui.activity

import android.widget.EditText
import android.widget.Spinner
import com.lanrania.click
import com.lanrania.openFlow
import com.lanrania.shown
import com.lanrania.viewsOf
import com.lanrania.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CalculatorScreensTest {
    @Test
    fun aCalculationInChangedUnitsShowsItsResultAndKeepsTheUnits() {
        val flow = openFlow("p04-calculator", "current")
        // Destructuring takes the first three EditTexts in layout order as power, voltage and
        // factor. A screen with fewer than three fields throws here.
        val (power, voltage, factor) = flow.body.viewsOf<EditText>()
        val powerUnit = flow.body.viewsOf<Spinner>().first()
        power.setText("1.5")
        // Index 1 is the second spinner entry, kW per the later assertion. So 1.5 kW is 1500 W,
        // and 8.52 A means the screen's default U × cosφ comes to about 1500 ÷ 8.52 ≈ 176.
        powerUnit.setSelection(1) // W, kW, MW
        flow.body.click("计算")
        assertTrue(flow.shown.contains("8.52 A"))
        assertTrue(flow.shown.contains("I = P ÷ (U × cosφ)"))

        // Each bad value gets its own click, so every message comes from a fresh calculation:
        // non-numeric text, a negative voltage, then a factor above 1 after the voltage is valid
        // again.
        voltage.setText("abc")
        flow.body.click("计算")
        assertTrue(flow.shown.contains("电压 U：请输入有效数值"))
        voltage.setText("-220")
        flow.body.click("计算")
        assertTrue(flow.shown.contains("电压 U不能为负数"))
        voltage.setText("220")
        factor.setText("1.5")
        flow.body.click("计算")
        assertTrue(flow.shown.contains("修正系数必须大于 0 且不超过 1"))

        // The chosen unit is restored, the visit recorded, and a related tool opens.
        val again = openFlow("p04-calculator", "current")
        assertEquals("kW", again.body.viewsOf<Spinner>().first().selectedItem)
        // `history().first()` is the newest entry, so this visit must have been stored under the
        // tool id passed as the second `openFlow` argument.
        assertEquals("current", again.localStore.history().first().optString("id"))
        again.body.click("U  电压计算")
        assertEquals("电压计算", again.shown[1])
    }

    @Test
    fun aConservativeResultShowsTheCableTableAndAnUnknownToolSaysSo() {
        val flow = openFlow("p04-calculator", "ampacity")
        flow.body.click("计算")
        assertTrue(flow.shown.contains("⚠ 保守参考值，施工前须按现场条件和规范核对"))
        // The cable table fills after the result text, so it is polled rather than asserted right
        // after the click.
        waitUntil { flow.shown.contains("2.5 · 1/1.78 · 3.9 · 26 · 20") }
        // An unknown tool key still opens a screen, which reports the key it could not find.
        assertTrue(openFlow("p04-calculator", "nope").shown.contains("未找到该计算工具：nope"))
    }

    @Test
    fun theFormulaIndexOpensATool() {
        val flow = openFlow("p05-formula-index")
        assertTrue(flow.shown.containsAll(listOf("电工计算 · 5 个", "R = U ÷ I")))
        flow.body.click("Ω  欧姆定律")
        assertEquals("欧姆定律", flow.shown[1])
        flow.navigateBack()
        assertEquals("公式速查", flow.shown[1])
    }
}
