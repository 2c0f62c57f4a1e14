// Stand-in for the ad switch manager's AdControlManager (ad services are not rebuilt here): the
// configuration request answers on the main thread, and the ad SDK reports itself initialised once
// it has been checked.
package com.lanrania.module_ad_switch_manager.control

import android.os.Handler
import android.os.Looper

object AdControlManager {
    var isMainActivityExist = false
    var isInitAdSdk = false
        private set
    val isFinalAdjustOpen = false

    fun startObtainAdConfiguration(success: () -> Unit, failure: () -> Unit) {
        Handler(Looper.getMainLooper()).post(success)
    }

    fun init() = Unit

    fun checkHitApp() = Unit

    fun checkInitAdSdk() {
        isInitAdSdk = true
    }

    fun resetFlag() = Unit

    fun startRiskTask() = Unit
}
