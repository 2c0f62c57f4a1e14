/*
 * Checks that favourites and the usage history written by tool and diagram screens show up on the
 * favourites page and the home page. It also checks that they can be opened, removed and cleared
 * there. The screens share one `localStore`, so every check reads both the rendered texts and the
 * stored state. Loading is asynchronous, so each step waits on a text before asserting.
 */
package com.lanrania.module_custom.ui.activity

import android.os.Looper
import com.lanrania.click
import com.lanrania.module_custom.ui.HomeFragment
import com.lanrania.module_host.MainActivity
import com.lanrania.openFlow
import com.lanrania.shown
import com.lanrania.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FavoritesScreenTest {
    @Test
    fun aFavouriteIsListedOpenedAndRemovedAndTheHistoryCleared() {
        val tool = openFlow("p04-calculator", "ohm")
        tool.click("☆ 收藏")
        assertTrue(tool.shown.contains("★ 已收藏"))
        // A second visit to the same tool makes the usage count 2, which the caption below
        // expects.
        openFlow("p04-calculator", "ohm")

        val flow = openFlow("p16-favorites")
        // The page first shows a loading text, and the lists only appear once it is gone.
        waitUntil { !flow.shown.contains("正在加载…") }
        assertTrue(flow.shown.containsAll(listOf("我的收藏", "欧姆定律", "工具", "使用记录", "工具 · 使用 2 次")))
        flow.body.click("工具")
        assertEquals("欧姆定律", flow.shown[1])
        flow.navigateBack()
        waitUntil { flow.shown.contains("我的收藏") }
        flow.body.click("移除")
        waitUntil { flow.shown.contains("暂无收藏") }
        // Removal is confirmed in the store as well as on screen, keyed by category and tool id.
        assertFalse(flow.localStore.isFavorite("工具", "ohm"))
        flow.body.click("清空记录")
        waitUntil { flow.shown.contains("暂无使用记录") }
        assertTrue(flow.localStore.history().isEmpty())
    }

    @Test
    fun theHomeRecentCardReopensTheLastItem() {
        val diagram = openFlow("p11-diagram-detail", "diagram:wiring-ddj-1")
        waitUntil { diagram.shown.contains("电动机自锁控制") }
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // `single()` fails unless exactly one HomeFragment is attached to the freshly set-up main
        // activity.
        val home = main.supportFragmentManager.fragments.filterIsInstance<HomeFragment>().single().binding
        // The recent card fills asynchronously from the history entry written by the diagram visit
        // above.
        waitUntil { home.recentTitle.text == "电动机自锁控制" }
        assertEquals("图册 · 使用记录", home.recentCaption.text)
        home.recentCurrent.performClick()
        // Clicking the card starts an activity. The captured intent is replayed into a new
        // ElectricianFlowActivity to prove it carries enough to reopen the diagram.
        val opened = shadowOf(main).nextStartedActivity
        val reopened = Robolectric.buildActivity(ElectricianFlowActivity::class.java, opened).setup().get()
        waitUntil { reopened.shown.contains("电机控制 · 高风险 · 断电操作") }
        // Drains pending main-looper work so nothing posted by the reopened screen is left running
        // after the test.
        shadowOf(Looper.getMainLooper()).idle()
    }
}
