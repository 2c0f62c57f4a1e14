/*
 * Decides whether a drawn circuit of nodes and wires may run, and reports which loads and nodes
 * are live or which wires form a short. validate applies its checks in a fixed order: duplicate
 * ids, bad wires, source pairs, unconnected custom ports, loads, short circuit, then energized
 * loads. Each failed check returns early with canRun false. The wire list becomes one undirected
 * adjacency map. Three breadth-first helpers read that map: one answers yes or no, one returns a
 * shortest path, and one returns everything reached.
 */
package com.lanrania.module_custom.electrician

object ElectricianCircuitValidator {

    data class Node(
        val id: Int,
        val symbol: String,
        val custom: Boolean = false,
        val closed: Boolean = true
    )

    data class Edge(val fromId: Int, val toId: Int)

    /**
     * of sorts the two ids, so (7, 3) and (3, 7) both give EdgeKey(3, 7). This lets an undirected
     * wire be stored once in a set whichever way it was walked.
     */
    data class EdgeKey(val lowId: Int, val highId: Int) {
        companion object {
            fun of(firstId: Int, secondId: Int): EdgeKey =
                EdgeKey(minOf(firstId, secondId), maxOf(firstId, secondId))
        }
    }

    data class Result(
        val canRun: Boolean,
        val shortCircuit: Boolean,
        val message: String,
        val energizedLoadIds: Set<Int> = emptySet(),
        val energizedNodeIds: Set<Int> = emptySet(),
        val problemEdges: Set<EdgeKey> = emptySet()
    )

    fun validate(nodes: List<Node>, edges: List<Edge>): Result {
        val byId = nodes.associateBy { it.id }
        /**
         * associateBy keeps one entry per id, so ids 1, 2, 2 give a map of size 2 against a list
         * of size 3.
         */
        if (byId.size != nodes.size) {
            return Result(false, false, "存在重复的元件编号")
        }

        /**
         * Self-loops and wires to unknown ids are rejected here, which is what lets the graph
         * building below call getValue without a missing key.
         */
        edges.forEach { edge ->
            if (edge.fromId == edge.toId ||
                byId.containsKey(edge.fromId).not() ||
                byId.containsKey(edge.toId).not()
            ) {
                return Result(false, false, "存在无效端口连线")
            }
        }

        // Every pair of source nodes that sit at different potentials
        val sources = nodes.filter { sourcePotential(it.symbol) != null }
        /**
         * Each unordered pair appears once. With L, L1 and N, the pairs are (L, N) and (L1, N) but
         * not (L, L1), since both map to L1; PE has no potential and never joins a pair.
         */
        val sourcePairs = sources.flatMapIndexed { index, first ->
            sources.drop(index + 1)
                .filter { sourcePotential(first.symbol) != sourcePotential(it.symbol) }
                .map { first.id to it.id }
        }
        if (sourcePairs.isEmpty()) {
            return Result(false, false, "请添加两个不同电位的电源节点，例如 L 与 N")
        }

        /**
         * Repeated wires between the same two nodes collapse into one neighbour entry.
         */
        val graph = mutableMapOf<Int, MutableSet<Int>>()
        nodes.forEach { graph[it.id] = mutableSetOf() }
        edges.forEach { edge ->
            graph.getValue(edge.fromId).add(edge.toId)
            graph.getValue(edge.toId).add(edge.fromId)
        }

        // Sources need one connection, other custom components need at least two
        val openPort = nodes.firstOrNull { node ->
            node.custom && if (isSource(node.symbol)) {
                graph.getValue(node.id).isEmpty()
            } else {
                graph.getValue(node.id).size < 2
            }
        }
        if (openPort != null) {
            return Result(false, false, "${openPort.symbol} 的端口尚未完整连接")
        }

        val loadIds = nodes.filter { isLoad(it.symbol) }.map { it.id }.toSet()
        if (loadIds.isEmpty()) {
            return Result(false, false, "请至少添加一个负载后再启动")
        }

        /**
         * Only symbols the catalog marks as controllable can act as open switches; a closed one is
         * passable.
         */
        val openControlledSwitches = nodes
            .filter { ElectricianComponentCatalog.isControllable(it.symbol) && it.closed.not() }
            .map { it.id }
            .toSet()
        // A path between sources that passes no load and no open switch is a short circuit
        val safetyBlockedNodes = loadIds + openControlledSwitches

        /**
         * Only the first pair with a bypass is reported. A path such as [L, x, N] has 3 nodes, so
         * the message counts 2 wires and problemEdges holds those 2 keys.
         */
        val bypassPath = sourcePairs.firstNotNullOfOrNull { (source, potentialSource) ->
            findPath(source, potentialSource, graph, safetyBlockedNodes)
        }
        if (bypassPath != null) {
            return Result(
                canRun = false,
                shortCircuit = true,
                message = "检测到绕过负载的电源短路路径，已标出 ${bypassPath.size - 1} 段问题线路",
                problemEdges = bypassPath.zipWithNext().map { (from, to) -> EdgeKey.of(from, to) }.toSet()
            )
        }

        /**
         * A load runs when it links to both nodes of one pair; the load is the target of the first
         * check and the start of the second, so it is never treated as a wall. Other sources are
         * walls, so neither half can double back through the far source and another load.
         */
        val sourceWalls = openControlledSwitches + sources.map { it.id }
        val energizedLoads = loadIds.filter { load ->
            sourcePairs.any { (source, potentialSource) ->
                reachable(source, load, graph, sourceWalls) &&
                    reachable(load, potentialSource, graph, sourceWalls)
            }
        }.toSet()

        return Result(
            canRun = true,
            shortCircuit = false,
            message = if (energizedLoads.isEmpty()) {
                "线路结构安全，当前有断开的控制元件；运行后点击元件可切换状态"
            } else {
                "线路校验通过，${energizedLoads.size} 个负载已运行"
            },
            energizedLoadIds = energizedLoads,
            energizedNodeIds = sourcePairs
                .filter { (source, potentialSource) -> reachable(source, potentialSource, graph, openControlledSwitches) }
                .flatMap { (source, _) -> connectedNodes(source, graph, openControlledSwitches) }
                .filter { it !in loadIds || it in energizedLoads }
                .toSet()
        )
    }

