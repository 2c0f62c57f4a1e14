/*
 * Checks a saved circuit JSON object against fixed limits and throws IllegalArgumentException,
 * with a Chinese message, at the first rule it breaks. validateEnvelope accepts either a wrapper
 * holding a "circuit" object or a bare circuit, runs validate, checks the outer name and returns
 * the circuit part. validate checks the version and template, then the custom components, then the
 * wires against template and custom ids, then the fixed-component states. Nothing is kept between
 * calls.
 */
package com.lanrania.module_custom.electrician

import org.json.JSONArray
import org.json.JSONObject

object ElectricianCircuitSchema {
    // Ids of the fixed components that each teaching template provides
    private val baseIdsByTemplate = mapOf(
        "blank" to setOf(1, 2),
        "single" to (1..4).toSet(),
        "double" to (1..5).toSet(),
        "contactor" to (1..6).toSet(),
        "motor" to (1..5).toSet()
    )

    fun validate(circuit: JSONObject) {
        val version = circuit.optInt("schemaVersion", 1)
        require(version in 1..2) { "不支持的作品版本" }
        val template = circuit.optString("template", "single")
        // A missing template defaults to "single", which gives fixed ids 1 to 4; any name not in
        // the map is rejected.
        val baseIds = baseIdsByTemplate[template] ?: throw IllegalArgumentException("未知教学模板")
        val components = circuit.optJSONArray("components")
        val wires = circuit.optJSONArray("wires")
        require(components == null || components.length() <= MAX_COMPONENTS) { "元件数量超过 $MAX_COMPONENTS 个" }
        require(wires == null || wires.length() <= MAX_WIRES) { "线路数量超过 $MAX_WIRES 条" }

        val customIds = mutableSetOf<Int>()
        if (components != null) for (index in 0 until components.length()) {
            val item = components.optJSONObject(index)
                ?: throw IllegalArgumentException("第 ${index + 1} 个元件格式错误")
            val id = item.optInt("id", -1)
            // Ids below 10 are left to the fixed components, whose ids reach at most 6. A missing
            // id becomes -1 and fails, and a repeated id fails because add returns false.
            require(id >= 10 && customIds.add(id)) { "元件编号必须唯一且不小于 10" }
            val symbol = item.optString("symbol")
            require(ElectricianComponentCatalog.item(symbol) != null) { "不支持的元件：$symbol" }
            val name = item.optString("name")
            require(
                name.isNotBlank() && name.length <= MAX_NAME_LENGTH
            ) { "元件名称无效" }
            val x = item.optDouble("x", Double.NaN)
            val y = item.optDouble("y", Double.NaN)
            // A missing coordinate defaults to NaN and so fails; each value must lie at least 0.05
            // inside the 0 to 1 range.
            require(!x.isInfinite() && !x.isNaN() && !y.isInfinite() && !y.isNaN() && x in 0.05..0.95 && y in 0.05..0.95) { "元件坐标超出画布范围" }
            val rotation = item.optInt("rotation", 0)
            require(rotation in setOf(0, 90, 180, 270)) { "元件旋转角度无效" }
        }
        val ids = baseIds + customIds
        // A port is (component id, right side); each port may carry only one wire
        val ports = mutableSetOf<Pair<Int, Boolean>>()
        val edges = mutableSetOf<Set<Pair<Int, Boolean>>>()
        if (wires != null) for (index in 0 until wires.length()) {
            val wire = wires.optJSONObject(index)
                ?: throw IllegalArgumentException("第 ${index + 1} 条线路格式错误")
            // Without side flags a wire runs from a right port to a left port; missing ids become
            // -1, which is never in ids.
            val from = wire.optInt("fromId", -1) to wire.optBoolean("fromRight", true)
            val to = wire.optInt("toId", -1) to wire.optBoolean("toRight", false)
            require(from.first in ids && to.first in ids && from.first != to.first) { "线路端点无效" }
            // For example, fromRight true with toRight true is rejected, since both ends are on
            // the same side.
            require(from.second != to.second) { "线路必须连接输出端与输入端" }
            // If the from port is already taken, the check stops there and the to port is not
            // recorded.
            require(ports.add(from) && ports.add(to)) { "同一端口不能连接多条线路" }
            // Each wire is stored as an unordered set of its two ports, so A to B and B to A count
            // as one edge.
            require(edges.add(setOf(from, to))) { "存在重复线路" }
        }
        val states = circuit.optJSONObject("baseStates")
        if (states != null) {
            val keys = states.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                // Keys must parse to a fixed id of the chosen template; custom ids and non-numeric
                // keys fail.
                require(key.toIntOrNull() in baseIds) { "固定元件状态编号无效" }
                require(states.opt(key) is Boolean) { "固定元件状态必须是布尔值" }
            }
        }
    }

    fun validateEnvelope(root: JSONObject): JSONObject {
        val circuit = root.optJSONObject("circuit") ?: root
        validate(circuit)
        // A blank or missing name skips the length check.
        root.optString("name").takeIf { it.isNotBlank() }?.let {
            require(it.length <= MAX_NAME_LENGTH) { "作品名称过长" }
        }
        return circuit
    }

    const val MAX_COMPONENTS = 100

    const val MAX_WIRES = 200

    const val MAX_NAME_LENGTH = 64

    const val MAX_IMPORT_BYTES = 512 * 1024
}
