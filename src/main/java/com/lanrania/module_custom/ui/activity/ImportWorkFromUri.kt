/*
 * Imports a saved work from a Uri, with reading and parsing on the IO dispatcher.
 */
package com.lanrania.module_custom.ui.activity

import android.net.Uri
import com.lanrania.module_custom.electrician.SimulationWork
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun ElectricianFlowActivity.importWorkFromUri(uri: Uri) {
    val imported = withContext(Dispatchers.IO) {
        // Any read or parse exception becomes a failed Result, so the user gets the failure toast
        // instead of a crash.
        runCatching {
            localStore.importWork(readTextLimited(uri))
        }
    }
    imported.onSuccess {
        toast("作品导入成功")
        // Re-renders the works page after a successful import.
        render("p19-works", false)
    }.onFailure { error ->
        toast("导入失败：${error.message ?: "文件格式错误"}")
    }
}
