/*
 * Builds the tab title views for a ViewPager's navigator from a list of tab items, five by
 * default. Each title inflates an icon-and-label layout and starts with the normal icon and grey
 * tint. Tapping a title jumps the pager to that page without a scroll animation. The navigator's
 * selection callbacks swap the icon, tint, text colour, weight, selected state and spoken
 * description. Partial enter and leave progress is ignored, and no indicator is drawn.
 */
package com.lanrania.module_custom.ui

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.widget.ImageView
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.lanrania.module_custom.R
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.CommonNavigatorAdapter
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerIndicator
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerTitleView
import net.lucode.hackware.magicindicator.buildins.commonnavigator.titles.CommonPagerTitleView

/**
 * Position in items is both the tab index and the pager page index, so list order decides which
 * page each tab opens.
 */
class ElectricianTabAdapter(
    private val viewPager: ViewPager,
    private val items: List<ElectricianTabItem> = defaultItems(),
) : CommonNavigatorAdapter() {
    override fun getCount(): Int = items.size

    override fun getTitleView(context: Context, index: Int): IPagerTitleView {
        // index must lie in 0 until items.size, otherwise this throws IndexOutOfBoundsException.
        val item = items[index]
        return CommonPagerTitleView(context).apply {
            setContentView(R.layout.item_electrician_main_tab)
            val icon = findViewById<ImageView>(R.id.ivTabIcon)
            val title = findViewById<TextView>(R.id.tvTabName)
            icon.setImageResource(item.normalIcon)
            icon.imageTintList = ColorStateList.valueOf(NORMAL_COLOR)
            title.text = item.title
            contentDescription = item.title
            setOnClickListener { viewPager.setCurrentItem(index, false) }
            setOnPagerTitleChangeListener(object : CommonPagerTitleView.OnPagerTitleChangeListener {
                // This index parameter shadows the outer one and goes unused; the captured item
                // supplies the icon and title.
                override fun onSelected(index: Int, totalCount: Int) {
                    icon.setImageResource(item.selectedIcon)
                    icon.imageTintList = ColorStateList.valueOf(SELECTED_COLOR)
                    title.setTextColor(SELECTED_COLOR)
                    // BOLD derives a bold face from the current family, which onDeselected later
                    // turns back to regular.
                    title.setTypeface(title.typeface, Typeface.BOLD)
                    isSelected = true
                    // The spoken description gains a suffix marking the tab as chosen;
                    // onDeselected restores the bare title.
                    contentDescription = "${item.title}，已选择"
                }

                override fun onDeselected(index: Int, totalCount: Int) {
                    icon.setImageResource(item.normalIcon)
                    icon.imageTintList = ColorStateList.valueOf(NORMAL_COLOR)
                    title.setTextColor(NORMAL_COLOR)
                    // With style NORMAL setTypeface keeps the bold face as it is, so a regular face
                    // of the same family is made instead.
                    title.typeface = Typeface.create(title.typeface, Typeface.NORMAL)
                    isSelected = false
                    contentDescription = item.title
                }

                override fun onLeave(index: Int, totalCount: Int, leavePercent: Float, leftToRight: Boolean) = Unit

                override fun onEnter(index: Int, totalCount: Int, enterPercent: Float, leftToRight: Boolean) = Unit
            })
        }
    }

    override fun getIndicator(context: Context): IPagerIndicator? = null

    companion object {
        /**
         * Both colours are parsed once in the companion and shared by every tab's listeners.
         */
        private val SELECTED_COLOR = Color.parseColor("#155EEF")
        private val NORMAL_COLOR = Color.parseColor("#667085")

        /**
         * Each entry passes the selected icon before the normal icon, matching
         * ElectricianTabItem's constructor order.
         */
        fun defaultItems(): List<ElectricianTabItem> = listOf(
            ElectricianTabItem("工具", R.mipmap.electrician_tab_tools_selected, R.mipmap.electrician_tab_tools_normal),
            ElectricianTabItem("仿真", R.mipmap.electrician_tab_sim_selected, R.mipmap.electrician_tab_sim_normal),
            ElectricianTabItem("资料", R.mipmap.electrician_tab_library_selected, R.mipmap.electrician_tab_library_normal),
            ElectricianTabItem("题库", R.mipmap.electrician_tab_quiz_selected, R.mipmap.electrician_tab_quiz_normal),
            ElectricianTabItem("我的", R.mipmap.electrician_tab_mine_selected, R.mipmap.electrician_tab_mine_normal),
        )
    }
}
