/*
 * Draws and edits an electrical wiring exercise on a single custom View: a fixed template circuit
 * chosen by id, plus parts and wires the user adds, with positions stored as fractions of the view
 * size. Touch and accessibility actions go through the same hit tests (ports first, then parts,
 * then wires) and the same handlers. Those handlers record an undo snapshot, change the lists and
 * call changed() to redraw and notify listeners. Starting a simulation passes every node and edge
 * to ElectricianCircuitValidator, and its energized and problem sets drive the drawing until the
 * simulation stops. State is saved to and loaded from JSON, which holds only added parts, wires
 * and template switch states.
 */
package com.lanrania.module_custom.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import androidx.core.view.ViewCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import androidx.customview.widget.ExploreByTouchHelper
import com.lanrania.module_custom.electrician.ElectricianCircuitSchema
import com.lanrania.module_custom.electrician.ElectricianCircuitValidator
import com.lanrania.module_custom.electrician.ElectricianComponentCatalog
import com.lanrania.module_custom.electrician.ElectricianSimulationAssets
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.round
import kotlin.math.sin
import org.json.JSONArray
import org.json.JSONObject

/**
 * Ids below 10 are template nodes rebuilt from templateId on every call; ids from 10 up are parts
 * the user added, and much of the code tells them apart with id < 10.
 */
class ElectricianCircuitView(context: Context) : View(context) {

    /**
     * MINI draws only the template circuit with smaller nodes and no images, labels or grid.
     * DIAGRAM adds grid, labels and images. Only SIMULATION draws added parts and wires and
     * accepts touch.
     */
    enum class Mode { MINI, DIAGRAM, SIMULATION }

    /**
     * x and y are fractions of the view width and height, so a part keeps its place when the view
     * is resized; rotation is in degrees and turns both the drawn box and the positions of its two
     * ports.
     */
    data class Component(
        val id: Int,
        val symbol: String,
        val name: String,
        var x: Float,
        var y: Float,
        var rotation: Int = 0,
        var closed: Boolean = ElectricianComponentCatalog.defaultClosed(symbol)
    )

    /**
     * Each end names one port: false is the left port and true the right one; handlePort only
     * creates wires that join a left port to a right port.
     */
    data class Wire(
        val fromId: Int,
        val fromRight: Boolean,
        val toId: Int,
        val toRight: Boolean
    )

    /**
     * Returned by startSimulation; message is the validator's text, or a fixed text when a
     * simulation is already running.
     */
    data class RunResult(val canRun: Boolean, val isShortCircuit: Boolean, val message: String)

    /**
     * Holds copies of the added parts and wires only; template switch states and templateId are
     * not part of it.
     */
    private data class Snapshot(val components: List<Component>, val wires: List<Wire>)

    /**
     * Changing the mode rebuilds the accessibility tree, since the set of virtual views differs
     * per mode.
     */
    var mode: Mode = Mode.DIAGRAM
        set(value) {
            field = value
            contentDescription = if (value == Mode.SIMULATION) "接线仿真画布" else "电路图"
            invalidate()
            accessibilityHelper.invalidateRoot()
        }
    /**
     * Values outside 0.8 to 2.5 are clamped, so 3f becomes 2.5f; drawing scales about the view
     * centre by this factor, and touch handling divides it back out.
     */
    var zoom: Float = 1f
        set(value) {
            field = value.coerceIn(0.8f, 2.5f)
            invalidate()
            accessibilityHelper.invalidateRoot()
        }
    var onStateChange: (() -> Unit)? = null
    /**
     * Setting this in either direction drops a half-made connection and notifies onStateChange; it
     * does not clear the validation results, which stopSimulation does.
     */
    var isRunning: Boolean = false
        set(value) {
            field = value
            selectedPort = null
            invalidate()
            accessibilityHelper.invalidateRoot()
            onStateChange?.invoke()
        }

    /**
     * Added parts in drawing order; later entries are drawn on top and are hit first, because hit
     * tests walk the list reversed.
     */
    private val components = mutableListOf<Component>()
    private val wires = mutableListOf<Wire>()
    /**
     * Both stacks keep their newest snapshot at the end; remember() limits undo to 30 entries.
     */
    private val undo = ArrayDeque<Snapshot>()
    private val redo = ArrayDeque<Snapshot>()
    /**
     * Starts at 10 so added parts never take an id from the template range.
     */
    private var nextId = 10
    /**
     * The added part moved by the current gesture; template nodes are never dragged because this
     * is looked up only in components.
     */
    private var dragging: Component? = null
    /**
     * First port of a connection in progress, as (component id, isRight).
     */
    private var selectedPort: Pair<Int, Boolean>? = null
    private var templateId = "single"
    /**
     * Results of the last validation, kept until stopSimulation, loadTemplate, resetCircuit or
     * loadCircuitJson clears them; energized nodes are highlighted only while isRunning is true,
     * and problem edges only while shortCircuit is set.
     */
    private var shortCircuit = false
    private var energizedLoadIds: Set<Int> = emptySet()
    private var energizedNodeIds: Set<Int> = emptySet()
    private var problemEdges: Set<ElectricianCircuitValidator.EdgeKey> = emptySet()
    /**
     * Open or closed state for template switches, keyed by template id; a node without an entry
     * uses the catalog default.
     */
    private val baseClosedStates = mutableMapOf<Int, Boolean>()
    /**
     * Receives display text: the selection label from selectedName, a hint, or a validator
     * message.
     */
    var onSelectionChange: ((String?) -> Unit)? = null
    private var selectedComponentId: Int? = null
    private var selectedWireIndex: Int? = null
    /**
     * One Paint shared by every draw routine, so each routine sets style, colour and width itself
     * before drawing.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        strokeWidth = dp(2f)
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
        typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
    }
    /**
     * Last pointer position during a drag, in unzoomed view coordinates.
     */
    private var lastX = 0f
    private var lastY = 0f
    /**
     * Set on the first move of a drag, so the undo snapshot and the grid snap happen only for real
     * drags.
     */
    private var dragMoved = false
    private val componentBitmaps = mutableMapOf<String, Bitmap?>()
    private val accessibilityHelper = CircuitAccessibilityHelper()

