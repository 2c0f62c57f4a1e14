/*
 * Tests the quiz planner's category fallback, the keyword-based explanations and the answer
 * statistics kept by ElectricianLocalStore. The store test is one sequence of answers and retain
 * flags, and each step depends on the state left by the steps before it.
 */
package com.lanrania.module_custom.electrician

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The planner, explanation and answer-statistics rules the quiz screens rest on. */
@RunWith(RobolectricTestRunner::class)
class QuizRulesTest {
    /**
     * Only type and category vary; id, stem, options, answer and the empty field stay fixed.
     */
    private fun question(type: QuestionType, category: String) = QuestionContent("q", type, "题", emptyList(), "A", "", category)

    @Test
    fun aCategoryIsKeptOnlyWhenAQuestionOfThatModeHasIt() {
        val questions = listOf(question(QuestionType.FILL, "安全操作"), question(QuestionType.SHORT_ANSWER, "控制与设备"))
        // A FILL question keeps 安全操作 under single, and a SHORT_ANSWER question keeps 控制与设备 under
        // judge, but judge with 安全操作 falls back to all.
        assertEquals("安全操作", ElectricianQuizPlanner.resolveCategory(questions, "single", "安全操作"))
        assertEquals("all", ElectricianQuizPlanner.resolveCategory(questions, "judge", "安全操作"))
        assertEquals("控制与设备", ElectricianQuizPlanner.resolveCategory(questions, "judge", "控制与设备"))
        assertEquals("控制与设备", ElectricianQuizPlanner.resolveCategory(questions, "all", "控制与设备"))
        assertEquals("all", ElectricianQuizPlanner.resolveCategory(questions, "all", "基础理论"))
    }

    @Test
    fun explanationsFollowTheFirstKeywordThenTheCategory() {
        // A keyword in the stem, here 验电, chooses the text even though the category is 基础理论.
        val safety = ElectricianQuestionExplanation.build("验电时电流表读数", "A", "基础理论")
        assertTrue(safety.contains("停电作业应核对隔离"))
        assertTrue(ElectricianQuestionExplanation.build("如何挑选工具", "B", "安全操作").contains("优先选择能建立明确安全边界"))
        assertTrue(ElectricianQuestionExplanation.build("如何挑选工具", "B", "基础理论").contains("逐项排除"))
        // A blank answer gives a fixed lead line instead of naming a letter.
        assertTrue(ElectricianQuestionExplanation.build("如何挑选工具", " ", "基础理论").startsWith("正确答案：以题库标注为准。"))
    }

    @Test
    fun answersCountAndTwoRightInARowMasterUnlessRetained() {
        val store = ElectricianLocalStore(RuntimeEnvironment.getApplication())
        store.recordAnswer("a", false)
        store.recordAnswer("a", true)
        store.recordAnswer("b", true)
        // The triple reads 2 questions, 3 answers and 2 of them right.
        assertEquals(Triple(2, 3, 2), store.answerStats())
        // a went wrong then right once and stays unmastered. b was never wrong, so it is not
        // listed.
        assertEquals(listOf("a"), store.unmasteredWrongQuestionIds())
        store.setQuestionRetained("b", true)
        assertFalse("only wrong questions can be retained", store.questionState("b").optBoolean("manualRetain"))
        store.setQuestionRetained("a", true)
        store.recordAnswer("a", true)
        // While a is retained, a second right answer in a row does not master it, and clearing the
        // retain does.
        assertEquals(listOf("a"), store.unmasteredWrongQuestionIds())
        store.setQuestionRetained("a", false)
        assertTrue(store.unmasteredWrongQuestionIds().isEmpty())
        // A new wrong answer puts a back on the list.
        store.recordAnswer("a", false)
        assertEquals(listOf("a"), store.unmasteredWrongQuestionIds())
    }
}