    /**
     * The target is tested before the blocked set, and start is never tested. A blocked load can
     * therefore still be the end or the start of a check.
     */
    private fun reachable(start: Int, target: Int, graph: Map<Int, Set<Int>>, blocked: Set<Int>): Boolean {
        if (start == target) return true
        val queue = ArrayDeque<Int>()
        val visited = mutableSetOf(start)
        queue.add(start)
        while (queue.isNotEmpty()) {
            graph[queue.removeFirst()].orEmpty().forEach { next ->
                if (next == target) return true
                if (next !in blocked && visited.add(next)) queue.add(next)
            }
        }
        return false
    }

    /**
     * Breadth-first order yields a path with the fewest wires. previous doubles as the visited
     * set, and its null entry for start ends the walk back. Unlike reachable, a blocked target is
     * never reached.
     */
    private fun findPath(
        start: Int,
        target: Int,
        graph: Map<Int, Set<Int>>,
        blocked: Set<Int>
    ): List<Int>? {
        if (start == target) return listOf(start)
        val queue = ArrayDeque<Int>()
        val previous = mutableMapOf<Int, Int?>()
        queue.add(start)
        previous[start] = null
        while (queue.isNotEmpty()) {
            val current = queue.removeFirst()
            graph[current].orEmpty().forEach { next ->
                if (next in blocked || previous.containsKey(next)) return@forEach
                previous[next] = current
                if (next == target) {
                    // The walk back collects target to start, so asReversed returns it start
                    // first.
                    return buildList {
                        var node: Int? = target
                        while (node != null) {
                            add(node)
                            node = previous[node]
                        }
                    }.asReversed()
                }
                queue.add(next)
            }
        }
        return null
    }

    private fun connectedNodes(start: Int, graph: Map<Int, Set<Int>>, blocked: Set<Int>): Set<Int> {
        val queue = ArrayDeque<Int>()
        // The result includes start and keeps discovery order. Blocked neighbours are left out and
        // not expanded.
        val visited = linkedSetOf(start)
        queue.add(start)
        while (queue.isNotEmpty()) {
            graph[queue.removeFirst()].orEmpty().forEach { next ->
                if (next !in blocked && visited.add(next)) queue.add(next)
            }
        }
        return visited
    }

    // "L" is treated as the same potential as "L1"
    private fun sourcePotential(symbol: String): String? = when (symbol) {
        "L1", "L" -> "L1"
        "L2" -> "L2"
        "L3" -> "L3"
        "N" -> "N"
        else -> null
    }

    /**
     * PE passes the source test for the port rule but has no potential, so it never forms a pair.
     */
    private fun isSource(symbol: String): Boolean = sourcePotential(symbol) != null || symbol == "PE"

    private fun isLoad(symbol: String): Boolean = ElectricianComponentCatalog.isLoad(symbol)
}
