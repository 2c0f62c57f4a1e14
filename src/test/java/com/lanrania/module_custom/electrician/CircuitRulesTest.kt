/*
 * Tests the circuit validator, the JSON schema and the local work store. The validator takes nodes
 * with ids and symbols, plus edges between ids. It reports either a message for a malformed
 * circuit, or whether the circuit can run, which loads and nodes are energized and which edges
 * form a short. The store test writes real files under the Robolectric filesDir.
 */
package com.lanrania.module_custom.electrician

import com.lanrania.module_custom.electrician.ElectricianCircuitValidator.Edge
import com.lanrania.module_custom.electrician.ElectricianCircuitValidator.Node
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

/** The circuit validator, the work schema and the work store that the simulator screens rest on. */
@RunWith(RobolectricTestRunner::class)
class CircuitRulesTest {
    /**
     * Turns id pairs into Edge objects, so each case lists its wiring as 1 to 2.
     */
    private fun validate(nodes: List<Node>, vararg edges: Pair<Int, Int>) =
        ElectricianCircuitValidator.validate(nodes, edges.map { Edge(it.first, it.second) })

    /**
     * L runs through switch S (open) to lamp ⊗ and on to N, using ids 1–4. Custom parts in these
     * tests use ids 10 and up.
     */
    private val lamp = listOf(Node(1, "L"), Node(2, "S", closed = false), Node(3, "⊗"), Node(4, "N"))

    @Test
    fun theValidatorChecksStructureShortsAndWhichLoadsRun() {
        // Each case triggers one refusal: a duplicate id, an edge to missing id 9, no two distinct
        // supply potentials, an unconnected custom part, and no load.
        assertEquals("存在重复的元件编号", validate(listOf(Node(1, "L"), Node(1, "N"))).message)
        assertEquals("存在无效端口连线", validate(lamp, 1 to 9).message)
        assertEquals("请添加两个不同电位的电源节点，例如 L 与 N", validate(listOf(Node(1, "L"), Node(2, "L1"))).message)
        assertEquals("FU 的端口尚未完整连接", validate(lamp + Node(10, "FU", custom = true), 1 to 10).message)
        assertEquals("请至少添加一个负载后再启动", validate(listOf(Node(1, "L"), Node(2, "N"), Node(3, "FU")), 1 to 3).message)
        // Fuse 10 wired straight from L to N, with no load between, is a short. The problem edges
        // are the two fuse wires, keyed with the smaller id first, so wire 10 to 4 becomes
        // EdgeKey(4, 10).
        val short = validate(lamp + Node(10, "FU", custom = true), 1 to 2, 2 to 3, 3 to 4, 1 to 10, 10 to 4)
        assertTrue(short.shortCircuit)
        assertFalse(short.canRun)
        assertEquals(setOf(ElectricianCircuitValidator.EdgeKey(1, 10), ElectricianCircuitValidator.EdgeKey(4, 10)), short.problemEdges)
        // With S open the circuit is valid and may run, but no load is energized.
        val open = validate(lamp, 1 to 2, 2 to 3, 3 to 4)
        assertTrue(open.canRun)
        assertTrue(open.energizedLoadIds.isEmpty())
        // Closing S energizes lamp 3 and every node on the L-to-N path.
        val closed = validate(lamp.map { if (it.id == 2) it.copy(closed = true) else it }, 1 to 2, 2 to 3, 3 to 4)
        assertEquals(setOf(3), closed.energizedLoadIds)
        assertEquals(setOf(1, 2, 3, 4), closed.energizedNodeIds)
        // A second lamp straight across L and N runs; the lamp behind the open switch stays dark.
        val twoLamps = validate(lamp + Node(5, "⊗"), 1 to 2, 2 to 3, 3 to 4, 1 to 5, 5 to 4)
        assertEquals(setOf(5), twoLamps.energizedLoadIds)
        assertFalse(3 in twoLamps.energizedNodeIds)
    }