    /**
     * Counts include template nodes and wires as well as added ones.
     */
    val componentCount: Int get() = baseNodes().size + components.size
    val wireCount: Int get() = baseWires().size + wires.size
    val canUndo: Boolean get() = undo.isNotEmpty()
    val canRedo: Boolean get() = redo.isNotEmpty()
    val energizedLoadCount: Int get() = energizedLoadIds.size
    val hasShortCircuit: Boolean get() = shortCircuit
    /**
     * A selected controllable part reports its name with its closed or open state; a selected wire
     * reports a fixed label; no selection gives null.
     */
    val selectedName: String?
        get() {
            val node = findNode(selectedComponentId ?: -1)
            if (node != null) {
                return if (ElectricianComponentCatalog.isControllable(node.symbol)) {
                    "${node.name} · ${if (nodeClosed(node)) "闭合" else "断开"}"
                } else {
                    node.name
                }
            }
            return if (selectedWireIndex != null) "已选中线路" else null
        }

    init {
        // The helper exposes the drawn parts, ports and wires as separate accessibility nodes.
        ViewCompat.setAccessibilityDelegate(this, accessibilityHelper)
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_YES
        isFocusable = true
    }

    /**
     * New parts go on a three-column grid by how many parts exist: with 3 parts, col 0 and row 1
     * place the fourth at (0.30, 0.58). From the tenth part on, y would pass 0.82 and is capped
     * there, so later parts stack on that row.
     */
    fun addComponent(symbol: String, name: String) {
        if (isRunning) return
        remember()
        val col = components.size % 3
        val row = components.size / 3
        components += Component(
            id = nextId++,
            symbol = symbol,
            name = name,
            x = 0.30f + col * 0.20f,
            y = (0.42f + row * 0.16f).coerceAtMost(0.82f)
        )
        selectedComponentId = components.last().id
        selectedWireIndex = null
        selectedPort = null
        changed()
    }

    /**
     * Turns only an added, selected part by 90 degrees, wrapping 270 to 0; editSelected returns
     * false for template nodes and while running.
     */
    fun rotateSelected(): Boolean = editSelected { it.rotation = (it.rotation + 90) % 360 }

    /**
     * The copy keeps symbol, name, rotation and closed state, gets a fresh id and is offset by
     * 0.08 on both axes, capped at 0.88 and 0.84; no wires are copied with it.
     */
    fun copySelected(): Boolean {
        if (isRunning) return false
        val selected = components.firstOrNull { it.id == selectedComponentId } ?: return false
        remember()
        val copy = selected.copy(id = nextId++, x = (selected.x + 0.08f).coerceAtMost(0.88f), y = (selected.y + 0.08f).coerceAtMost(0.84f))
        components += copy
        selectedComponentId = copy.id
        changed()
        return true
    }

    /**
     * A selected wire is removed first. Otherwise the selected added part goes, together with
     * every wire touching it. Template nodes return false.
     */
    fun deleteSelected(): Boolean {
        if (isRunning) return false
        // An index outside the list is ignored, and the code falls through to part deletion.
        selectedWireIndex?.let { index ->
            if (index in wires.indices) {
                remember()
                wires.removeAt(index)
                selectedWireIndex = null
                changed()
                return true
            }
        }
        val id = selectedComponentId ?: return false
        if (id < 10) return false
        remember()
        components.removeAll { it.id == id }
        wires.removeAll { it.fromId == id || it.toId == id }
        selectedComponentId = null
        selectedWireIndex = null
        changed()
        return true
    }

    /**
     * Unlike loadTemplate, this keeps templateId and records an undo step first, so undo can bring
     * the cleared parts and wires back.
     */
    fun resetCircuit() { if (isRunning) isRunning = false; remember(); components.clear(); wires.clear(); selectedPort = null; selectedComponentId = null; selectedWireIndex = null; baseClosedStates.clear(); shortCircuit = false; energizedLoadIds = emptySet(); energizedNodeIds = emptySet(); problemEdges = emptySet(); selectedComponentId = null; selectedWireIndex = null; changed() }

    /**
     * Each call pushes the current state onto the opposite stack before restoring, so undo and
     * redo mirror each other; both do nothing while running.
     */
    fun undo() { if (undo.isNotEmpty() && !isRunning) { redo.addLast(snapshot()); restore(undo.removeLast()) } }
    fun redo() { if (redo.isNotEmpty() && !isRunning) { undo.addLast(snapshot()); restore(redo.removeLast()) } }

    /**
     * The isRunning setter clears the pending port and notifies; the validation sets are then
     * emptied, so drawing returns to the editing colours.
     */
    fun stopSimulation() {
        isRunning = false
        shortCircuit = false
        energizedLoadIds = emptySet()
        energizedNodeIds = emptySet()
        problemEdges = emptySet()
        contentDescription = "接线仿真画布，编辑状态"
        invalidate()
        accessibilityHelper.invalidateRoot()
    }

    /**
     * Validation results are applied even when running is refused. A short circuit's edges are
     * therefore drawn red, and the message reaches onSelectionChange before the failure is
     * returned.
     */
    fun startSimulation(): RunResult {
        if (isRunning) return RunResult(true, false, "仿真正在运行")
        val result = validateCurrentCircuit()
        applyValidation(result)
        if (!result.canRun) return RunResult(false, result.shortCircuit, result.message)
        isRunning = true
        return RunResult(true, false, result.message)
    }

    /**
     * Builds one node list and one edge list from template and added items. The third Node
     * argument is true only for added parts, and the closed state comes from nodeClosed. Port
     * sides are dropped, so edges carry only the two ids.
     */
    private fun validateCurrentCircuit(): ElectricianCircuitValidator.Result {
        val nodes = (baseNodes() + components).map {
            ElectricianCircuitValidator.Node(it.id, it.symbol, it.id >= 10, nodeClosed(it))
        }
        val edges = (baseWires().map { ElectricianCircuitValidator.Edge(it.fromId, it.toId) } + wires.map { ElectricianCircuitValidator.Edge(it.fromId, it.toId) })
        return ElectricianCircuitValidator.validate(nodes, edges)
    }

    /**
     * Pushes the validator message to onSelectionChange rather than the selection label.
     */
    private fun applyValidation(validation: ElectricianCircuitValidator.Result) {
        shortCircuit = validation.shortCircuit
        energizedLoadIds = validation.energizedLoadIds
        energizedNodeIds = validation.energizedNodeIds
        problemEdges = validation.problemEdges
        contentDescription = if (validation.shortCircuit) "接线仿真画布，检测到短路，问题路径已标红" else "接线仿真画布，${validation.message}"
        invalidate()
        accessibilityHelper.invalidateRoot()
        onSelectionChange?.invoke(validation.message)
        onStateChange?.invoke()
    }

