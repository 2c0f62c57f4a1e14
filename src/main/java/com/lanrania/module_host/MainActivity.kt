package com.lanrania.module_host

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import com.lanrania.module_ad_switch_manager.control.AdControlManager
import com.lanrania.module_custom.ui.ElectricianTabAdapter
import com.lanrania.module_custom.ui.HomeFragment
import com.lanrania.module_custom.ui.LibraryFragment
import com.lanrania.module_custom.ui.MainTabHost
import com.lanrania.module_custom.ui.QuizFragment
import com.lanrania.module_custom.ui.SimulationFragment
import com.rz.lib_user.ui.MineFragment
import net.lucode.hackware.magicindicator.MagicIndicator
import net.lucode.hackware.magicindicator.ViewPagerHelper
import net.lucode.hackware.magicindicator.buildins.commonnavigator.CommonNavigator

/** Hosts the five tabs in ElectricianTabAdapter.defaultItems() order. */
class MainActivity : AppCompatActivity(), MainTabHost {
    companion object {
        /** Brings an existing main page forward instead of stacking a second one. */
        fun start(context: Context) {
            val intent = Intent(context, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }
    }

    private lateinit var pager: ViewPager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AdControlManager.isMainActivityExist = true
        setContentView(R.layout.activity_main_layout)
        pager = findViewById(R.id.mainPager)
        pager.adapter = object : FragmentPagerAdapter(supportFragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            override fun getCount(): Int = ElectricianTabAdapter.defaultItems().size

            override fun getItem(position: Int): Fragment = when (position) {
                0 -> HomeFragment()
                1 -> SimulationFragment()
                2 -> LibraryFragment()
                3 -> QuizFragment()
                else -> MineFragment()
            }
        }
        val indicator = findViewById<MagicIndicator>(R.id.mainIndicator)
        indicator.navigator = CommonNavigator(this).apply { adapter = ElectricianTabAdapter(pager) }
        ViewPagerHelper.bind(indicator, pager)
    }

    override fun selectMainTab(index: Int) {
        pager.setCurrentItem(index, false)
    }

    override fun onDestroy() {
        AdControlManager.isMainActivityExist = false
        super.onDestroy()
    }
}
