/*
 * Builds the evaluations screen in code, with no layout XML. A padded vertical column holds a bold
 * heading and then one row for each entry of UserEvaluationEntity.list. The column sits inside a
 * ScrollView, so a long list scrolls. Each row places the entry's avatar beside a stack of name,
 * market and evaluation text.
 */
package com.rz.lib_user.ui

import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.rz.lib_user.entity.UserEvaluationEntity

/** The 我的 tab: the users' evaluations, each with avatar, name, market and text. */
class MineFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = requireContext()
        // Every size below is dp times this density, truncated by toInt(). For example, 16 dp on a
        // 2.0-density screen becomes 32 px.
        val dp = resources.displayMetrics.density
        val list = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding((16 * dp).toInt(), (16 * dp).toInt(), (16 * dp).toInt(), (16 * dp).toInt())
            addView(TextView(context).apply {
                text = "用户评价"
                textSize = 22f
                setTypeface(typeface, Typeface.BOLD)
                setTextColor(Color.parseColor("#101828"))
            })
        }
        UserEvaluationEntity.list.forEach { entity ->
            list.addView(LinearLayout(context).apply {
                // A LinearLayout is horizontal by default, so the avatar and the text column sit
                // side by side in this row.
                setPadding(0, (12 * dp).toInt(), 0, (12 * dp).toInt())
                addView(ImageView(context).apply { setImageResource(entity.avatar) }, LinearLayout.LayoutParams((44 * dp).toInt(), (44 * dp).toInt()))
                // The layout params given below (width 0, weight 1) let this column take the width
                // left after the 44 dp avatar, so long text wraps instead of widening the row.
                addView(LinearLayout(context).apply {
                    orientation = LinearLayout.VERTICAL
                    setPadding((12 * dp).toInt(), 0, 0, 0)
                    addView(TextView(context).apply {
                        text = entity.userName
                        setTypeface(typeface, Typeface.BOLD)
                        setTextColor(Color.parseColor("#101828"))
                    })
                    addView(TextView(context).apply {
                        text = entity.market
                        textSize = 12f
                        setTextColor(Color.parseColor("#667085"))
                    })
                    addView(TextView(context).apply {
                        text = entity.evaluation
                        setTextColor(Color.parseColor("#344054"))
                    })
                }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            })
        }
        // A ScrollView holds a single child, so the whole column goes in as one view.
        return ScrollView(context).apply { addView(list) }
    }
}