    /**
     * Returns the cue of the first symbol in the fixed priority list that is among the energized
     * nodes and has a catalog cue, or a default key when none does. With M and S both energized,
     * M's cue wins if the catalog gives M one, because M comes first.
     */
    fun activeAudioCue(): String {
        val active = (baseNodes() + components).filter { it.id in energizedNodeIds }.map { it.symbol }.toSet()
        return listOf("M", "BZ", "SV", "KM", "KA", "KT", "FR", "MICRO", "FLOAT", "QF", "RCD", "S")
            .firstNotNullOfOrNull { symbol -> active.takeIf { symbol in it }?.let { ElectricianComponentCatalog.item(symbol)?.audioCue } }
            ?: "comp_onoff_kk"
    }

    /**
     * Unknown ids fall back to the single-switch template. Added parts, wires, switch states and
     * both history stacks are cleared, so undo cannot bring back parts from before the switch.
     */
    fun loadTemplate(id: String) {
        if (isRunning) { isRunning = false }
        templateId = id.takeIf { it in setOf("blank", "single", "double", "contactor", "motor") } ?: "single"
        components.clear()
        wires.clear()
        selectedPort = null
        selectedComponentId = null
        selectedWireIndex = null
        baseClosedStates.clear()
        shortCircuit = false
        energizedLoadIds = emptySet()
        energizedNodeIds = emptySet()
        problemEdges = emptySet()
        undo.clear()
        redo.clear()
        changed()
    }

    /**
     * Writes only added parts, wires and template switch states; loadCircuitJson rebuilds template
     * nodes and wires from the template id.
     */
    fun toCircuitJson(): String {
        val root = JSONObject().put("schemaVersion", 2).put("template", templateId)
        val componentArray = JSONArray()
        components.forEach {
            componentArray.put(JSONObject()
                .put("id", it.id)
                .put("symbol", it.symbol)
                .put("name", it.name)
                .put("x", it.x.toDouble())
                .put("y", it.y.toDouble())
                .put("rotation", it.rotation)
                .put("closed", it.closed))
        }
        root.put("components", componentArray)
        // Ids become string keys because JSON object keys are strings; loadCircuitJson parses them
        // back.
        root.put("baseStates", JSONObject().apply {
            baseClosedStates.forEach { (id, closed) -> put(id.toString(), closed) }
        })
        val wireArray = JSONArray()
        wires.forEach {
            wireArray.put(JSONObject()
                .put("fromId", it.fromId)
                .put("fromRight", it.fromRight)
                .put("toId", it.toId)
                .put("toRight", it.toRight))
        }
        root.put("wires", wireArray)
        return root.toString()
    }

    /**
     * The schema check and version check run before any state is cleared; a missing schemaVersion
     * counts as 1, and anything above 2 throws. Required fields are read with get methods, which
     * throw JSONException when absent. Rotation, closed and the port sides fall back to 0, the
     * catalog default and false.
     */
    fun loadCircuitJson(raw: String) {
        val root = JSONObject(raw)
        ElectricianCircuitSchema.validate(root)
        if (root.optInt("schemaVersion", 1) > 2) throw IllegalArgumentException("不支持的电路数据版本")
        templateId = root.optString("template", "single")
            .takeIf { it in setOf("blank", "single", "double", "contactor", "motor") } ?: "single"
        components.clear()
        wires.clear()
        baseClosedStates.clear()
        // Keys that do not parse as integers are skipped.
        root.optJSONObject("baseStates")?.let { baseStates ->
            baseStates.keys().forEach { key ->
                key.toIntOrNull()?.let { baseClosedStates[it] = baseStates.optBoolean(key) }
            }
        }
        root.optJSONArray("components")?.let { array ->
            for (index in 0 until array.length()) {
                val item = array.getJSONObject(index)
                val symbol = item.getString("symbol")
                components += Component(
                    item.getInt("id"),
                    symbol,
                    item.getString("name"),
                    item.getDouble("x").toFloat(),
                    item.getDouble("y").toFloat(),
                    item.optInt("rotation"),
                    item.optBoolean("closed", ElectricianComponentCatalog.defaultClosed(symbol))
                )
            }
        }
        root.optJSONArray("wires")?.let { array ->
            for (index in 0 until array.length()) {
                val item = array.getJSONObject(index)
                wires += Wire(
                    item.getInt("fromId"),
                    item.optBoolean("fromRight"),
                    item.getInt("toId"),
                    item.optBoolean("toRight")
                )
            }
        }
        // The next id follows the highest loaded id, or is 9 + 1 = 10 when no parts were loaded.
        nextId = (components.maxOfOrNull { it.id } ?: 9) + 1
        undo.clear()
        redo.clear()
        selectedComponentId = null
        selectedWireIndex = null
        selectedPort = null
        shortCircuit = false
        energizedLoadIds = emptySet()
        energizedNodeIds = emptySet()
        problemEdges = emptySet()
        // Assigning false fires the setter and onStateChange even when nothing was running.
        isRunning = false
        changed()
    }

    fun savedSummary(): String = "${componentCount} 个元件 · ${wireCount} 条线路"

    /**
     * Built afresh on each call, so template nodes cannot be moved, and their switch states live
     * in baseClosedStates, not in these objects. Ids run from 1 in drawing order; the else branch
     * is the single-switch circuit.
     */
    private fun baseNodes(): List<Component> = when (templateId) {
        "blank" -> listOf(
            Component(1, "L", "火线", 0.20f, 0.28f),
            Component(2, "N", "零线", 0.20f, 0.72f)
        )
        "double" -> listOf(
            Component(1, "L", "火线", 0.12f, 0.22f),
            Component(2, "S1", "双控开关 1", 0.33f, 0.22f),
            Component(3, "S2", "双控开关 2", 0.55f, 0.22f),
            Component(4, "⊗", "楼梯灯", 0.78f, 0.48f),
            Component(5, "N", "零线", 0.78f, 0.76f)
        )
        "contactor" -> listOf(
            Component(1, "L", "控制火线", 0.10f, 0.22f),
            Component(2, "QF", "断路器", 0.27f, 0.22f),
            Component(3, "SB", "启停按钮", 0.44f, 0.22f),
            Component(4, "KM", "交流接触器", 0.62f, 0.42f),
            Component(5, "M", "电动机", 0.80f, 0.62f),
            Component(6, "N", "控制零线", 0.80f, 0.80f)
        )
        "motor" -> listOf(
            Component(1, "L1", "三相电源", 0.12f, 0.24f),
            Component(2, "QF", "三相断路器", 0.35f, 0.24f),
            Component(3, "KM", "交流接触器", 0.58f, 0.42f),
            Component(4, "M", "三相电动机", 0.80f, 0.60f),
            Component(5, "L2", "三相回路", 0.80f, 0.80f)
        )
        else -> listOf(
            Component(1, "L", "火线", 0.15f, 0.24f),
            Component(2, "S1", "单联开关", 0.43f, 0.24f),
            Component(3, "⊗", "照明灯", 0.75f, 0.56f),
            Component(4, "N", "零线", 0.75f, 0.78f)
        )
    }

