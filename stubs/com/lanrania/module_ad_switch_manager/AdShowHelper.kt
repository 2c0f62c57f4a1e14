// Stand-in for the ad switch manager's AdShowHelper (ad services are not rebuilt here): no splash ad
// ever fills, so the splash is told to go on at once.
package com.lanrania.module_ad_switch_manager

import android.app.Activity
import android.view.ViewGroup
import com.lanrania.lib_base_ad.SplashAdListener

object AdShowHelper {
    /** Cold start: no ad fills, so the splash goes on to the main page. */
    fun loadSplashAd(activity: Activity, adContainer: ViewGroup, loadingPage: String, splashAdListener: SplashAdListener) {
        splashAdListener.jumpToMain()
    }

    /** Hot start: no ad fills, so the loading stops and the splash closes back to the main page. */
    fun loadHotSplashAd(activity: Activity, adContainer: ViewGroup, splashAdListener: SplashAdListener) {
        splashAdListener.cancelLoadingProgress()
    }
}
