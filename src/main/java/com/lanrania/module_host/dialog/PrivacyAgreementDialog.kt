package com.lanrania.module_host.dialog

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.view.Gravity
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

/** Asks for consent to the privacy policy; the listener gets true for agree, false for decline. */
class PrivacyAgreementDialog(activity: Activity) : Dialog(activity) {
    private var listener: ((Boolean) -> Unit)? = null

    init {
        setCancelable(false)
        val padding = (20 * activity.resources.displayMetrics.density).toInt()
        setContentView(LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(padding, padding, padding, padding)
            addView(TextView(activity).apply {
                text = "用户协议与隐私政策"
                textSize = 18f
                setTextColor(Color.parseColor("#101828"))
                gravity = Gravity.CENTER
            })
            addView(ScrollView(activity).apply {
                addView(TextView(activity).apply {
                    text = "感谢使用电工助手。使用前请阅读并同意《用户协议》与《隐私政策》：\n" +
                        "1. 计算记录、收藏、错题和仿真作品只保存在本机；\n" +
                        "2. 选择图片或导入作品时，仅在您授权后读取所选文件；\n" +
                        "3. 您可随时在系统设置中撤回权限。\n" +
                        "同意后开始使用；不同意将退出应用。"
                    setTextColor(Color.parseColor("#344054"))
                    setPadding(0, padding / 2, 0, padding / 2)
                })
            })
            addView(LinearLayout(activity).apply {
                addView(button(activity, "不同意", false), LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
                addView(button(activity, "同意", true), LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            })
        })
    }

    private fun button(activity: Activity, label: String, agree: Boolean) = Button(activity).apply {
        text = label
        setOnClickListener {
            dismiss()
            listener?.invoke(agree)
        }
    }

    fun setListener(listener: (agree: Boolean) -> Unit): PrivacyAgreementDialog {
        this.listener = listener
        return this
    }
}
