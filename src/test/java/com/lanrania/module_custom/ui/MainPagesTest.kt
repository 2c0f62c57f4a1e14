/*
 * Drives MainActivity's pager tabs under Robolectric and checks the bound views of each page. It
 * covers the home tool grids, the library's failure and retry, the simulation count and archive
 * install, and quiz statistics with a stale category. Work that finishes off the main thread is
 * awaited with waitUntil.
 */
package com.lanrania.module_custom.ui

import android.content.Context
import android.os.Looper
import android.widget.GridLayout
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import com.lanrania.module_custom.electrician.ElectricianComponentCatalog
import com.lanrania.module_custom.electrician.ElectricianLocalStore
import com.lanrania.module_custom.electrician.ElectricianRepository
import com.lanrania.module_host.MainActivity
import com.lanrania.module_host.R
import com.lanrania.texts
import com.lanrania.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

/** The tab pages as MainActivity hosts them. */
@RunWith(RobolectricTestRunner::class)
class MainPagesTest {
    private val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /**
     * Switches the pager, idles the main looper so the fragment attaches, and expects exactly one
     * fragment of type T.
     */
    private inline fun <reified T : Fragment> page(index: Int): T {
        main.findViewById<ViewPager>(R.id.mainPager).currentItem = index
        shadowOf(Looper.getMainLooper()).idle()
        return main.supportFragmentManager.fragments.filterIsInstance<T>().single()
    }

    @Test
    fun homeListsEveryToolUnderItsCategoryAndAPlaceholderWithoutHistory() {
        val home = page<HomeFragment>(0).binding
        val sections = home.toolSections
        // Sections alternate a header at even indices with a grid at odd indices, and each tile's
        // second text is the tool title.
        ElectricianRepository.tools.groupBy { it.category }.entries.forEachIndexed { index, (category, tools) ->
            assertEquals("$category · ${tools.size} 个", sections.getChildAt(index * 2).texts().single())
            val grid = sections.getChildAt(index * 2 + 1) as GridLayout
            assertEquals(tools.map { it.title }, (0 until grid.childCount).map { grid.getChildAt(it).texts()[1] })
        }
        assertEquals("暂无使用记录", home.recentTitle.text)
        assertEquals("查看工具  ›", home.recentTail.text)
    }

    @Test
    fun libraryCountsTheContentOrOffersARetry() {
        // Questions are loaded first, so the quiz page doesn't read through the blocked folder.
        // The article and diagram caches are then cleared by reflection, so the library must read
        // again.
        ElectricianRepository.questions(main) // the quiz page beside it reads these from the cache
        listOf("articleCache", "diagramCache").forEach { name ->
            ElectricianRepository::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
        }
        // A file where the database folder should be makes the first read fail.
        val blocker = File(main.noBackupFilesDir, "electrician").apply { deleteRecursively(); writeText("") }
        val library = page<LibraryFragment>(2).binding
        waitUntil { library.libraryStatusBadge.text == "重试" }
        // The failed read shows 重试, and the count text ends with a tap-to-retry hint.
        assertTrue(library.libraryContentCount.text.endsWith("，点击重试"))
        blocker.delete()
        // With the blocker gone, tapping the card reads again and the counts match the repository.
        library.libraryStatusCard.performClick()
        waitUntil { library.libraryStatusBadge.text == "已就绪" }
        val articles = ElectricianRepository.articles(main).size
        val diagrams = ElectricianRepository.diagrams(main).size
        assertEquals("资料 $articles 篇 · 图册 $diagrams 张 · 公式 ${ElectricianRepository.tools.size} 项", library.libraryContentCount.text)
    }

    @Test
    fun simulationShowsTheCatalogAndInstallsTheArchives() {
        val simulation = page<SimulationFragment>(1).binding
        assertEquals(
            "${ElectricianComponentCatalog.items.size} 类可操作元件 · ${ElectricianComponentCatalog.mappedStateImageCount} 张已接入状态图 · 14 份音效",
            simulation.simulationResourceCount.text,
        )
        // The archives install in the background, so the test waits for the .installed marker.
        waitUntil { File(main.noBackupFilesDir, "electrician/simulation-v2/.installed").isFile }
    }

    @Test
    fun quizStatsFollowTheAnswersAndAStaleCategoryFallsBackToAll() {
        // 旧分类 is a category that no question has, and it is still displayed until a quiz starts.
        main.getSharedPreferences("electrician_quiz_settings", Context.MODE_PRIVATE).edit().putString("category", "旧分类").commit()
        val store = ElectricianLocalStore(main)
        store.recordAnswer("judge-3", false)
        store.recordAnswer("judge-1", true)
        store.recordAnswer("judge-1", true)
        val quiz = page<QuizFragment>(3).binding
        waitUntil { quiz.quizPracticedValue.text == "2" }
        // judge-1 was right twice and judge-3 wrong once, so 2 of 3 shows as 66%, truncated rather
        // than rounded.
        assertEquals("66%", quiz.quizAccuracyValue.text)
        assertEquals("1", quiz.quizWrongValue.text)
        assertEquals("旧分类", quiz.quizCategoryValue.text)

        quiz.exerciseSafety.performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == "该分类暂无对应题型，已切换为全部分类" }
        assertEquals("全部分类", quiz.quizCategoryValue.text)
        val started = shadowOf(main).nextStartedActivity
        // The started flow encodes mode, count, category and timing, with all in place of the
        // stale category.
        assertEquals("quiz:new:single:10:all:immediate", started.getStringExtra("itemId"))
    }
}
