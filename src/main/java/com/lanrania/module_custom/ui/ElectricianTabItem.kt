/*
 * Pairs a tab title with its selected and normal icon resources.
 */
package com.lanrania.module_custom.ui

data class ElectricianTabItem(
    val title: String,
    val selectedIcon: Int,
    val normalIcon: Int,
)
