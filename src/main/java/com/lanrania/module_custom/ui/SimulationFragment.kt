/*
 * Builds the simulation entry screen: it applies flat styling to the root, reflows the quick cards
 * on cramped configurations, shows a resource summary drawn from the component catalog, and wires
 * each card or button to open the flow activity with a screen key and an optional template id. It
 * also starts asset installation on the IO dispatcher, tied to the view lifecycle. initView relies
 * on the binding already being inflated by the base class.
 */
package com.lanrania.module_custom.ui

import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.lanrania.lib_base.fragment.MVVMBaseFragment
import com.lanrania.lib_base.viewmodel.BaseViewModel
import com.lanrania.module_custom.databinding.FragmentSimulationLayoutBinding
import com.lanrania.module_custom.electrician.ElectricianComponentCatalog
import com.lanrania.module_custom.electrician.ElectricianSimulationAssets
import com.lanrania.module_custom.ui.activity.ElectricianFlowActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class SimulationFragment : MVVMBaseFragment<BaseViewModel, FragmentSimulationLayoutBinding>(){
    /**
     * ViewModelProvider(this) scopes the model to this fragment, not to the hosting activity.
     */
    override fun createViewModel(): BaseViewModel = ViewModelProvider(this)[BaseViewModel::class.java]

    override fun createViewBinding(): FragmentSimulationLayoutBinding {
        return FragmentSimulationLayoutBinding.inflate(layoutInflater)
    }

    override fun initView(rootView: View?) {
        // Falls back to binding.root when the base class passes a null root view.
        ElectricianFlatUi.apply(rootView ?: binding.root)
        configureResponsiveQuickCards()
        // The item count and mapped image count are read from the catalog each time the view is
        // set up, while the sound total is fixed in the text.
        binding.simulationResourceCount.text = "${ElectricianComponentCatalog.items.size} 类可操作元件 · ${ElectricianComponentCatalog.mappedStateImageCount} 张已接入状态图 · 14 份音效"
        binding.btnWorks.setOnClickListener { open("p19-works") }
        binding.quick220.setOnClickListener { open("p18-sim-editor", "template:single") }
        binding.quick380.setOnClickListener { open("p18-sim-editor", "template:motor") }
        // quickControl and templateContactor pass the same template id, so both open the same
        // editor template.
        binding.quickControl.setOnClickListener { open("p18-sim-editor", "template:contactor") }
        binding.templateLighting.setOnClickListener { open("p18-sim-editor", "template:double") }
        binding.templateContactor.setOnClickListener { open("p18-sim-editor", "template:contactor") }
        // The application context is captured on the main thread before launching, so the IO block
        // never calls requireContext, which throws once the fragment is detached.
        val appContext = requireContext().applicationContext
        // The job is cancelled when the view is destroyed; runCatching catches any exception from
        // the install so it cannot crash the screen.
        viewLifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
            runCatching { ElectricianSimulationAssets.ensureInstalled(appContext) }
        }
    }

    override fun initData() {
    }

    // Stacks the quick cards vertically on narrow screens or with large font scaling.
    private fun configureResponsiveQuickCards() {
        val config = resources.configuration
        // At a fontScale of 1.15 the XML row stays as is, while 1.20 or above switches to
        // stacking.
        val largeFont = config.fontScale >= 1.20f
        val compactScreen = config.screenWidthDp < 360
        // Only when neither condition holds is the layout from XML kept untouched.
        if (!largeFont && !compactScreen) return
        binding.quickRow.orientation = LinearLayout.VERTICAL
        // A weightSum of 0 makes the row sum its children's weights instead of keeping a fixed
        // total set for the side-by-side layout.
        binding.quickRow.weightSum = 0f
        listOf(binding.quick220, binding.quick380, binding.quickControl).forEach { card ->
            card.layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                topMargin = dp(4)
                bottomMargin = dp(4)
            }
            card.orientation = LinearLayout.HORIZONTAL
            card.gravity = Gravity.CENTER_VERTICAL
            card.minimumHeight = dp(76)
            card.setPadding(dp(12), dp(10), dp(12), dp(10))
            // Each card must have a first child; it becomes a 48dp square.
            card.getChildAt(0).layoutParams = LinearLayout.LayoutParams(dp(48), dp(48))
            (card.getChildAt(1) as? LinearLayout)?.apply {
                gravity = Gravity.START
                // Zero width with weight 1 lets this child take whatever width remains after the
                // 48dp child and its 12dp start margin.
                layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply {
                    marginStart = dp(12)
                }
            }
        }
    }

    private fun dp(value: Int): Int {
        // Truncates instead of rounding: at density 2.625, dp(4) is 10.5, which becomes 10.
        return (value * resources.displayMetrics.density).toInt()
    }

    private fun open(screen: String, itemId: String? = null) {
        // itemId stays null for the works screen, which needs no template.
        ElectricianFlowActivity.start(requireActivity(), screen, itemId)
    }
}
