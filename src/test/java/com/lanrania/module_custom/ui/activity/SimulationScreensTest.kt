/*
 * Exercises the circuit editor and the saved-works screen. Parts and ports are driven through the
 * canvas's accessibility virtual views or raw touch and hover events, and the result is read from
 * the status line at `shown[2]`. The later tests also cover running, short detection, undo and
 * redo, saving through a dialog, and export and import through the document picker. They simulate
 * the picker's result and register content streams on the shadow resolver. Toasts carry the
 * outcome of saving and importing, so the tests wait on or reset ShadowToast around each step.
 */
package com.lanrania.module_custom.ui.activity

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.InputDevice
import android.view.MotionEvent
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityManager
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.EditText
import com.lanrania.click
import com.lanrania.module_custom.ui.ElectricianCircuitView
import com.lanrania.openFlow
import com.lanrania.shown
import com.lanrania.viewsOf
import com.lanrania.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayOutputStream

@RunWith(RobolectricTestRunner::class)
class SimulationScreensTest {
    private fun ElectricianFlowActivity.circuit() = body.viewsOf<ElectricianCircuitView>().single()

    /** Taps a part or a port the way TalkBack does, through the canvas's virtual views. */
    private fun ElectricianCircuitView.tap(virtualId: Int) =
        assertTrue(accessibilityNodeProvider.performAction(virtualId, AccessibilityNodeInfo.ACTION_CLICK, null))

    /**
     * Virtual ids put parts at 1000 + id and ports at 100000 + id × 2, plus 1 for the right side.
     * For example, port(4, true) = 100009 and port(10, false) = 100020.
     */
    private fun part(id: Int) = 1_000 + id
    private fun port(id: Int, right: Boolean) = 100_000 + id * 2 + if (right) 1 else 0
    private val ElectricianFlowActivity.counts get() = shown[2]

    @Test
    fun theLampCircuitRunsAndItsSwitchLightsTheLamp() {
        val flow = openFlow("p18-sim-editor", "template:single")
        // The single template starts with 4 parts, 3 wires and no powered load.
        assertEquals("元件 4 · 线路 3 · 通电负载 0", flow.counts)
        flow.body.click("运行")
        assertEquals("元件 4 · 线路 3 · 通电负载 0 · 运行中", flow.counts)
        assertTrue(flow.shown.contains("线路结构安全，当前有断开的控制元件；运行后点击元件可切换状态"))
        // Tapping part 2 while running switches it, which powers one load.
        flow.circuit().tap(part(2))
        assertEquals("元件 4 · 线路 3 · 通电负载 1 · 运行中", flow.counts)
        assertTrue(flow.shown.contains("线路校验通过，1 个负载已运行"))
        flow.body.click("停止")
        // Stopping drops the running suffix and the powered count returns to 0.
        assertEquals("元件 4 · 线路 3 · 通电负载 0", flow.counts)
    }

    @Test
    fun thePartOnTopTakesTapsAndTouchExplorationFindsParts() {
        val flow = openFlow("p18-sim-editor", "template:single")
        val circuit = flow.circuit()
        // An added lamp across L and N lies over the template's open switch.
        circuit.loadCircuitJson("""{"template":"single","components":[{"id":10,"symbol":"⊗","name":"台灯","x":0.43,"y":0.24}],
            "wires":[{"fromId":4,"fromRight":true,"toId":10,"toRight":false},{"fromId":10,"fromRight":true,"toId":1,"toRight":false}]}""")
        // Scales fractional coordinates to pixels of the laid-out view.
        fun event(action: Int, x: Float, y: Float) = MotionEvent.obtain(0, 0, action, x * circuit.width, y * circuit.height, 0)
        fun tap() = listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach { circuit.onTouchEvent(event(it, 0.43f, 0.24f)) }
        tap()
        // Outside run mode the tap selects the topmost part at that point.
        assertEquals("台灯", circuit.selectedName)
        flow.body.click("运行")
        // The added lamp is already wired across the supply, so one load is powered, and 5 wires
        // means the template's 3 plus the 2 added.
        assertEquals("元件 5 · 线路 5 · 通电负载 1 · 运行中", flow.counts)
        // While running, the tap goes to the lamp on top, which has no state, so the switch stays open.
        tap()
        assertEquals("元件 5 · 线路 5 · 通电负载 1 · 运行中", flow.counts)

        val manager = shadowOf(flow.getSystemService(AccessibilityManager::class.java))
        // Enabling touch exploration makes a touchscreen hover go through the view's accessibility
        // hover handling.
        manager.setEnabled(true)
        manager.setTouchExplorationEnabled(true)
        assertTrue(circuit.dispatchGenericMotionEvent(event(MotionEvent.ACTION_HOVER_ENTER, 0.15f, 0.24f).apply { source = InputDevice.SOURCE_TOUCHSCREEN }))
        // The last hover-enter event carries the description of the part under the pointer.
        val hovered = manager.sentAccessibilityEvents.last { it.eventType == AccessibilityEvent.TYPE_VIEW_HOVER_ENTER }
        assertTrue(hovered.contentDescription.startsWith("火线"))
    }

