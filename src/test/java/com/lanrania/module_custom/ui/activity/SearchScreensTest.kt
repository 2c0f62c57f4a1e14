/*
 * Checks the search screen: matching by alias, initials and synonyms across tools, articles,
 * diagrams and questions, and the search history in `localStore`. Every query goes through the
 * `search` helper, which types the query, presses search and waits for the loading text to
 * disappear. Only after that are results or history read.
 */
package com.lanrania.module_custom.ui.activity

import android.widget.EditText
import com.lanrania.click
import com.lanrania.openFlow
import com.lanrania.shown
import com.lanrania.viewsOf
import com.lanrania.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SearchScreensTest {
    /**
     * JUnit builds a new test instance for each test, so every test starts on a fresh search
     * screen.
     */
    private val flow = openFlow("p06-search")
    private val input get() = flow.body.viewsOf<EditText>().single()

    private fun search(query: String) {
        input.setText(query)
        flow.body.click("搜索")
        // Results arrive asynchronously. Waiting for the loading text to vanish keeps assertions
        // from reading a half-built list.
        waitUntil { !flow.shown.contains("正在搜索…") }
    }

    @Test
    fun aliasesInitialsAndSynonymsReachEachKindOfResult() {
        assertTrue(flow.shown.contains("暂无搜索记录"))
        // Short initial-letter queries must reach tools as well as titles.
        search("zll")
        assertTrue(flow.shown.containsAll(listOf("工具 · 1", "导线载流量")))
        search("dljs")
        assertTrue(flow.shown.contains("电流计算"))
        search("空开")
        // Group headers carry the hit count, here 2 articles for a synonym query.
        assertTrue(flow.shown.containsAll(listOf("资料 · 2", "断路器", "Circuit Breaker")))
        search("电动机")
        assertTrue(flow.shown.containsAll(listOf("资料 · 2", "图册 · 3", "电动机自锁控制", "题库 · 4", "控制与设备 · 问答题")))
        flow.body.click("电动机自锁控制")
        waitUntil { flow.shown.contains("电机控制 · 高风险 · 断电操作") }
        flow.navigateBack()
        // Back returns to the search screen, whose title sits at `shown[1]`.
        assertEquals("搜索", flow.shown[1])
        search("qqqq")
        assertTrue(flow.shown.contains("没有找到与“qqqq”相关的内容"))
    }

    @Test
    fun theHistoryReRunsAQueryAndCanBeRemovedOrCleared() {
        search("欧姆")
        search("空开")
        // The empty query is not stored. History lists the newest query first.
        search("")
        assertEquals(listOf("空开", "欧姆"), flow.localStore.searchHistory())
        flow.body.click("欧姆")
        waitUntil { flow.shown.contains("欧姆定律") }
        // Tapping a history entry refills the input with that query as well as rerunning it.
        assertEquals("欧姆", input.text.toString())
        search("")
        flow.body.click("删除")
        // The delete leaves only 空开 in the stored history.
        assertEquals(listOf("空开"), flow.localStore.searchHistory())
        flow.body.click("清空历史")
        assertTrue(flow.localStore.searchHistory().isEmpty())
        // With the history empty, the clear button is no longer shown.
        assertFalse(flow.shown.contains("清空历史"))
    }
}
