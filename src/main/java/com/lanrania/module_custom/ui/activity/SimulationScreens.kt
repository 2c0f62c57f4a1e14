package com.lanrania.module_custom.ui.activity

import android.app.AlertDialog
import android.media.MediaPlayer
import android.net.Uri
import android.text.format.DateFormat
import android.view.Gravity
import android.view.ViewGroup
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.lanrania.module_custom.electrician.ElectricianComponentCatalog
import com.lanrania.module_custom.ui.ElectricianCircuitView
import com.lanrania.module_custom.ui.ElectricianFlatUi

private val TEMPLATE_NAMES = mapOf("single" to "单控照明", "double" to "双控照明", "contactor" to "接触器控制", "motor" to "三相电动机", "blank" to "空白画布")

/** p18: the circuit editor, opened with `template:<id>` or `work:<id>`. */
internal fun ElectricianFlowActivity.showSimulationEditor(key: String) {
    val work = key.removePrefix("work:").takeIf { key.startsWith("work:") }?.let { localStore.work(it) }
    if (key.startsWith("work:") && work == null) return showMessage("电路仿真", "未找到该作品")
    val template = key.removePrefix("template:")
    setScreenTitle(work?.name ?: TEMPLATE_NAMES[template] ?: "电路仿真")
    val circuit = ElectricianCircuitView(this).apply { mode = ElectricianCircuitView.Mode.SIMULATION }
    if (work != null) circuit.loadCircuitJson(work.circuitJson) else circuit.loadTemplate(template)
    val column = column().apply { setPadding(dp(12), dp(8), dp(12), dp(8)) }
    body.addView(column)
    val status = text("", 13f, MUTED)
    val counts = text("", 13f, TEXT, bold = true)
    val undo = button("撤销") { circuit.undo() }
    val redo = button("重做") { circuit.redo() }
    lateinit var run: TextView
    fun refresh() {
        counts.text = "元件 ${circuit.componentCount} · 线路 ${circuit.wireCount} · 通电负载 ${circuit.energizedLoadCount}" +
            (if (circuit.hasShortCircuit) " · 检测到短路" else "") + (if (circuit.isRunning) " · 运行中" else "")
        counts.setTextColor(if (circuit.hasShortCircuit) RED else TEXT)
        undo.isEnabled = circuit.canUndo
        redo.isEnabled = circuit.canRedo
        run.text = if (circuit.isRunning) "停止" else "运行"
    }
    run = button("运行") {
        if (circuit.isRunning) {
            // stopSimulation reports the state change before it clears the energised parts.
            circuit.stopSimulation()
            refresh()
        } else {
            circuit.startSimulation().let { if (!it.canRun) toast(it.message) }
        }
    }
    circuit.onSelectionChange = { selection -> status.text = selection ?: "点击元件选择，点击两个端口连线" }
    circuit.onStateChange = {
        refresh()
        if (circuit.isRunning) playCue(circuit.activeAudioCue())
    }
    refresh()
    circuit.onSelectionChange?.invoke(null)
    column.addView(counts)
    column.addView(status)
    column.addView(circuit, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
    column.addView(HorizontalScrollView(this).apply {
        addView(row().apply {
            listOf(
                button("旋转") { circuit.rotateSelected() }, button("复制") { circuit.copySelected() },
                button("删除") { circuit.deleteSelected() }, undo, redo, button("重置") { circuit.resetCircuit() },
                button("放大") { circuit.zoom += 0.25f }, button("缩小") { circuit.zoom -= 0.25f }, run,
                button("保存") { askWorkName(work?.name ?: TEMPLATE_NAMES[template] ?: "我的电路") { name -> saveWork(circuit, name, work?.id) } },
            ).forEach(::addView)
        })
    })
    column.addView(HorizontalScrollView(this).apply {
        addView(row().apply {
            ElectricianComponentCatalog.items.forEach { item ->
                addView(column().apply {
                    gravity = Gravity.CENTER_HORIZONTAL
                    setPadding(dp(6), dp(4), dp(6), dp(4))
                    contentDescription = "添加${item.name}"
                    ElectricianComponentCatalog.imageResource(item.imageOff)?.let { image ->
                        addView(ImageView(context).apply { setImageResource(image) }, LinearLayout.LayoutParams(dp(40), dp(40)))
                    }
                    addView(text(item.name, 11f, TEXT))
                    setOnClickListener { circuit.addComponent(item.symbol, item.name) }
                })
            }
        })
    })
}

/** Plays a simulator sound; a missing or unplayable file is skipped. */
private fun ElectricianFlowActivity.playCue(cue: String) {
    background({ loadSimulationAudioFile(cue) }) { file ->
        file ?: return@background
        runCatching {
            MediaPlayer().apply {
                setDataSource(file.absolutePath)
                setOnCompletionListener { it.release() }
                prepare()
                start()
            }
        }
    }
}

private fun ElectricianFlowActivity.askWorkName(initial: String, onName: (String) -> Unit) {
    val input = EditText(this).apply { setText(initial); hint = "作品名称" }
    ElectricianFlatUi.show(
        AlertDialog.Builder(this).setTitle("保存作品").setView(input)
            .setPositiveButton("保存") { _, _ -> onName(input.text.toString()) }
            .setNegativeButton("取消", null).create()
    )
}

private fun ElectricianFlowActivity.saveWork(circuit: ElectricianCircuitView, name: String, existingId: String?) {
    runCatching { localStore.saveWork(name, circuit.toCircuitJson(), existingId) }
        .onSuccess { saved ->
            toast("已保存：${saved.name}")
            render("p18-sim-editor", false, "work:${saved.id}")
        }.onFailure { toast(it.message ?: "保存失败") }
}

/** p19: the saved works, newest first, with open, export, delete and import. */
internal fun ElectricianFlowActivity.showWorks() {
    setScreenTitle("我的作品")
    actions.addView(button("导入") { requestImport() })
    val column = scrollColumn()
    val works = localStore.works()
    if (works.isEmpty()) column.addView(text("还没有保存的作品", 15f, MUTED))
    works.forEach { work ->
        val time = DateFormat.format("yyyy-MM-dd HH:mm", work.updatedAt)
        column.addView(card(work.name, "$time · ${work.componentCount} 个元件 · ${work.wireCount} 条线路") {
            open("p18-sim-editor", "work:${work.id}")
        }.apply {
            runCatching { ElectricianCircuitView(context).apply { mode = ElectricianCircuitView.Mode.MINI; loadCircuitJson(work.circuitJson) } }
                .onSuccess { addView(it, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(120))) }
        })
        column.addView(row().apply {
            addView(button("导出") { requestExport(work.id, work.name) })
            addView(button("删除") { localStore.deleteWork(work.id); render("p19-works", false) })
        })
    }
}

/** Writes a work's file to the document the user created. */
internal fun ElectricianFlowActivity.exportWork(workId: String, uri: Uri) {
    background({
        runCatching {
            val json = localStore.exportWork(workId) ?: error("作品不存在")
            checkNotNull(contentResolver.openOutputStream(uri)) { "无法写入文件" }.use { it.write(json.toByteArray()) }
        }
    }) { result -> result.onSuccess { toast("作品已导出") }.onFailure { toast("导出失败：${it.message}") } }
}
