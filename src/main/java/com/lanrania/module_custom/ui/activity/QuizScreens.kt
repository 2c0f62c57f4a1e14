package com.lanrania.module_custom.ui.activity

import android.widget.EditText
import android.widget.LinearLayout
import com.lanrania.module_custom.electrician.ElectricianRepository
import com.lanrania.module_custom.electrician.QuestionContent
import com.lanrania.module_custom.electrician.QuestionType
import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale

/**
 * p13: a practice session. The key is `quiz:new:<mode>:<count>:<category>:<explanation>`,
 * `quiz:wrong` (the wrong book) or `question:<id>`. A saved session with the same key is resumed.
 */
internal fun ElectricianFlowActivity.showQuestion(key: String) {
    setScreenTitle("练习")
    val column = scrollColumn()
    background({ runCatching { ElectricianRepository.questions(this) } }) { loaded ->
        val byId = loaded.getOrElse { return@background column.addView(text("加载失败：${it.message ?: "资源读取异常"}", 15f, RED)) }
            .associateBy { it.id }
        val session = localStore.quizSession()?.takeIf { it.optString("key") == key } ?: newQuizSession(key, byId)
            ?: return@background column.addView(text("该模式和分类下暂无题目", 15f, MUTED))
        showQuizStep(column, session, byId)
    }
}

private fun ElectricianFlowActivity.newQuizSession(key: String, byId: Map<String, QuestionContent>): JSONObject? {
    val parts = key.split(':')
    val (ids, explanation) = when {
        key.startsWith("quiz:new:") && parts.size >= 6 -> {
            val (mode, count, category) = Triple(parts[2], parts[3].toIntOrNull() ?: 10, parts[4])
            byId.values.filter { question ->
                val fitsMode = when (mode) {
                    "single" -> question.type == QuestionType.SINGLE || question.type == QuestionType.FILL
                    "judge" -> question.type == QuestionType.TRUE_FALSE || question.type == QuestionType.SHORT_ANSWER
                    else -> true
                }
                fitsMode && (category == "all" || question.category == category)
            }.shuffled().take(count).map { it.id } to parts[5]
        }
        key == "quiz:wrong" -> localStore.unmasteredWrongQuestionIds().filter { it in byId } to "immediate"
        else -> listOfNotNull(key.removePrefix("question:").takeIf { it in byId }) to "immediate"
    }
    if (ids.isEmpty()) return null
    return JSONObject().put("key", key).put("ids", JSONArray(ids)).put("position", 0)
        .put("explanation", explanation).put("answers", JSONObject())
}

private fun ElectricianFlowActivity.showQuizStep(column: LinearLayout, session: JSONObject, byId: Map<String, QuestionContent>) {
    column.removeAllViews()
    val ids = session.getJSONArray("ids").let { array -> (0 until array.length()).map(array::getString) }
    val position = session.optInt("position")
    val answers = session.getJSONObject("answers")
    if (position >= ids.size) return showQuizResult(column, session, ids.mapNotNull(byId::get), answers)
    val question = byId.getValue(ids[position])
    column.addView(text("第 ${position + 1}/${ids.size} 题 · ${ElectricianRepository.questionTypeLabel(question.type)} · ${question.category}", 13f, MUTED))
    column.addView(text(question.text, 18f, TEXT, bold = true).apply { setPadding(0, dp(8), 0, dp(8)) })
    answers.optJSONObject(question.id)?.let { answered ->
        // Immediate explanation: the answered question shows its verdict until "next" is tapped.
        showVerdict(column, question, answered)
        column.addView(button(if (position + 1 == ids.size) "查看结果" else "下一题") {
            localStore.saveQuizSession(session.put("position", position + 1))
            showQuizStep(column, session, byId)
        })
        return
    }
    fun answer(given: String, correct: Boolean) {
        localStore.recordAnswer(question.id, correct)
        answers.put(question.id, JSONObject().put("given", given).put("correct", correct))
        if (session.optString("explanation") != "immediate") session.put("position", position + 1)
        localStore.saveQuizSession(session)
        showQuizStep(column, session, byId)
    }
    when (question.type) {
        QuestionType.SINGLE, QuestionType.TRUE_FALSE -> question.options.forEachIndexed { index, option ->
            val letter = ('A' + index).toString()
            column.addView(card("$letter. $option") { answer(letter, letter == question.answer) })
        }
        QuestionType.FILL -> {
            val input = EditText(this).apply { hint = "填写答案" }
            column.addView(input)
            column.addView(button("提交") { answer(input.text.toString(), input.text.toString().fillForm() == question.answer.fillForm()) })
        }
        QuestionType.SHORT_ANSWER -> column.addView(button("显示参考答案") { shown ->
            column.removeView(shown)
            column.addView(text("参考答案：${question.answer}", 15f))
            column.addView(row().apply {
                addView(button("答对了") { answer("答对了", true) })
                addView(button("答错了") { answer("答错了", false) })
            })
        })
    }
}

