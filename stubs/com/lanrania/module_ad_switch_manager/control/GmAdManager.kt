// Stand-in for the ad switch manager's GmAdManager (ad services are not rebuilt here): the ad
// experiment is on, so the splash follows the SDK's state.
package com.lanrania.module_ad_switch_manager.control

object GmAdManager {
    val isUseAdExp = true
}
