package com.lanrania.module_custom.ui.activity

import com.lanrania.module_custom.electrician.ElectricianSimulationAssets
import java.io.File

/**
 * Looks up a simulation audio file by name. Any exception from the lookup is swallowed and
 * returned as null.
 */
internal fun ElectricianFlowActivity.loadSimulationAudioFile(name: String): File? {
    return runCatching { ElectricianSimulationAssets.audioFile(this, name) }.getOrNull()
}
