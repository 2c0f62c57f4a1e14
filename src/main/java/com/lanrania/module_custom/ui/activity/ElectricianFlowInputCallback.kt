/*
 * A function object that forwards each string it receives to the activity's applyInputText. It
 * passes the status label, the history and results layouts and the input field captured at
 * construction along with the string.
 */
package com.lanrania.module_custom.ui.activity

import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

internal class ElectricianFlowInputCallback(
    private val activity: ElectricianFlowActivity,
    private val status: TextView,
    private val history: LinearLayout,
    private val results: LinearLayout,
    private val input: EditText
) : (String) -> Unit {
    override fun invoke(text: String) {
        activity.applyInputText(
            status,
            history,
            results,
            input,
            text
        )
    }
}
