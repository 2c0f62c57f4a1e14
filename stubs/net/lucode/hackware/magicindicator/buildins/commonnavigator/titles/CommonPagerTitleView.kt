// Stand-in for MagicIndicator's CommonPagerTitleView: a title built from a layout that forwards
// selection changes to its listener.
package net.lucode.hackware.magicindicator.buildins.commonnavigator.titles

import android.content.Context
import android.view.LayoutInflater
import android.widget.FrameLayout
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerTitleView

class CommonPagerTitleView(context: Context) : FrameLayout(context), IPagerTitleView {
    interface OnPagerTitleChangeListener {
        fun onSelected(index: Int, totalCount: Int)
        fun onDeselected(index: Int, totalCount: Int)
        /**
         * Nothing here calls onLeave or onEnter, since only selection is forwarded; the library
         * calls them while the pager scrolls between pages.
         */
        fun onLeave(index: Int, totalCount: Int, leavePercent: Float, leftToRight: Boolean)
        fun onEnter(index: Int, totalCount: Int, enterPercent: Float, leftToRight: Boolean)
    }

    private var listener: OnPagerTitleChangeListener? = null

    fun setContentView(layoutId: Int) {
        removeAllViews()
        LayoutInflater.from(context).inflate(layoutId, this, true)
    }

    fun setOnPagerTitleChangeListener(listener: OnPagerTitleChangeListener) {
        this.listener = listener
    }

    override fun onSelected(index: Int, totalCount: Int) {
        listener?.onSelected(index, totalCount)
    }

    override fun onDeselected(index: Int, totalCount: Int) {
        listener?.onDeselected(index, totalCount)
    }
}
