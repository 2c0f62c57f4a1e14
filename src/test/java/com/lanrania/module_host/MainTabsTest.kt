/*
 * Drives the host activity under Robolectric and checks that the tab row and the pager stay in
 * step. A tap on a title moves the pager and changes which title is selected, bold and described
 * as chosen. The home page's settings button then moves to the last tab, whose page must show
 * every user evaluation's name, market and text.
 */
package com.lanrania.module_host

import android.os.Looper
import android.widget.TextView
import com.lanrania.texts
import com.lanrania.viewsOf
import net.lucode.hackware.magicindicator.MagicIndicator
import androidx.viewpager.widget.ViewPager
import com.lanrania.module_custom.ui.HomeFragment
import com.rz.lib_user.entity.UserEvaluationEntity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainTabsTest {
    @Test
    fun tabsFollowClicksAndTheSettingsButtonOpensTheEvaluations() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // In this build the navigator's children are the title views in adapter order, so child
        // index matches page index.
        val titles = main.findViewById<MagicIndicator>(R.id.mainIndicator).navigator!!
        val pager = main.findViewById<ViewPager>(R.id.mainPager)
        assertEquals(listOf("工具", "仿真", "资料", "题库", "我的"), titles.texts())
        assertTrue(titles.getChildAt(0).isSelected)

        // The click must both move the pager and pass the selected state from the first title to
        // the fourth.
        titles.getChildAt(3).performClick()
        assertEquals(3, pager.currentItem)
        assertTrue(titles.getChildAt(3).isSelected)
        assertFalse(titles.getChildAt(0).isSelected)
        assertEquals("题库，已选择", titles.getChildAt(3).contentDescription)
        fun boldTitle(index: Int) = titles.getChildAt(index).viewsOf<TextView>().single().typeface.isBold
        assertTrue(boldTitle(3))
        assertFalse(boldTitle(0))

        pager.currentItem = 0
        // Runs the work queued on the main looper so the page change settles before the fragments
        // are searched.
        shadowOf(Looper.getMainLooper()).idle()
        val home = main.supportFragmentManager.fragments.filterIsInstance<HomeFragment>().single()
        home.binding.btnSettings.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(4, pager.currentItem)
        assertTrue(titles.getChildAt(4).isSelected)
        val mine = main.supportFragmentManager.fragments.last().requireView().texts()
        UserEvaluationEntity.list.forEach { assertTrue(mine.containsAll(listOf(it.userName, it.market, it.evaluation))) }
        // Every entry was just required to show its evaluation, so this count pins the list at
        // exactly six entries.
        assertEquals(6, UserEvaluationEntity.list.count { it.evaluation in mine })
    }
}
