// Stand-in for the ad library's splash listener (ad services are not rebuilt here): how the splash
// ad reports back to SplashActivity.
package com.lanrania.lib_base_ad

interface SplashAdListener {
    fun jumpToMain()
    fun cancelLoadingProgress()
    fun pauseLoadingProgress()
    fun resumeLoadingProgress()
}