    @Test
    fun theSchemaRefusesWhatATemplateCannotHold() {
        // Runs schema validation on the JSON and returns the message of the
        // IllegalArgumentException it must throw.
        fun refused(json: String) = assertThrows(IllegalArgumentException::class.java) { ElectricianCircuitSchema.validate(JSONObject(json)) }.message
        val part = """{"id":10,"symbol":"FU","name":"熔断器","x":0.5,"y":0.5}"""
        // A minimal accepted document: a template, one FU at id 10, a wire from fixed part 4's
        // right port to 10's left port, and a state for fixed part 2.
        ElectricianCircuitSchema.validate(JSONObject("""{"template":"single","components":[$part],"wires":[{"fromId":4,"fromRight":true,"toId":10,"toRight":false}],"baseStates":{"2":true}}"""))
        assertEquals("不支持的作品版本", refused("""{"schemaVersion":3}"""))
        assertEquals("未知教学模板", refused("""{"template":"tower"}"""))
        // 101 empty components (ids 10..110) exceed the cap, and the count is checked before any
        // field of the empty parts.
        assertEquals("元件数量超过 100 个", refused("""{"components":[${(10..110).joinToString(",") { "{}" }}]}"""))
        assertEquals("元件编号必须唯一且不小于 10", refused("""{"components":[$part,$part]}"""))
        // Replacing 10 with 5 gives an id below 10, which gets the same message as a duplicate id.
        assertEquals("元件编号必须唯一且不小于 10", refused("""{"components":[${part.replace("10", "5")}]}"""))
        assertEquals("不支持的元件：X", refused("""{"components":[${part.replace("FU", "X")}]}"""))
        // x = 0.5 passes and x = 0.99 is refused.
        assertEquals("元件坐标超出画布范围", refused("""{"components":[${part.replace("0.5,\"y", "0.99,\"y")}]}"""))
        assertEquals("元件旋转角度无效", refused("""{"components":[${part.replace("}", ",\"rotation\":45}")}]}"""))
        assertEquals("线路端点无效", refused("""{"wires":[{"fromId":1,"toId":7}]}"""))
        // Right-to-right wiring is refused, and so is a second wire on port 1.
        assertEquals("线路必须连接输出端与输入端", refused("""{"wires":[{"fromId":1,"fromRight":true,"toId":2,"toRight":true}]}"""))
        assertEquals("同一端口不能连接多条线路", refused("""{"wires":[{"fromId":1,"toId":2},{"fromId":1,"toId":3}]}"""))
        // Keys in baseStates must name a valid fixed part, and each value must be a boolean.
        assertEquals("固定元件状态编号无效", refused("""{"baseStates":{"9":true}}"""))
        assertEquals("固定元件状态必须是布尔值", refused("""{"baseStates":{"2":"on"}}"""))
        assertEquals("作品名称过长", assertThrows(IllegalArgumentException::class.java) {
            // The envelope's name check refuses 65 characters.
            ElectricianCircuitSchema.validateEnvelope(JSONObject().put("name", "名".repeat(65)).put("circuit", JSONObject()))
        }.message)
    }

    @Test
    fun theStoreCountsFixedPartsKeepsBackupsMigratesAndSkipsBadFiles() {
        val context = RuntimeEnvironment.getApplication()
        val store = ElectricianLocalStore(context)
        val work = store.saveWork("接触器", """{"template":"contactor","components":[{"id":10,"symbol":"FU","name":"熔断器","x":0.5,"y":0.5}]}""")
        // The contactor template supplies fixed parts and wires, so a single custom FU counts as 7
        // components and 5 wires.
        assertEquals(7 to 5, work.componentCount to work.wireCount)
        // Backups are named by the millisecond, so the saves are spaced apart.
        repeat(22) { Thread.sleep(2); store.saveWork("接触器 $it", work.circuitJson, work.id) }
        // 22 re-saves of one id leave 20 files in the backups folder.
        assertEquals(20, File(context.filesDir, "electrician/works/backups").listFiles()!!.size)

        Thread.sleep(2) // works are listed newest first
        // This version-1 import lacks template, rotation and fromRight. It comes back with
        // template single, rotation 0, fromRight true and schemaVersion 2.
        val imported = store.importWork("""{"name":"旧作品","schemaVersion":1,"circuit":{"wires":[{"fromId":4,"toId":10}],"components":[{"id":10,"symbol":"FU","name":"熔断器","x":0.5,"y":0.5}]}}""")
        val circuit = JSONObject(imported.circuitJson)
        assertEquals("single", circuit.getString("template"))
        assertEquals(0, circuit.getJSONArray("components").getJSONObject(0).getInt("rotation"))
        assertTrue(circuit.getJSONArray("wires").getJSONObject(0).getBoolean("fromRight"))
        assertEquals(2, circuit.getInt("schemaVersion"))
        assertEquals("不支持的作品版本", assertThrows(IllegalArgumentException::class.java) {
            store.importWork("""{"name":"新版本","circuit":{"schemaVersion":3}}""")
        }.message)

        File(context.filesDir, "electrician/works/broken.json").writeText("{")
        // works() skips the unparsable broken.json, and work() returns null for it. The listing
        // holds only the last save of the re-saved work, "接触器 21", and puts the later import
        // first.
        assertEquals(listOf("旧作品", "接触器 21"), store.works().map { it.name })
        assertNull(store.work("broken"))
    }
}
