/*
 * Shows a library hub whose tiles each open ElectricianFlowActivity with a screen key and an
 * optional item id. A status card reports how many articles, diagrams and tools
 * ElectricianRepository holds. initView wires the clicks and then calls loadLibraryStatus, which
 * resets the card to a loading state and counts on the IO dispatcher. It then shows either a
 * summary or an error; on error the card becomes a retry button that runs the whole sequence
 * again.
 */
package com.lanrania.module_custom.ui

import android.view.View
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.lanrania.lib_base.fragment.MVVMBaseFragment
import com.lanrania.lib_base.viewmodel.BaseViewModel
import com.lanrania.module_custom.R
import com.lanrania.module_custom.databinding.FragmentLibraryLayoutBinding
import com.lanrania.module_custom.electrician.ElectricianRepository
import com.lanrania.module_custom.ui.activity.ElectricianFlowActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.Locale

class LibraryFragment : MVVMBaseFragment<BaseViewModel, FragmentLibraryLayoutBinding>() {
    override fun createViewModel(): BaseViewModel {
        return ViewModelProvider(this).get(BaseViewModel::class.java)
    }

    override fun createViewBinding(): FragmentLibraryLayoutBinding {
        return FragmentLibraryLayoutBinding.inflate(layoutInflater)
    }

    override fun initView(rootView: View?) {
        // Falls back to binding.root when no root view is passed in.
        ElectricianFlatUi.apply(rootView ?: binding.root)
        binding.btnLibraryFavorites.setOnClickListener { open("p16-favorites") }
        binding.librarySearch.setOnClickListener { open("p06-search") }
        binding.categoryFormula.setOnClickListener { open("p05-formula-index") }
        // Several tiles share one screen key and differ only by a prefixed item id; tiles without
        // an id open that screen unfiltered.
        binding.categoryBasics.setOnClickListener { open("p08-library-list", "category:电学基础") }
        binding.categoryComponents.setOnClickListener { open("p08-library-list", "category:元器件") }
        binding.categoryParameters.setOnClickListener { open("p08-library-list", "category:常用参数") }
        binding.categoryCurrent.setOnClickListener { open("p08-library-list", "category:载流量表") }
        binding.categorySymbols.setOnClickListener { open("p10-diagrams", "diagram-category:电路符号") }
        binding.categoryDiagrams.setOnClickListener { open("p10-diagrams") }
        binding.categoryPins.setOnClickListener { open("p10-diagrams", "diagram-category:接口与引脚") }
        loadLibraryStatus()
    }

    /**
     * binding is the receiver, so the view fields below are read straight off it.
     */
    private fun loadLibraryStatus(): Unit = binding.run {
        libraryStatusCard.apply {
            // Clearing the click state matters on retries: a card left clickable after an earlier
            // failure could otherwise start another load while this one runs.
            isClickable = false
            isFocusable = false
            setOnClickListener(null)
            contentDescription = "正在加载内容"
        }
        libraryStatusTitle.text = "正在加载内容"
        libraryContentCount.text = "正在校验资料与图册资源…"
        libraryStatusBadge.apply {
            text = "加载中"
            setTextColor(resources.getColor(R.color.electrician_muted, null))
            setBackgroundResource(R.drawable.electrician_bg_surface_14)
        }
        // Taken here so the background block holds the application context rather than the
        // fragment.
        val appContext = requireContext().applicationContext
        // Scoped to the view lifecycle, so the coroutine is cancelled when the view is destroyed
        // and does not write into a dead binding.
        viewLifecycleOwner.lifecycleScope.launch {
            // Counts are read off the main thread; failures are reported on the status card
            val result = withContext(Dispatchers.IO) {
                // Any exception from the three reads becomes a failed Result instead of escaping
                // the coroutine.
                runCatching {
                    Triple(
                        ElectricianRepository.articles(appContext).size,
                        ElectricianRepository.diagrams(appContext).size,
                        ElectricianRepository.tools.size
                    )
                }
            }
            result.onSuccess { (articleCount, diagramCount, formulaCount) ->
                libraryStatusTitle.text = "内容概览"
                // Article and diagram counts get locale grouping (1234 shows as 1,234 in an
                // English locale); the tool count is printed as is.
                libraryContentCount.text = "资料 ${articleCount.format()} 篇 · 图册 ${diagramCount.format()} 张 · 公式 $formulaCount 项"
                libraryStatusBadge.apply {
                    text = "已就绪"
                    setTextColor(resources.getColor(R.color.electrician_green, null))
                    setBackgroundResource(R.drawable.electrician_bg_success_14)
                }
                libraryStatusCard.contentDescription = "内容概览，${libraryContentCount.text}"
            }.onFailure { error ->
                libraryStatusTitle.text = "内容加载失败"
                // An exception with a null message falls back to fixed text.
                libraryContentCount.text = "${error.message ?: "资源读取异常"}，点击重试"
                libraryStatusBadge.apply {
                    text = "重试"
                    setTextColor(resources.getColor(R.color.electrician_red, null))
                    setBackgroundResource(R.drawable.electrician_bg_safety_14)
                }
                libraryStatusCard.apply {
                    isClickable = true
                    isFocusable = true
                    contentDescription = "内容加载失败，点击重试"
                    setOnClickListener { loadLibraryStatus() }
                }
            }
        }
    }

    /**
     * %,d inserts the default locale's grouping separator.
     */
    private fun Int.format(): String = String.format(Locale.getDefault(), "%,d", this)
    /**
     * itemId defaults to null for screens that need no selection.
     */
    private fun open(screen: String, itemId: String? = null) { ElectricianFlowActivity.start(requireActivity(), screen, itemId) }
    override fun initData() {}
}
