package com.lanrania.module_custom.ui.activity

import com.lanrania.module_custom.electrician.DiagramContent
import com.lanrania.module_custom.electrician.ElectricianRepository

/**
 * Fetches all diagrams from the repository, returning any thrown exception as a failed Result
 * instead of propagating it.
 */
internal fun ElectricianFlowActivity.loadDiagrams(): Result<List<DiagramContent>> {
    return runCatching { ElectricianRepository.diagrams(applicationContext) }
}
