// Stand-in for MagicIndicator's CommonNavigator: lays the adapter's titles out in one row of equal
// width and marks the title of the selected page.
package net.lucode.hackware.magicindicator.buildins.commonnavigator

import android.content.Context
import android.view.View
import android.widget.LinearLayout
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.CommonNavigatorAdapter
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerTitleView

class CommonNavigator(context: Context) : LinearLayout(context) {
    private val titles = mutableListOf<IPagerTitleView>()

    var adapter: CommonNavigatorAdapter? = null
        set(value) {
            field = value
            removeAllViews()
            titles.clear()
            value ?: return
            for (index in 0 until value.getCount()) {
                val title = value.getTitleView(context, index)
                titles += title
                // Titles always share the width equally here, and getIndicator is never called;
                // the library needs adjust mode for equal widths and draws the adapter's
                // indicator.
                addView(title as View, LayoutParams(0, LayoutParams.MATCH_PARENT, 1f))
            }
            onPageSelected(0)
        }

    fun onPageSelected(position: Int) {
        titles.forEachIndexed { index, title ->
            if (index == position) title.onSelected(index, titles.size) else title.onDeselected(index, titles.size)
        }
    }
}
