package com.lanrania.module_custom.ui.activity

/**
 * A function object that asks the activity to navigate back whenever it is invoked.
 */
internal class NavigateBackCallback(
    private val activity: ElectricianFlowActivity
) : () -> Unit {
    override fun invoke() {
        activity.navigateBack()
    }
}