    /**
     * Each template chains its nodes in id order, from the right port of one to the left port of
     * the next; the blank template has none.
     */
    private fun baseWires(): List<Wire> = when (templateId) {
        "blank" -> emptyList()
        "double" -> listOf(
            Wire(1, true, 2, false),
            Wire(2, true, 3, false),
            Wire(3, true, 4, false),
            Wire(4, true, 5, false)
        )
        "contactor" -> listOf(
            Wire(1, true, 2, false),
            Wire(2, true, 3, false),
            Wire(3, true, 4, false),
            Wire(4, true, 5, false),
            Wire(5, true, 6, false)
        )
        "motor" -> listOf(
            Wire(1, true, 2, false),
            Wire(2, true, 3, false),
            Wire(3, true, 4, false),
            Wire(4, true, 5, false)
        )
        else -> listOf(
            Wire(1, true, 2, false),
            Wire(2, true, 3, false),
            Wire(3, true, 4, false)
        )
    }

    /**
     * Shared guard for edits to the selected added part: refuses while running or with no added
     * part selected, otherwise snapshots, applies block and notifies.
     */
    private fun editSelected(block: (Component) -> Unit): Boolean {
        if (isRunning) return false
        val selected = components.firstOrNull { it.id == selectedComponentId } ?: return false
        remember()
        block(selected)
        changed()
        return true
    }

    /**
     * Copies each element so that in-place edits, such as drag moves of x and y, do not alter
     * stored history.
     */
    private fun snapshot(): Snapshot = Snapshot(components.map { it.copy() }, wires.map { it.copy() })

    /**
     * Called before every recorded edit. A new step clears redo, and past 30 entries the oldest is
     * dropped, so the 31st push leaves entries 2 to 31.
     */
    private fun remember() {
        undo.addLast(snapshot())
        if (undo.size > 30) undo.removeFirst()
        redo.clear()
    }

    /**
     * Copies again so the stored snapshot stays unchanged when restored parts are edited;
     * selection is cleared because the saved ids and indices may not exist in the restored lists.
     */
    private fun restore(snapshot: Snapshot) {
        components.clear(); components += snapshot.components.map { it.copy() }
        wires.clear(); wires += snapshot.wires.map { it.copy() }
        selectedComponentId = null
        selectedWireIndex = null
        selectedPort = null
        changed()
    }

    private fun changed() {
        invalidate()
        accessibilityHelper.invalidateRoot()
        onSelectionChange?.invoke(selectedName)
        onStateChange?.invoke()
    }

    /**
     * Maps an unzoomed point to screen coordinates, the same transform as canvas.scale in onDraw:
     * with width 1000 and zoom 2, logical x 600 lands at 500 + 100 * 2 = 700.
     */
    private fun scaledPoint(logicalX: Float, logicalY: Float): Pair<Float, Float> {
        val centreX = width / 2f
        val centreY = height / 2f
        return (centreX + (logicalX - centreX) * zoom) to
            (centreY + (logicalY - centreY) * zoom)
    }

    /**
     * Screen box reported to accessibility, a little larger than the drawn box; at density 2 and
     * zoom 1.5 the half-size is 54 * 1.5 * 1.35 = 109.35 px.
     */
    private fun componentBounds(component: Component): Rect {
        val logicalCentre = nodePoint(component)
        val (centreX, centreY) = scaledPoint(logicalCentre.first, logicalCentre.second)
        val radius = nodeRadius() * zoom * 1.35f
        return Rect(
            (centreX - radius).toInt(),
            (centreY - radius).toInt(),
            (centreX + radius).toInt(),
            (centreY + radius).toInt()
        )
    }

    /**
     * The fixed 24 dp half-size matches the touch radius in hitPort and is not scaled by zoom.
     */
    private fun portBounds(component: Component, right: Boolean): Rect {
        val logicalPoint = portPoint(component, right)
        val (x, y) = scaledPoint(logicalPoint.first, logicalPoint.second)
        val hit = dp(24f)
        return Rect((x - hit).toInt(), (y - hit).toInt(), (x + hit).toInt(), (y + hit).toInt())
    }

    /**
     * Box around both endpoints padded by 18 dp; the drawn path's vertical leg lies at the middle
     * x, so the whole path falls inside. A wire whose end node is gone gets a 1-pixel box.
     */
    private fun wireBounds(wire: Wire): Rect {
        val from = findNode(wire.fromId) ?: return Rect(0, 0, 1, 1)
        val to = findNode(wire.toId) ?: return Rect(0, 0, 1, 1)
        val logicalStart = portPoint(from, wire.fromRight)
        val logicalEnd = portPoint(to, wire.toRight)
        val start = scaledPoint(logicalStart.first, logicalStart.second)
        val end = scaledPoint(logicalEnd.first, logicalEnd.second)
        val padding = dp(18f)
        return Rect(
            (minOf(start.first, end.first) - padding).toInt(),
            (minOf(start.second, end.second) - padding).toInt(),
            (maxOf(start.first, end.first) + padding).toInt(),
            (maxOf(start.second, end.second) + padding).toInt()
        )
    }