    @Test
    fun aBypassIsRefusedAsAShortAndTheWorkSavesAndReopens() {
        val flow = openFlow("p18-sim-editor", "template:single")
        flow.body.click("熔断器")
        // The new part gets id 10. The four port taps make two wires, 4 right to 10 left and 10
        // right to 1 left.
        flow.circuit().run { tap(port(4, true)); tap(port(10, false)); tap(port(10, true)); tap(port(1, false)) }
        assertEquals("元件 5 · 线路 5 · 通电负载 0", flow.counts)
        flow.body.click("运行")
        // Running is refused with a toast naming the 2 wires on the short path, and the status
        // line marks the short.
        assertEquals("检测到绕过负载的电源短路路径，已标出 2 段问题线路", ShadowToast.getTextOfLatestToast())
        assertEquals("元件 5 · 线路 5 · 通电负载 0 · 检测到短路", flow.counts)
        // Undo removes the last wire and redo restores it, so the count goes 5 → 4 → 5.
        flow.body.click("撤销")
        assertTrue(flow.counts.startsWith("元件 5 · 线路 4 ·"))
        flow.body.click("重做")
        assertTrue(flow.counts.startsWith("元件 5 · 线路 5 ·"))

        flow.body.click("保存")
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        // The dialog offers the template's name as the default, which is checked before it is
        // cleared.
        val name = dialog.window!!.decorView.viewsOf<EditText>().single()
        assertEquals("单控照明", name.text.toString())
        name.setText("")
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Idling runs work posted by the button click before the toast is read.
        shadowOf(Looper.getMainLooper()).idle()
        // An empty name is refused with a message that also gives the 64-character limit.
        assertEquals("作品名称不能为空且不能超过 64 个字符", ShadowToast.getTextOfLatestToast())
        flow.body.click("保存")
        ShadowAlertDialog.getLatestAlertDialog().run {
            window!!.decorView.viewsOf<EditText>().single().setText("短路练习")
            getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("已保存：短路练习", ShadowToast.getTextOfLatestToast())
        // After a successful save the editor title becomes the work's name.
        assertEquals("短路练习", flow.shown[1])

        val works = openFlow("p19-works")
        // Each work's caption ends with its part and wire counts.
        assertTrue(works.shown.any { it.endsWith(" · 5 个元件 · 5 条线路") })
        works.body.click("短路练习")
        // Opening a saved work restores its parts and wires in the editor, not running.
        assertEquals("元件 5 · 线路 5 · 通电负载 0", works.counts)
    }

    @Test
    fun aWorkExportsToADocumentAndImportsBackAndBadFilesAreRefused() {
        val flow = openFlow("p19-works")
        assertTrue(flow.shown.contains("还没有保存的作品"))
        // The work is written straight to the store, so `render` redraws the list to show it.
        flow.localStore.saveWork("导出样例", """{"schemaVersion":2,"template":"double"}""")
        flow.render("p19-works", false)
        flow.body.click("导出")
        val exported = ByteArrayOutputStream()
        val target = Uri.parse("content://com.android.externalstorage.documents/document/work.json")
        // The output stream is registered before the result arrives so the export writes into the
        // buffer.
        shadowOf(flow.contentResolver).registerOutputStream(target, exported)
        val create = shadowOf(flow).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.action)
        // Sends the picker's result back as if the user chose the target document.
        shadowOf(flow).receiveResult(create, Activity.RESULT_OK, Intent().setData(target))
        waitUntil { ShadowToast.getTextOfLatestToast() == "作品已导出" }
        // The exported text has `"name": "…"` with a space after the colon, so the test matches
        // that exact spacing.
        assertTrue(exported.toString(Charsets.UTF_8).contains("\"name\": \"导出样例\""))

        fun import(bytes: ByteArray) {
            // A URI unique to the byte count keeps each registered input stream separate.
            val source = Uri.parse("content://com.android.externalstorage.documents/document/in-${bytes.size}.json")
            shadowOf(flow.contentResolver).registerInputStream(source, bytes.inputStream())
            flow.click("导入")
            val open = shadowOf(flow).nextStartedActivityForResult.intent
            assertEquals(Intent.ACTION_OPEN_DOCUMENT, open.action)
            shadowOf(flow).receiveResult(open, Activity.RESULT_OK, Intent().setData(source))
            // The wait ends on the first toast that is not the export one. ShadowToast is reset
            // between imports, so each call sees its own toast.
            waitUntil { ShadowToast.shownToastCount() > 0 && ShadowToast.getTextOfLatestToast() != "作品已导出" }
        }
        import(exported.toByteArray())
        assertEquals("作品导入成功", ShadowToast.getTextOfLatestToast())
        // A good import adds a second work under the same name rather than replacing the first.
        assertEquals(2, flow.shown.count { it == "导出样例" })

        ShadowToast.reset()
        import(ByteArray(512 * 1024 + 1) { ' '.code.toByte() })
        assertEquals("导入失败：作品文件不能超过 512 KB", ShadowToast.getTextOfLatestToast())
        ShadowToast.reset()
        import("not json".toByteArray())
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("导入失败："))
        ShadowToast.reset()
        import("""{"name":"外来","circuit":{"template":"tower"}}""".toByteArray())
        assertEquals("导入失败：未知教学模板", ShadowToast.getTextOfLatestToast())
        // None of the three failed imports added a work, so the store still holds 2.
        assertEquals(2, flow.localStore.works().size)
    }
}
