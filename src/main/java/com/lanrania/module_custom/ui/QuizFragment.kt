/*
 * Runs the quiz landing screen: it restores the saved category, question count and explanation
 * mode from shared preferences, shows them on the selector rows, and lets the user change each one
 * through a single-choice dialog that saves and redraws at once. Summary numbers and per-type
 * question counts are loaded off the main thread and refreshed both on setup and on every resume.
 * Starting a quiz first checks the selected category against the chosen mode, falls back to all
 * categories when needed, then opens the question screen with the settings packed into one item
 * id.
 */
package com.lanrania.module_custom.ui

import android.app.AlertDialog
import android.util.TypedValue
import android.view.View
import android.widget.Toast

import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope

import com.lanrania.lib_base.fragment.MVVMBaseFragment
import com.lanrania.lib_base.viewmodel.BaseViewModel
import com.lanrania.module_custom.databinding.FragmentQuizLayoutBinding
import com.lanrania.module_custom.electrician.ElectricianLocalStore
import com.lanrania.module_custom.electrician.ElectricianQuizPlanner
import com.lanrania.module_custom.electrician.ElectricianRepository
import com.lanrania.module_custom.electrician.QuestionType
import com.lanrania.module_custom.ui.activity.ElectricianFlowActivity

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class QuizFragment : MVVMBaseFragment<BaseViewModel, FragmentQuizLayoutBinding>() {
    override fun createViewModel() = ViewModelProvider(this)[BaseViewModel::class.java]
    override fun createViewBinding() = FragmentQuizLayoutBinding.inflate(layoutInflater)
    /**
     * Holds the latest stats load so that a new refresh can cancel one still running; initView and
     * onResume both call bindStats on first display.
     */
    private var statsJob: Job? = null
    /**
     * Until restorePreferences runs, these three fields hold the same defaults it falls back to;
     * each dialog handler and startQuiz change them and then save them.
     */
    private var selectedCategory = "全部分类"
    private var selectedCount = 10
    private var explanationMode = "immediate"

    override fun initView(rootView: View?) {
        ElectricianFlatUi.apply(rootView ?: binding.root)
        configureResponsiveTypography()

        binding.btnWrongBook.setOnClickListener { open("p15-wrongbook") }
        binding.btnStartQuiz.setOnClickListener { startQuiz("all") }
        binding.exerciseSafety.setOnClickListener { startQuiz("single") }
        binding.exerciseControl.setOnClickListener { startQuiz("judge") }
        binding.quizCategorySelector.setOnClickListener { chooseCategory() }
        binding.quizCountSelector.setOnClickListener { chooseCount() }
        binding.quizExplanationSelector.setOnClickListener { chooseExplanationMode() }
        // Preferences must be restored before bindPreferences, or the rows would show the field
        // defaults instead of the saved choices.
        restorePreferences()
        bindPreferences()

        bindStats()
    }

    private fun configureResponsiveTypography() {
        val configuration = resources.configuration
        // The title is shrunk to 19sp only on screens narrower than 360dp or at a font scale of
        // 1.2 or more; otherwise the layout's size stays.
        if (configuration.screenWidthDp < 360 || configuration.fontScale >= 1.2f) {
            binding.quizHeroTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 19f)
        }
    }

    override fun onResume() {
        super.onResume()
        // Refresh the local summary each time the page becomes visible.
        bindStats()
    }

    private fun bindStats() {
        statsJob?.cancel()
        val appContext = requireContext().applicationContext
        // The job is tied to the view lifecycle, so it is cancelled when the view is destroyed and
        // never writes to a stale binding.
        statsJob = viewLifecycleOwner.lifecycleScope.launch {
            val (questions, stats, wrongCount) = withContext(Dispatchers.IO) {
                val allQuestions = ElectricianRepository.questions(appContext)
                val store = ElectricianLocalStore(appContext)
                Triple(
                    allQuestions,
                    store.answerStats(),
                    store.unmasteredWrongQuestionIds().size
                )
            }
            binding.quizPracticedValue.text = stats.first.toString()
            // Integer percentage of third over second, rounded down, guarded against division by
            // zero; for example third 7 and second 9 give 700 / 9 = 77, shown as "77%".
            binding.quizAccuracyValue.text = if (stats.second == 0) "0%" else "${(stats.third * 100 / stats.second)}%"
            binding.quizWrongValue.text = wrongCount.toString()
            binding.quizSingleCaption.text = "${questions.count { it.type == QuestionType.SINGLE }} 单选 · ${questions.count { it.type == QuestionType.FILL }} 填空"
            binding.quizJudgeCaption.text = "${questions.count { it.type == QuestionType.TRUE_FALSE }} 判断 · ${questions.count { it.type == QuestionType.SHORT_ANSWER }} 问答"
        }
    }

    private fun restorePreferences() {
        val prefs = requireContext().getSharedPreferences("electrician_quiz_settings", android.content.Context.MODE_PRIVATE)
        selectedCategory = prefs.getString("category", "全部分类") ?: "全部分类"
        // Only 10, 20 or 50 are accepted; any other stored count, such as 30, falls back to 10 so
        // it always matches an option in chooseCount.
        selectedCount = prefs.getInt("count", 10).takeIf { it in setOf(10, 20, 50) } ?: 10
        explanationMode = prefs.getString("explanation", "immediate") ?: "immediate"
    }

    private fun savePreferences() {
        requireContext().getSharedPreferences("electrician_quiz_settings", android.content.Context.MODE_PRIVATE).edit()
            .putString("category", selectedCategory)
            .putInt("count", selectedCount)
            .putString("explanation", explanationMode)
            .apply()
    }

    /**
     * Sets the accessibility descriptions along with the visible values, so both must be rebuilt
     * after every change.
     */
    private fun bindPreferences() {
        val explanationText = if (explanationMode == "immediate") "立即显示解析" else "交卷后统一显示"
        binding.quizCategoryValue.text = selectedCategory
        binding.quizCountValue.text = "$selectedCount 题"
        binding.quizExplanationValue.text = explanationText
        binding.quizCategorySelector.contentDescription = "知识分类，$selectedCategory"
        binding.quizCountSelector.contentDescription = "练习数量，$selectedCount 题"
        binding.quizExplanationSelector.contentDescription = "解析方式，$explanationText"
    }

    private fun chooseCategory() {
        val categories = arrayOf("全部分类", "基础理论", "安全操作", "控制与设备")
        // A saved category that is not in this list gives indexOf of -1, which is coerced to 0 so
        // the first entry is preselected.
        val dialog = AlertDialog.Builder(requireContext())
            .setTitle("选择知识分类")
            .setSingleChoiceItems(categories, categories.indexOf(selectedCategory).coerceAtLeast(0)) { dialog, which ->
                selectedCategory = categories[which]
                savePreferences()
                bindPreferences()
                dialog.dismiss()
            }
            .create()
        ElectricianFlatUi.show(dialog)
    }

    private fun chooseCount() {
        val labels = arrayOf("10 题", "20 题", "50 题")
        val counts = intArrayOf(10, 20, 50)
        // labels and counts are parallel arrays, so the tapped index picks the count directly.
        val dialog = AlertDialog.Builder(requireContext())
            .setTitle("选择练习数量")
            .setSingleChoiceItems(labels, counts.indexOf(selectedCount).coerceAtLeast(0)) { dialog, which ->
                selectedCount = counts[which]
                savePreferences()
                bindPreferences()
                dialog.dismiss()
            }
            .create()
        ElectricianFlatUi.show(dialog)
    }

    private fun chooseExplanationMode() {
        val labels = arrayOf("立即显示解析", "交卷后统一显示解析")
        // Any stored mode other than "immediate" preselects the second option, and choosing it
        // stores "after".
        val dialog = AlertDialog.Builder(requireContext())
            .setTitle("选择解析方式")
            .setSingleChoiceItems(labels, if (explanationMode == "immediate") 0 else 1) { dialog, which ->
                explanationMode = if (which == 0) "immediate" else "after"
                savePreferences()
                bindPreferences()
                dialog.dismiss()
            }
            .create()
        ElectricianFlatUi.show(dialog)
    }

    private fun startQuiz(mode: String) {
        // The all-categories label is sent to the planner as "all", so comparing with the resolved
        // value below uses this key rather than the label.
        val requestedCategory = if (selectedCategory == "全部分类") "all" else selectedCategory
        val appContext = requireContext().applicationContext
        viewLifecycleOwner.lifecycleScope.launch {
            val category = withContext(Dispatchers.IO) {
                ElectricianQuizPlanner.resolveCategory(
                    ElectricianRepository.questions(appContext),
                    mode,
                    requestedCategory
                )
            }
            // When the planner returns a category other than the requested one, the selection is
            // reset to all categories and saved, and a toast tells the user before the quiz opens.
            if (category != requestedCategory) {
                selectedCategory = "全部分类"
                savePreferences()
                bindPreferences()
                Toast.makeText(
                    requireContext(),
                    "该分类暂无对应题型，已切换为全部分类",
                    Toast.LENGTH_SHORT
                ).show()
            }
            // Settings are joined with colons, for example "quiz:new:single:20:all:after" for
            // single-choice mode, 20 questions, all categories and explanations after submission.
            open("p13-question", "quiz:new:$mode:$selectedCount:$category:$explanationMode")
        }
    }

    /**
     * Every navigation from this screen goes through the flow activity, with an optional item id.
     */
    private fun open(screen: String, itemId: String? = null) = ElectricianFlowActivity.start(requireActivity(), screen, itemId)
    override fun initData() {}
}
