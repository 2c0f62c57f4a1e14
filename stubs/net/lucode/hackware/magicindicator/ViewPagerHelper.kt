// Stand-in for MagicIndicator's ViewPagerHelper: makes the indicator follow the ViewPager.
package net.lucode.hackware.magicindicator

import androidx.viewpager.widget.ViewPager

object ViewPagerHelper {
    fun bind(indicator: MagicIndicator, viewPager: ViewPager) {
        viewPager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                indicator.onPageSelected(position)
            }
        })
        // Syncs the current page at once, which the library's bind does not do.
        indicator.onPageSelected(viewPager.currentItem)
    }
}
