/*
 * Runs quiz sessions and single questions on the question screen, and checks the wrong-answer
 * book. The helpers look up the question on screen in ElectricianRepository by its text, then
 * click the right or a wrong option from its stored answer. The tests never hard-code answers.
 * Results are checked on screen and in `localStore` (answer stats, per-question state and the
 * saved session, which is cleared once a session ends).
 */
package com.lanrania.module_custom.ui.activity

import android.widget.EditText
import com.lanrania.click
import com.lanrania.module_custom.electrician.ElectricianRepository
import com.lanrania.module_custom.electrician.QuestionContent
import com.lanrania.openFlow
import com.lanrania.shown
import com.lanrania.viewsOf
import com.lanrania.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class QuizScreensTest {
    /**
     * `first` throws if no repository question text is among the shown texts, so this only works
     * while a question is displayed.
     */
    private fun ElectricianFlowActivity.current(): QuestionContent =
        ElectricianRepository.questions(this).first { it.text in shown }

    private fun ElectricianFlowActivity.choose(right: Boolean) {
        val question = current()
        // The first answer letter minus 'A' gives the correct option index, and `1 - it` picks the
        // other of the first two. For example, answer "B" gives index 1, and a wrong pick gives 0,
        // "A. …". A wrong pick is only defined when the correct answer is A or B.
        val index = (question.answer[0] - 'A').let { if (right) it else 1 - it }
        body.click("${'A' + index}. ${question.options[index]}")
    }

    /**
     * Opening is asynchronous, so this waits until the header shows the first question.
     */
    private fun start(key: String) = openFlow("p13-question", key).also { flow -> waitUntil { flow.shown.any { it.startsWith("第 1/") } } }

    @Test
    fun anImmediateJudgeSessionShowsEachVerdictWithItsExplanation() {
        // Though the key asks for 10 judge questions, the header reports 3, so the session holds
        // only as many as the category has.
        val flow = start("quiz:new:judge:10:基础理论:immediate")
        assertTrue(flow.shown.any { it.startsWith("第 1/3 题 · 判断题 · 基础理论") })
        val first = flow.current()
        flow.choose(right = true)
        assertTrue(flow.shown.containsAll(listOf("✓ 回答正确", first.explanation)))
        flow.body.click("下一题")
        flow.choose(right = false)
        assertTrue(flow.shown.any { it.startsWith("✗ 回答错误，正确答案：") })
        // Both answers count in the stats whether right or wrong, so the first value is 2.
        assertEquals(2, flow.localStore.answerStats().first)
    }

    @Test
    fun anAfterSessionExplainsOnlyOnTheResultPage() {
        val flow = start("quiz:new:judge:2:基础理论:after")
        val asked = mutableListOf(flow.current())
        flow.choose(right = true)
        // In after mode no ✓ or ✗ verdict appears between questions.
        assertFalse(flow.shown.any { it.startsWith("✓") || it.startsWith("✗") })
        asked += flow.current()
        flow.choose(right = false)
        assertTrue(flow.shown.containsAll(listOf("练习结果", "得分 1/2", "再练一次") + asked.map { it.explanation }))
        // Finishing the session removes the saved session from the store.
        assertNull(flow.localStore.quizSession())
    }

    @Test
    fun aFillAnswerIgnoresCaseAndSpacesAndAShortAnswerIsSelfMarked() {
        val fill = start("question:fill-tktk3-1")
        // " K W " is judged correct, so spaces and case are ignored when matching the fill answer.
        fill.body.viewsOf<EditText>().single().setText(" K W ")
        fill.body.click("提交")
        assertTrue(fill.shown.contains("✓ 回答正确"))

        val short = start("question:short-tkjd1-1")
        short.body.click("显示参考答案")
        assertTrue(short.shown.any { it.startsWith("参考答案：按下启动按钮") })
        // A short answer is marked by the user, and the 答错了 choice is stored as one wrong answer
        // in that question's state.
        short.body.click("答错了")
        assertTrue(short.shown.contains("✗ 回答错误，正确答案：${short.current().answer}"))
        assertEquals(1, short.localStore.questionState("short-tkjd1-1").optInt("wrong"))
    }

    @Test
    fun aSessionResumesAfterRecreationAndIsClearedAtTheEnd() {
        // The flow is rebuilt from the started screen's intent so this controller can recreate it
        // later.
        val controller = Robolectric.buildActivity(ElectricianFlowActivity::class.java, start("quiz:new:single:2:安全操作:after").intent).setup()
        val flow = controller.get()
        waitUntil { flow.shown.any { it.startsWith("第 1/2") } }
        flow.choose(right = true)
        assertTrue(flow.shown.any { it.startsWith("第 2/2") })
        val second = flow.current()
        // Recreation must land on the same second question, so the session's position is restored
        // from storage rather than from the old activity.
        val recreated = controller.recreate().get()
        waitUntil { recreated.shown.any { it.startsWith("第 2/2") } }
        assertEquals(second, recreated.current())
        recreated.choose(right = true)
        assertTrue(recreated.shown.contains("得分 2/2"))
        assertNull(recreated.localStore.quizSession())
    }

    @Test
    fun theWrongBookKeepsRetainedQuestionsUntilReleasedAndRemoves() {
        val empty = openFlow("p15-wrongbook")
        waitUntil { empty.shown.contains("错题本是空的") }
        val quiz = start("question:judge-3")
        quiz.choose(right = false)
        val book = openFlow("p15-wrongbook")
        waitUntil { book.shown.contains("热继电器可以作为电动机的短路保护。") }
        assertTrue(book.shown.contains("判断题 · 错 1 次"))
        book.body.click("保留")
        waitUntil { book.shown.contains("判断题 · 错 1 次 · 已保留") }
        // Two correct practice rounds leave the retained question in the book. The book is
        // reloaded after each return, so the wait confirms it is still listed.
        repeat(2) {
            book.body.click("练习错题（1）")
            waitUntil { book.shown.any { text -> text.startsWith("第 1/1") } }
            book.choose(right = true)
            book.body.click("查看结果")
            book.body.click("返回")
            waitUntil { book.shown.contains("热继电器可以作为电动机的短路保护。") }
        }
        // Once retention is released, the question leaves the book, so the earlier correct answers
        // count from then on.
        book.body.click("取消保留")
        waitUntil { book.shown.contains("错题本是空的") }

        start("question:judge-1").choose(right = false)
        val again = openFlow("p15-wrongbook")
        waitUntil { again.shown.contains("电阻串联时，总电阻等于各电阻之和。") }
        // 移除 removes a question that was never retained straight away.
        again.body.click("移除")
        waitUntil { again.shown.contains("错题本是空的") }
    }
}
