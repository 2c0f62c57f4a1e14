// Stand-in for MagicIndicator's view: holds the navigator and passes page changes to it.
package net.lucode.hackware.magicindicator

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import net.lucode.hackware.magicindicator.buildins.commonnavigator.CommonNavigator

class MagicIndicator(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    var navigator: CommonNavigator? = null
        set(value) {
            field = value
            removeAllViews()
            value?.let { addView(it, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)) }
        }

    /**
     * Only selection reaches the navigator here; the library also forwards scroll offsets and
     * scroll state.
     */
    fun onPageSelected(position: Int) {
        navigator?.onPageSelected(position)
    }
}
