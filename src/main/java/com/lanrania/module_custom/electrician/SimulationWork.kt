package com.lanrania.module_custom.electrician

/** 保存的模拟电路作品，电路内容以 JSON 表示。 */
data class SimulationWork(
    val id: String,
    val name: String,
    val updatedAt: Long,
    val circuitJson: String,
    val componentCount: Int,
    val wireCount: Int,
    val schemaVersion: Int = 1
)
