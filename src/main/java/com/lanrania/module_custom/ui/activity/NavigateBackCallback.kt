package com.lanrania.module_custom.ui.activity

/**
 * Function object that forwards to the activity's back navigation.
 */
private class NavigateBackCallback(
    private val activity: ElectricianFlowActivity
) : () -> Unit {
    override fun invoke() {
        activity.navigateBack()
    }
}
