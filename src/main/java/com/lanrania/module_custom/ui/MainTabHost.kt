/*
 * Lets a child screen ask its host to switch main tabs by index.
 */
package com.lanrania.module_custom.ui

interface MainTabHost { fun selectMainTab(index: Int) }