/** Fill answers compare without surrounding or inner spaces and without case. */
private fun String.fillForm(): String = replace(Regex("\\s"), "").lowercase(Locale.ROOT)

private fun QuestionContent.display(given: String): String = when (type) {
    QuestionType.SINGLE, QuestionType.TRUE_FALSE -> given.firstOrNull()?.let { options.getOrNull(it - 'A') }?.let { "$given. $it" } ?: given
    else -> given
}

private fun ElectricianFlowActivity.showVerdict(column: LinearLayout, question: QuestionContent, answered: JSONObject) {
    val correct = answered.optBoolean("correct")
    column.addView(text(if (correct) "✓ 回答正确" else "✗ 回答错误，正确答案：${question.display(question.answer)}", 15f, if (correct) GREEN else RED, bold = true))
    column.addView(text(question.explanation, 14f, MUTED).apply { setPadding(0, dp(4), 0, dp(8)) })
}

private fun ElectricianFlowActivity.showQuizResult(column: LinearLayout, session: JSONObject, questions: List<QuestionContent>, answers: JSONObject) {
    localStore.clearQuizSession()
    setScreenTitle("练习结果")
    val score = questions.count { answers.optJSONObject(it.id)?.optBoolean("correct") == true }
    column.addView(text("得分 $score/${questions.size}", 22f, PRIMARY, bold = true))
    questions.forEachIndexed { index, question ->
        val answered = answers.optJSONObject(question.id) ?: JSONObject()
        column.addView(text("${index + 1}. ${question.text}", 15f, TEXT, bold = true).apply { setPadding(0, dp(12), 0, 0) })
        column.addView(text("你的答案：${question.display(answered.optString("given"))}", 14f, if (answered.optBoolean("correct")) GREEN else RED))
        showVerdict(column, question, answered)
    }
    column.addView(row().apply {
        addView(button("再练一次") { render("p13-question", false, session.optString("key")) })
        addView(button("返回") { navigateBack() })
    })
}

/** p15: the unmastered wrong questions, each retainable and removable, and a practice of them all. */
internal fun ElectricianFlowActivity.showWrongBook() {
    setScreenTitle("错题本")
    val column = scrollColumn()
    background({ runCatching { ElectricianRepository.questions(this) } }) { loaded ->
        val byId = loaded.getOrElse { return@background column.addView(text("加载失败：${it.message ?: "资源读取异常"}", 15f, RED)) }
            .associateBy { it.id }
        val wrong = localStore.unmasteredWrongQuestionIds().mapNotNull(byId::get)
        if (wrong.isEmpty()) return@background column.addView(text("错题本是空的", 15f, MUTED))
        column.addView(button("练习错题（${wrong.size}）") { open("p13-question", "quiz:wrong") })
        wrong.forEach { question ->
            val state = localStore.questionState(question.id)
            val retained = state.optBoolean("manualRetain")
            column.addView(card(question.text, "${ElectricianRepository.questionTypeLabel(question.type)} · 错 ${state.optInt("wrong")} 次${if (retained) " · 已保留" else ""}"))
            column.addView(row().apply {
                addView(button(if (retained) "取消保留" else "保留") {
                    localStore.setQuestionRetained(question.id, !retained)
                    render("p15-wrongbook", false)
                })
                addView(button("移除") {
                    localStore.removeWrongQuestion(question.id)
                    render("p15-wrongbook", false)
                })
            })
        }
    }
}
