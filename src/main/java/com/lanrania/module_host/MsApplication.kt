package com.lanrania.module_host

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Bundle
import com.blankj.utilcode.util.Utils
import com.lanrania.lib_base.mmkv.MMKVUtils
import com.lanrania.module_ad_switch_manager.control.AdControlManager

class MsApplication : Application() {
    companion object {
        var context: MsApplication? = null
            private set
    }

    private var startedActivities = 0
    private var wentToBackground = false

    override fun onCreate() {
        super.onCreate()
        context = this
        MMKVUtils.init(this)
        registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacks {
            override fun onActivityStarted(activity: Activity) {
                // Back in the foreground while the main page lives: the splash takes the hot-start path.
                if (startedActivities++ == 0 && wentToBackground && AdControlManager.isMainActivityExist && activity !is SplashActivity) {
                    activity.startActivity(Intent(activity, SplashActivity::class.java))
                }
            }

            override fun onActivityStopped(activity: Activity) {
                if (--startedActivities == 0) wentToBackground = true
            }

            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit
            override fun onActivityResumed(activity: Activity) = Unit
            override fun onActivityPaused(activity: Activity) = Unit
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
            override fun onActivityDestroyed(activity: Activity) = Unit
        })
    }

    /** Initialises the SDKs the app uses; called only after the user agreed to the privacy policy. */
    fun initThirdSdk() {
        Utils.init(this)
    }
}
