/*
 * Starts the app's launch activities under Robolectric with native graphics. It covers the privacy
 * dialog on the splash, the consent flag saved through MMKVUtils, and the handoff to MainActivity.
 * The global `AdControlManager.isMainActivityExist` decides whether the splash opens the main page
 * or just closes. Each test resets that flag first and reads the splash's next started activity to
 * see where it went. Timing is driven by idling the main looper or polling with `waitUntil`.
 */
package com.lanrania.module_host

import android.content.Intent
import android.os.Looper
import com.lanrania.click
import com.lanrania.lib_base.mmkv.MMKVUtils
import com.lanrania.module_ad_switch_manager.control.AdControlManager
import com.lanrania.module_host.dialog.PrivacyAgreementDialog
import com.lanrania.screenshot
import com.lanrania.texts
import com.lanrania.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** The app as the launcher starts it: privacy consent, splash, then the main page. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStartTest {
    @Before
    fun noMainPage() {
        // The flag is global and outlives each test. Without this reset, a main page from an
        // earlier test would make the splash close without starting one.
        AdControlManager.isMainActivityExist = false
    }

    /**
     * ACTION_MAIN mirrors a launcher start. `setup()` runs create through resume, which shows the
     * privacy dialog on a first start.
     */
    private fun launchSplash() = Robolectric.buildActivity(SplashActivity::class.java, Intent(Intent.ACTION_MAIN)).setup()

    @Test
    fun declineClosesTheSplashAndSavesNothing() {
        val splash = launchSplash()
        val dialog = ShadowDialog.getLatestDialog() as PrivacyAgreementDialog
        dialog.window!!.decorView.click("不同意")
        assertTrue(splash.get().isFinishing)
        // Declining stores nothing, so reading the flag falls back to the false default.
        assertFalse(MMKVUtils.get("FIRST_SHOW_PRIVACY", false))
        assertNull(shadowOf(splash.get()).nextStartedActivity)
    }

    @Test
    fun agreeSavesConsentAndOpensTheMainPageWhichShowsItsTabs() {
        val splash = launchSplash()
        val dialog = ShadowDialog.getLatestDialog() as PrivacyAgreementDialog
        assertTrue(dialog.isShowing)
        dialog.window!!.decorView.click("同意")
        // The jump is delayed after consent, so the test polls until the splash finishes.
        waitUntil { splash.get().isFinishing }
        assertTrue(MMKVUtils.get("FIRST_SHOW_PRIVACY", false))
        val next = shadowOf(splash.get()).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component!!.className)

        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup()
        shadowOf(Looper.getMainLooper()).idle()
        val texts = main.get().window.decorView.texts()
        // The texts and a screenshot are printed for inspection only. The assertion below is the
        // real check.
        println("Main screen shows: " + texts.filter { it.isNotBlank() }.joinToString(" | "))
        println("Screenshot: " + screenshot(main.get(), "main-screen").absolutePath)
        assertTrue(texts.containsAll(listOf("工具", "仿真", "资料", "题库", "我的", "电工工具箱")))

        // Once the app is closed, a second start skips the dialog.
        main.destroy()
        // Clearing the shadow dialogs lets a null latest dialog prove the second start showed
        // none.
        ShadowDialog.reset()
        val again = launchSplash()
        assertNull(ShadowDialog.getLatestDialog())
        // With consent already saved, the splash proceeds to the main page on its own.
        waitUntil { again.get().isFinishing }
        assertEquals(MainActivity::class.java.name, shadowOf(again.get()).nextStartedActivity.component!!.className)
    }

    @Test
    fun aJumpAskedForWhileTheSplashIsHiddenWaitsUntilItShowsAgain() {
        val splash = launchSplash()
        (ShadowDialog.getLatestDialog() as PrivacyAgreementDialog).window!!.decorView.click("同意")
        // The user leaves at once: the ad and the progress bar both end, and ask for the jump, while the page is hidden.
        splash.pause()
        // Seven seconds of looper time lets the ad and progress bar end while the page is paused,
        // yet no jump may happen while it is hidden.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7))
        assertFalse(splash.get().isFinishing)
        assertNull(shadowOf(splash.get()).nextStartedActivity)
        splash.resume()
        // Resuming runs the pending jump at once, with no further idling needed.
        assertTrue(splash.get().isFinishing)
        assertEquals(MainActivity::class.java.name, shadowOf(splash.get()).nextStartedActivity.component!!.className)
    }

    @Test
    fun hotStartClosesBackToTheLivingMainPage() {
        // Consent is saved up front so the splash started later skips the dialog.
        MMKVUtils.init(MsApplication.context!!)
        MMKVUtils.save("FIRST_SHOW_PRIVACY", true)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        // Setting up MainActivity marks it as alive in the global flag.
        assertTrue(AdControlManager.isMainActivityExist)
        // The app goes to the background and comes back: the application starts the splash.
        main.pause().stop()
        // Returning from stop is what makes the app start the splash, recorded on the main
        // activity's shadow.
        main.start()
        val splashIntent = shadowOf(main.get()).nextStartedActivity
        assertEquals(SplashActivity::class.java.name, splashIntent.component!!.className)
        val splash = Robolectric.buildActivity(SplashActivity::class.java, splashIntent).setup()
        waitUntil { splash.get().isFinishing }
        // It closes instead of starting a second main page.
        assertNull(shadowOf(splash.get()).nextStartedActivity)
        main.destroy()
        // Destroying the main page clears the global flag again.
        assertFalse(AdControlManager.isMainActivityExist)
    }
}