    /**
     * The dot grid is drawn before scaling, so its spacing stays fixed on screen. Template items
     * are drawn first; added wires and parts follow on top in SIMULATION only.
     */
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        canvas.drawColor(Color.WHITE)
        if (mode != Mode.MINI) drawGrid(canvas)
        canvas.save()
        canvas.scale(zoom, zoom, width / 2f, height / 2f)
        drawBaseCircuit(canvas)
        if (mode == Mode.SIMULATION) {
            wires.forEachIndexed { index, wire -> drawWire(canvas, wire, index == selectedWireIndex) }
            components.forEach { drawNode(canvas, it, true) }
        }
        canvas.restore()
    }

    /**
     * Dots every 16 dp, starting one step in from the top-left corner.
     */
    private fun drawGrid(canvas: Canvas) {
        paint.style = Paint.Style.FILL
        paint.color = Color.parseColor("#E9EDF4")
        val grid = dp(16f)
        var x = grid
        while (x < width) {
            var y = grid
            while (y < height) {
                canvas.drawCircle(x, y, dp(.8f), paint)
                y += grid
            }
            x += grid
        }
    }

    private fun drawBaseCircuit(canvas: Canvas) {
        baseWires().forEach { drawWire(canvas, it) }
        baseNodes().forEach { drawNode(canvas, it, false) }
    }

    /**
     * Draws a three-leg route: horizontal to the middle x, vertical to the end height, then
     * horizontal into the end port; hitWire tests the same legs. The short-circuit colour and
     * width win over the selection colour.
     */
    private fun drawWire(canvas: Canvas, wire: Wire, selected: Boolean = false) {
        val from = findNode(wire.fromId) ?: return
        val to = findNode(wire.toId) ?: return
        val start = portPoint(from, wire.fromRight)
        val end = portPoint(to, wire.toRight)
        val mid = (start.first + end.first) / 2f
        val problem = shortCircuit && ElectricianCircuitValidator.EdgeKey.of(wire.fromId, wire.toId) in problemEdges
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = dp(if (problem) 4f else if (selected) 3.2f else 2.2f)
        paint.color = when {
            problem -> Color.parseColor("#D92D20")
            selected -> Color.parseColor("#F79009")
            else -> Color.parseColor("#155EEF")
        }
        val path = Path().apply {
            moveTo(start.first, start.second)
            lineTo(mid, start.second)
            lineTo(mid, end.second)
            lineTo(end.first, end.second)
        }
        canvas.drawPath(path, paint)
    }

    /**
     * Only the box and image are rotated. The canvas is restored before the labels so text stays
     * upright, and ports are placed by portPoint's own rotation maths.
     */
    private fun drawNode(canvas: Canvas, node: Component, added: Boolean) {
        val point = nodePoint(node)
        val x = point.first
        val y = point.second
        val r = nodeRadius()
        canvas.save()
        canvas.rotate(node.rotation.toFloat(), x, y)
        val selected = selectedComponentId == node.id
        val energized = isRunning && node.id in energizedNodeIds
        paint.style = Paint.Style.FILL
        paint.color = if (energized) Color.parseColor("#FFF2C7") else Color.WHITE
        canvas.drawRoundRect(RectF(x - r, y - r, x + r, y + r), dp(10f), dp(10f), paint)
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = dp(if (selected) 3f else if (added) 2f else 1.5f)
        paint.color = when {
            selected -> Color.parseColor("#155EEF")
            energized -> Color.parseColor("#F6B73C")
            else -> Color.parseColor("#AEB8C8")
        }
        canvas.drawRoundRect(RectF(x - r, y - r, x + r, y + r), dp(10f), dp(10f), paint)
        // Shows the on image when energized, or when a controllable part is closed, even outside a
        // run.
        val componentOn = energized || (ElectricianComponentCatalog.isControllable(node.symbol) && nodeClosed(node))
        val bitmap = componentBitmap(node, componentOn)
        if (bitmap != null) {
            val inset = dp(if (mode == Mode.MINI) 4f else 6f)
            canvas.drawBitmap(bitmap, null, RectF(x - r + inset, y - r + inset, x + r - inset, y + r - inset), paint)
        }
        canvas.restore()
        paint.style = Paint.Style.FILL
        paint.textAlign = Paint.Align.CENTER
        paint.color = Color.parseColor("#172033")
        paint.textSize = dp(if (mode == Mode.MINI) 9f else 13f)
        // The symbol text appears only when no image was found, so MINI mode, which never loads
        // images, always shows symbols.
        if (bitmap == null) canvas.drawText(node.symbol, x, y + dp(4f), paint)
        if (mode != Mode.MINI) {
            // Names use the normal weight; bold is set back afterwards because the shared paint
            // draws later symbols.
            paint.typeface = Typeface.DEFAULT
            paint.color = Color.parseColor("#667085")
            paint.textSize = dp(9f)
            canvas.drawText(node.name, x, y + r + dp(14f), paint)
            paint.typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        }
        if (mode == Mode.SIMULATION) {
            drawPort(canvas, node, false)
            drawPort(canvas, node, true)
        }
    }

    private fun drawPort(canvas: Canvas, node: Component, right: Boolean) {
        val point = portPoint(node, right)
        // The pending first port of a connection is drawn larger and filled.
        val selected = selectedPort == (node.id to right)
        paint.style = Paint.Style.FILL
        paint.color = if (selected) Color.parseColor("#155EEF") else Color.WHITE
        canvas.drawCircle(point.first, point.second, dp(if (selected) 7f else 5f), paint)
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = dp(2f)
        paint.color = Color.parseColor("#155EEF")
        canvas.drawCircle(point.first, point.second, dp(if (selected) 7f else 5f), paint)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (mode != Mode.SIMULATION) return super.onTouchEvent(event)
        // Converts the touch to unzoomed coordinates, the inverse of scaledPoint: with width 1000
        // and zoom 2, x 700 gives (700 - 500) / 2 + 500 = 600. All node and wire geometry is in
        // these coordinates.
        val px = (event.x - width / 2f) / zoom + width / 2f
        val py = (event.y - height / 2f) / zoom + height / 2f
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // While running, a tap only toggles a controllable part; any other tap shows a
                // hint and nothing is selected or dragged.
                if (isRunning) {
                    val node = (baseNodes() + components).reversed().firstOrNull {
                        val np = nodePoint(it)
                        hypot(px - np.first, py - np.second) <= nodeRadius() * 1.4f
                    }
                    if (node != null && ElectricianComponentCatalog.isControllable(node.symbol)) {
                        toggleNodeState(node)
                        performClick()
                    } else {
                        onSelectionChange?.invoke("运行中只能点击开关、保护器或继电器切换教学状态")
                    }
                    return true
                }
                // Ports are tested before parts because each port sits on its part's edge, inside
                // the part's 1.4-radius hit circle.
                hitPort(px, py)?.let { handlePort(it); return true }
                // Reversed order makes the last-drawn item win, so added parts beat template nodes
                // at the same spot.
                val hit = (baseNodes() + components).reversed().firstOrNull {
                    val np = nodePoint(it)
                    hypot(px - np.first, py - np.second) <= nodeRadius() * 1.4f
                }
                selectedComponentId = hit?.id
                // Wires are tested only when no part was hit.
                selectedWireIndex = if (hit == null) hitWire(px, py) else null
                onSelectionChange?.invoke(selectedName)
                invalidate()
                // A tapped template node is selected but stays put.
                dragging = components.firstOrNull { it.id == selectedComponentId }
                if (dragging != null) {
                    // The snapshot is taken on the first move, before the part moves, so a single
                    // undo returns the part to where the drag began and a plain tap adds no step.
                    dragMoved = false
                    lastX = px
                    lastY = py
                    // Keeps a scrolling parent from taking over the gesture mid-drag.
                    parent?.requestDisallowInterceptTouchEvent(true)
                }
                return true
            }
            MotionEvent.ACTION_MOVE -> dragging?.let {
                if (!dragMoved) { remember(); dragMoved = true }
                // Pixel movement is divided by the view size to move the fractional position; the
                // clamp keeps the centre between 12 and 88 percent across and 16 and 84 percent
                // down.
                it.x = (it.x + (px - lastX) / width).coerceIn(0.12f, 0.88f)
                it.y = (it.y + (py - lastY) / height).coerceIn(0.16f, 0.84f)
                lastX = px
                lastY = py
                invalidate()
                return true
            }
            MotionEvent.ACTION_UP -> {
                dragging?.let {
                    // A tap without movement skips the snap; changed() still runs to report the
                    // new selection.
                    if (dragMoved) snapToGrid(it)
                    dragging = null
                    parent?.requestDisallowInterceptTouchEvent(false)
                    changed()
                    return true
                }
                // A tap that started no drag is reported as a click for accessibility services.
                performClick()
                return true
            }
            MotionEvent.ACTION_CANCEL -> {
                // A cancelled drag keeps the position reached and its undo step, but is not
                // snapped and changed() is not called.
                if (dragging != null) {
                    dragging = null
                    parent?.requestDisallowInterceptTouchEvent(false)
                }
                return true
            }
        }
        return true
    }

    override fun performClick(): Boolean {
        // Always returns true after the framework's click handling.
        super.performClick()
        return true
    }

    // Touch exploration reaches the virtual parts, ports and wires only through the helper.
    override fun dispatchHoverEvent(event: MotionEvent): Boolean =
        accessibilityHelper.dispatchHoverEvent(event) || super.dispatchHoverEvent(event)

    /**
     * Returns the first port within 24 dp, checking parts from the top down and the left port
     * before the right.
     */
    private fun hitPort(x: Float, y: Float): Pair<Int, Boolean>? {
        (baseNodes() + components).reversed().forEach { node ->
            listOf(false, true).forEach { right ->
                val p = portPoint(node, right)
                if (hypot(x - p.first, y - p.second) <= dp(24f)) return node.id to right
            }
        }
        return null
    }

    /**
     * Two-step connection. The first port is held. Tapping it again, another port of the same
     * part, or a port on the same side cancels; a port already in use on either end cancels with a
     * message. Only a left-right pair of free ports on two parts adds a wire, after an undo
     * snapshot.
     */
    private fun handlePort(port: Pair<Int, Boolean>) {
        val first = selectedPort
        when {
            first == null -> selectedPort = port
            first == port -> selectedPort = null
            first.first == port.first -> selectedPort = null
            first.second == port.second -> {
                selectedPort = null
                onSelectionChange?.invoke("端口方向不兼容，请连接输出端与输入端")
            }
            portInUse(first) || portInUse(port) -> {
                selectedPort = null
                onSelectionChange?.invoke("端口已被使用")
            }
            else -> {
                remember()
                // Comparing sets ignores which end was tapped first, so the same pair is never
                // added twice in reverse.
                if (wires.none { setOf(it.fromId to it.fromRight, it.toId to it.toRight) == setOf(first, port) }) {
                    wires += Wire(first.first, first.second, port.first, port.second)
                }
                selectedPort = null
                changed()
            }
        }
        invalidate()
    }

    /**
     * Template wires count too, so a template port that already has a wire cannot take a second
     * one.
     */
    private fun portInUse(port: Pair<Int, Boolean>): Boolean =
        (baseWires() + wires).any { (it.fromId == port.first && it.fromRight == port.second) || (it.toId == port.first && it.toRight == port.second) }

    /**
     * Template switches keep their state in baseClosedStates and added parts in their own field.
     * Validation runs again at once, so the energized highlights follow the switch; no undo step
     * is recorded.
     */
    private fun toggleNodeState(node: Component) {
        val next = !nodeClosed(node)
        if (node.id < 10) baseClosedStates[node.id] = next else node.closed = next
        selectedComponentId = node.id
        selectedWireIndex = null
        applyValidation(validateCurrentCircuit())
    }

    private fun nodeClosed(node: Component): Boolean =
        if (node.id < 10) baseClosedStates[node.id] ?: ElectricianComponentCatalog.defaultClosed(node.symbol) else node.closed

    /**
     * Rounds the pixel position to the nearest 16 dp grid line and converts back: width 1080 at
     * density 3 gives a 48 px grid, so x 0.5 is 540 px, 11.25 cells, rounded to 11, that is 528 px
     * or about 0.489. The early return avoids dividing by a zero size before layout.
     */
    private fun snapToGrid(node: Component) {
        if (width <= 0 || height <= 0) return
        val grid = dp(16f)
        node.x = (round(node.x * width / grid) * grid / width).coerceIn(0.12f, 0.88f)
        node.y = (round(node.y * height / grid) * grid / height).coerceIn(0.16f, 0.84f)
    }

    /**
     * Returns the last wire within 18 dp of any leg, the one drawn on top; only added wires are
     * tested, so template wires cannot be selected.
     */
    private fun hitWire(x: Float, y: Float): Int? {
        var best: Int? = null
        wires.forEachIndexed { index, wire ->
            val from = findNode(wire.fromId) ?: return@forEachIndexed
            val to = findNode(wire.toId) ?: return@forEachIndexed
            val start = portPoint(from, wire.fromRight)
            val end = portPoint(to, wire.toRight)
            val mid = (start.first + end.first) / 2f
            val distance = minOf(
                pointToSegmentDistance(x, y, start.first, start.second, mid, start.second),
                pointToSegmentDistance(x, y, mid, start.second, mid, end.second),
                pointToSegmentDistance(x, y, mid, end.second, end.first, end.second)
            )
            if (distance <= dp(18f)) best = index
        }
        return best
    }

    /**
     * Projects the point onto the segment, clamps t to the ends and measures to that point; a
     * segment under 0.001 on both axes is treated as a point to avoid dividing by zero. For
     * (0,0)-(10,0) and point (15,3), t = 150 / 100 = 1.5 clamps to 1, and the distance is hypot(5,
     * 3), about 5.83.
     */
    private fun pointToSegmentDistance(px: Float, py: Float, ax: Float, ay: Float, bx: Float, by: Float): Float {
        val dx = bx - ax
        val dy = by - ay
        if (abs(dx) < .001f && abs(dy) < .001f) return hypot(px - ax, py - ay)
        val t = (((px - ax) * dx + (py - ay) * dy) / (dx * dx + dy * dy)).coerceIn(0f, 1f)
        return hypot(px - (ax + t * dx), py - (ay + t * dy))
    }

    /**
     * Picks the on or off image key from the catalog, preferring a packaged resource and otherwise
     * a file from the simulation assets. getOrPut treats a stored null as missing, so an image
     * that cannot be found is looked up again on each draw.
     */
    private fun componentBitmap(node: Component, energized: Boolean): Bitmap? {
        if (mode == Mode.MINI) return null
        val item = ElectricianComponentCatalog.item(node.symbol) ?: return null
        val key = if (energized) item.imageOn else item.imageOff
        return componentBitmaps.getOrPut(key) {
            val resource = ElectricianComponentCatalog.imageResource(key)
            if (resource != null) {
                BitmapFactory.decodeResource(resources, resource)
            } else {
                ElectricianSimulationAssets.componentImage(context, key)?.let { BitmapFactory.decodeFile(it.absolutePath) }
            }
        }
    }

    /**
     * Template nodes are rebuilt on each lookup, so callers get fresh objects for template nodes
     * and the stored objects for added parts.
     */
    private fun findNode(id: Int): Component? = baseNodes().firstOrNull { it.id == id } ?: components.firstOrNull { it.id == id }

    /**
     * Converts the fractional position to unzoomed view pixels.
     */
    private fun nodePoint(node: Component): Pair<Float, Float> = node.x * width to node.y * height

    // Each component owns two port ids: even for the left port, odd for the right one.
    private fun portVirtualId(id: Int, right: Boolean): Int = VIRTUAL_PORT_BASE + id * 2 + if (right) 1 else 0

    /**
     * Ports lie one node radius from the centre along the rotation angle, the right port forward
     * and the left port backward. At rotation 0 they sit on the left and right edges; at 90
     * degrees, with y growing downward, the right port moves to the bottom and the left to the
     * top.
     */
    private fun portPoint(node: Component, right: Boolean): Pair<Float, Float> {
        val center = nodePoint(node)
        val angle = Math.toRadians(node.rotation.toDouble())
        val direction = if (right) 1f else -1f
        return center.first + cos(angle).toFloat() * nodeRadius() * direction to center.second + sin(angle).toFloat() * nodeRadius() * direction
    }

    private fun nodeRadius(): Float = dp(if (mode == Mode.MINI) 18f else 27f)

    private fun dp(value: Float): Float = value * resources.displayMetrics.density

    /**
     * Maps drawn items to virtual view ids in three ranges: parts at the component base plus id,
     * ports encoded by portVirtualId, and added wires at the wire base plus their list index. Wire
     * ids therefore shift when an earlier wire is deleted.
     */
    private inner class CircuitAccessibilityHelper : ExploreByTouchHelper(this@ElectricianCircuitView) {
        /**
         * Uses the same unzoomed coordinates and hit order as onTouchEvent: ports in SIMULATION,
         * then parts from the top down, then wires in SIMULATION.
         */
        override fun getVirtualViewAt(x: Float, y: Float): Int {
            if (mode == Mode.MINI) return INVALID_ID
            val px = (x - width / 2f) / zoom + width / 2f
            val py = (y - height / 2f) / zoom + height / 2f
            if (mode == Mode.SIMULATION) {
                hitPort(px, py)?.let { return portVirtualId(it.first, it.second) }
            }
            (baseNodes() + components).asReversed().firstOrNull {
                val point = nodePoint(it)
                hypot(px - point.first, py - point.second) <= nodeRadius() * 1.4f
            }?.let { return VIRTUAL_COMPONENT_BASE + it.id }
            if (mode == Mode.SIMULATION) {
                hitWire(px, py)?.let { return VIRTUAL_WIRE_BASE + it }
            }
            return INVALID_ID
        }

        /**
         * MINI exposes nothing and DIAGRAM exposes only parts; SIMULATION adds both ports of every
         * part and each added wire.
         */
        override fun getVisibleVirtualViews(virtualViewIds: MutableList<Int>) {
            if (mode == Mode.MINI) return
            (baseNodes() + components).forEach { component ->
                virtualViewIds += VIRTUAL_COMPONENT_BASE + component.id
                if (mode == Mode.SIMULATION) {
                    virtualViewIds += portVirtualId(component.id, false)
                    virtualViewIds += portVirtualId(component.id, true)
                }
            }
            if (mode == Mode.SIMULATION) wires.indices.forEach { virtualViewIds += VIRTUAL_WIRE_BASE + it }
        }

        override fun onPopulateNodeForVirtualView(virtualViewId: Int, node: AccessibilityNodeInfoCompat) {
            // Ranges are checked from the highest base down, so each id lands in its own range;
            // 200,003 is the wire at index 3.
            when {
                virtualViewId >= VIRTUAL_WIRE_BASE -> populateWireNode(virtualViewId - VIRTUAL_WIRE_BASE, node)
                virtualViewId >= VIRTUAL_PORT_BASE -> populatePortNode(virtualViewId, node)
                else -> populateComponentNode(virtualViewId - VIRTUAL_COMPONENT_BASE, node)
            }
        }

        override fun onPerformActionForVirtualView(
            virtualViewId: Int,
            action: Int,
            arguments: Bundle?
        ): Boolean {
            // Any other action reports false to the accessibility service.
            if (action != AccessibilityNodeInfoCompat.ACTION_CLICK &&
                action != AccessibilityNodeInfoCompat.ACTION_LONG_CLICK
            ) return false
            if (virtualViewId >= VIRTUAL_WIRE_BASE) {
                val index = virtualViewId - VIRTUAL_WIRE_BASE
                if (index !in wires.indices || isRunning) return false
                selectedWireIndex = index
                selectedComponentId = null
                selectedPort = null
                changed()
                return true
            }
            if (virtualViewId >= VIRTUAL_PORT_BASE) {
                if (isRunning) return false
                // Reverses portVirtualId: 100,025 gives encoded 25, id 12 and right true.
                val encoded = virtualViewId - VIRTUAL_PORT_BASE
                val id = encoded / 2
                val right = encoded % 2 == 1
                findNode(id) ?: return false
                handlePort(id to right)
                // handlePort refreshes the tree only when a wire is added, so it is refreshed here
                // for the other outcomes too.
                accessibilityHelper.invalidateRoot()
                return true
            }
            val id = virtualViewId - VIRTUAL_COMPONENT_BASE
            val node = findNode(id) ?: return false
            // A long click deletes an added part while editing; the selection is set first because
            // deleteSelected acts on it.
            if (
                action == AccessibilityNodeInfoCompat.ACTION_LONG_CLICK &&
                id >= 10 &&
                !isRunning
            ) {
                selectedComponentId = id
                selectedWireIndex = null
                return deleteSelected()
            }
            // A click toggles a controllable part while running and selects any part while
            // editing; a click on other parts during a run returns false.
            return when {
                action == AccessibilityNodeInfoCompat.ACTION_CLICK &&
                    isRunning &&
                    ElectricianComponentCatalog.isControllable(node.symbol) -> {
                    toggleNodeState(node)
                    true
                }
                action == AccessibilityNodeInfoCompat.ACTION_CLICK && !isRunning -> {
                    selectedComponentId = id
                    selectedWireIndex = null
                    selectedPort = null
                    changed()
                    true
                }
                else -> false
            }
        }

        /**
         * Offers click in SIMULATION while editing, or for controllable parts during a run, and
         * long click only for added parts while editing.
         */
        private fun populateComponentNode(id: Int, node: AccessibilityNodeInfoCompat) {
            val component = findNode(id)
            // A node whose part is gone still gets bounds and a description: a 1-pixel box and a
            // placeholder text.
            if (component == null) {
                node.contentDescription = "不可用元件"
                node.setBoundsInParent(Rect(0, 0, 1, 1))
                return
            }
            val states = mutableListOf<String>()
            if (selectedComponentId == id) states += "已选中"
            if (ElectricianComponentCatalog.isControllable(component.symbol)) {
                states += if (nodeClosed(component)) "闭合" else "断开"
            }
            if (isRunning && id in energizedNodeIds) states += "已通电"
            val state = states.joinToString("，")
            node.className = android.widget.Button::class.java.name
            node.contentDescription = listOf(component.name, component.symbol, state)
                .filter { it.isNotBlank() }
                .joinToString("，")
            node.setBoundsInParent(componentBounds(component))
            node.isFocusable = true
            if (mode == Mode.SIMULATION && (!isRunning || ElectricianComponentCatalog.isControllable(component.symbol))) {
                node.addAction(AccessibilityNodeInfoCompat.ACTION_CLICK)
                node.isClickable = true
            }
            if (mode == Mode.SIMULATION && !isRunning && id >= 10) {
                node.addAction(AccessibilityNodeInfoCompat.ACTION_LONG_CLICK)
                node.isLongClickable = true
            }
        }

        private fun populatePortNode(virtualViewId: Int, node: AccessibilityNodeInfoCompat) {
            val encoded = virtualViewId - VIRTUAL_PORT_BASE
            val id = encoded / 2
            val right = encoded % 2 == 1
            val component = findNode(id)
            if (component == null) {
                node.contentDescription = "不可用端口"
                node.setBoundsInParent(Rect(0, 0, 1, 1))
                return
            }
            node.className = android.widget.Button::class.java.name
            val side = if (right) "右侧" else "左侧"
            // The pending port is reported first, then whether any wire, template wires included,
            // uses the port.
            val state = when {
                selectedPort == id to right -> "已选择"
                portInUse(id to right) -> "已连接"
                else -> "未连接"
            }
            node.contentDescription = "${component.name}${side}端口，$state"
            node.setBoundsInParent(portBounds(component, right))
            node.isFocusable = true
            if (!isRunning) {
                node.addAction(AccessibilityNodeInfoCompat.ACTION_CLICK)
                node.isClickable = true
            }
        }

        /**
         * Fallback names cover missing end parts; click is offered only while editing, matching
         * the refusal in onPerformActionForVirtualView.
         */
        private fun populateWireNode(index: Int, node: AccessibilityNodeInfoCompat) {
            val wire = wires.getOrNull(index)
            if (wire == null) {
                node.contentDescription = "不可用线路"
                node.setBoundsInParent(Rect(0, 0, 1, 1))
                return
            }
            val from = findNode(wire.fromId)
            val to = findNode(wire.toId)
            node.className = android.widget.Button::class.java.name
            val fromName = from?.name ?: "起点"
            val toName = to?.name ?: "终点"
            val state = if (selectedWireIndex == index) "已选中" else "未选中"
            node.contentDescription = "${fromName}到${toName}的线路，$state"
            node.setBoundsInParent(wireBounds(wire))
            node.isFocusable = true
            if (!isRunning) {
                node.addAction(AccessibilityNodeInfoCompat.ACTION_CLICK)
                node.isClickable = true
            }
        }
    }

    /**
     * onPopulateNodeForVirtualView tells the three virtual id ranges apart by comparing against
     * these bases from the top down.
     */
    companion object {
        private const val VIRTUAL_COMPONENT_BASE = 1_000
        private const val VIRTUAL_PORT_BASE = 100_000
        private const val VIRTUAL_WIRE_BASE = 200_000
    }
}
