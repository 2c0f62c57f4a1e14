/*
 * Builds the electrician home tab: a card for the latest history entry and a grid of every tool
 * grouped by category, with each tap routed to ElectricianFlowActivity by a screen key and an
 * optional item id. initView wires the fixed buttons, builds the tool sections once and binds the
 * recent card. onResume binds that card again, so it picks up history recorded while other screens
 * were open. For diagram entries, the card's title is refined by a coroutine tied to the view
 * lifecycle that searches the diagram list off the main thread.
 */
package com.lanrania.module_custom.ui

import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.widget.GridLayout
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.lanrania.lib_base.fragment.MVVMBaseFragment
import com.lanrania.lib_base.viewmodel.BaseViewModel
import com.lanrania.module_custom.R
import com.lanrania.module_custom.databinding.FragmentHomeLayoutBinding
import com.lanrania.module_custom.electrician.ElectricianLocalStore
import com.lanrania.module_custom.electrician.ElectricianRepository
import com.lanrania.module_custom.ui.activity.ElectricianFlowActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class HomeFragment : MVVMBaseFragment<BaseViewModel, FragmentHomeLayoutBinding>() {

    override fun createViewModel(): BaseViewModel = ViewModelProvider(this)[BaseViewModel::class.java]

    override fun createViewBinding(): FragmentHomeLayoutBinding {
        return FragmentHomeLayoutBinding.inflate(layoutInflater)
    }

    override fun initData() {
    }

    override fun initView(rootView: View?) {
        ElectricianFlatUi.apply(rootView ?: binding.root)
        // The tab switch happens only when the host activity implements MainTabHost; otherwise the
        // tap does nothing.
        binding.btnSettings.setOnClickListener { (activity as? MainTabHost)?.selectMainTab(4) }
        binding.searchCard.setOnClickListener { open("p06-search") }
        binding.btnAllHistory.setOnClickListener { open("p16-favorites") }
        bindAllTools()
        bindRecent()
    }

    override fun onResume() {
        super.onResume()
        bindRecent()
    }

    private fun bindRecent() {
        // Only the first history entry is shown; an empty history gives null and takes the
        // placeholder branch.
        val recent = ElectricianLocalStore(requireContext()).history().firstOrNull()
        if (recent == null) {
            binding.recentIcon.setImageResource(R.mipmap.electrician_ic_clock)
            binding.recentTitle.text = "暂无使用记录"
            binding.recentCaption.text = "打开工具、资料或图册后，可在这里快速找到"
            binding.recentTail.text = "查看工具  ›"
            binding.recentCurrent.contentDescription = "暂无使用记录，查看上方全部工具"
            // With no history, the card moves focus to the tool sections and scrolls to their top
            // offset.
            binding.recentCurrent.setOnClickListener {
                binding.toolSections.requestFocus()
                binding.homeScroll.smoothScrollTo(0, binding.toolSections.top)
            }
            return
        }
        val type = recent.optString("type")
        val itemId = recent.optString("id")
        binding.recentIcon.setImageResource(
            when (type) {
                "资料" -> R.mipmap.electrician_ic_book
                "图册" -> R.mipmap.electrician_ic_image
                "工具" -> R.mipmap.electrician_ic_zap
                else -> R.mipmap.electrician_ic_clock
            },
        )
        binding.recentTitle.text = recent.optString("title").ifBlank { "最近使用" }
        binding.recentCaption.text = "$type · 使用记录"
        binding.recentTail.text = "打开  ›"
        binding.recentCurrent.contentDescription = "最近使用，${binding.recentTitle.text}，点击打开"
        binding.recentCurrent.setOnClickListener {
            // Articles and diagrams get a prefixed id ("article:" or "diagram:"), tools pass their
            // raw id to the calculator screen, and any other type falls back to the favorites
            // list.
            when (type) {
                "资料" -> open("p09-article", "article:$itemId")
                "工具" -> open("p04-calculator", itemId)
                "图册" -> open("p11-diagram-detail", "diagram:$itemId")
                else -> open("p16-favorites")
            }
        }
        // The stored title is kept unless the repository has a non-blank title for the same
        // diagram id; the lookup runs on IO and the result is set back on the main thread. The
        // application context is captured so the IO block does not use the fragment.
        if (type == "图册") {
            val context = requireContext().applicationContext
            viewLifecycleOwner.lifecycleScope.launch {
                val title = withContext(Dispatchers.IO) {
                    ElectricianRepository.diagrams(context).firstOrNull { diagram ->
                        diagram.id == itemId
                    }?.title
                }
                if (!title.isNullOrBlank()) binding.recentTitle.text = title
            }
        }
    }

    private fun bindAllTools() {
        val widthDp = resources.configuration.screenWidthDp
        // Example: a 360dp width at font scale 1.0 gives 3 columns, while a 411dp width at font
        // scale 1.3 gives 2.
        val columns = if (widthDp >= 360 && resources.configuration.fontScale < 1.2f) 3 else 2
        // groupBy keeps categories in the order they first appear and keeps each category's tools
        // in list order.
        val grouped = ElectricianRepository.tools
            .groupBy { it.category }
        val inflater = LayoutInflater.from(requireContext())
        // Clearing first means a rebuild does not duplicate the sections.
        binding.toolSections.removeAllViews()
        grouped.forEach { (category, group) ->
            binding.toolSections.addView(TextView(requireContext()).apply {
                text = "$category · ${group.size} 个"
                setTextColor(resources.getColor(R.color.electrician_muted, null))
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
                setTypeface(typeface, android.graphics.Typeface.BOLD)
                setPadding(dp(4), dp(10), 0, dp(4))
                importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
                // The focusable header lets accessibility navigation stop at each category.
                isFocusable = true
            })
            val grid = GridLayout(requireContext()).apply {
                columnCount = columns
                // This is ceiling division: 7 tools in 3 columns gives (7 + 2) / 3 = 3 rows.
                rowCount = (group.size + columns - 1) / columns
                // Only the grid container is hidden from accessibility; each item still announces
                // its own description.
                importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
            }
            group.forEach { tool ->
                val item = inflater.inflate(R.layout.item_electrician_home_tool, grid, false)
                // Two-column items are taller, presumably because narrower cells wrap more text.
                item.minimumHeight = dp(if (columns == 2) 116 else 108)
                item.findViewById<TextView>(R.id.toolSymbol).text = tool.symbol
                item.findViewById<TextView>(R.id.toolTitle).text = tool.title
                item.findViewById<TextView>(R.id.toolCaption).text = tool.description
                item.contentDescription = "${tool.title}，${tool.description}，$category"
                item.setOnClickListener { open("p04-calculator", tool.id) }
                grid.addView(item)
            }
            binding.toolSections.addView(grid)
        }
    }

    /**
     * Adding 0.5 rounds to the nearest pixel: 10dp at density 2.75 gives 27.5 + 0.5 = 28 px.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density + 0.5f).toInt()

    /**
     * All navigation goes through this helper; a null itemId opens the screen without any item.
     */
    private fun open(screen: String, itemId: String? = null) {
        ElectricianFlowActivity.start(requireActivity(), screen, itemId)
    }
}
