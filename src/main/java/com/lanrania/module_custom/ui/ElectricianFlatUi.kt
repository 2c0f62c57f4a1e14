/*
 * Removes elevation, shadow and press-state animation from a view and, recursively, from every
 * descendant. It also shows an AlertDialog and flattens its decor view both straight after show
 * and from the show listener.
 */
package com.lanrania.module_custom.ui

import android.app.AlertDialog
import android.graphics.Color
import android.os.Build
import android.view.View
import android.view.ViewGroup

object ElectricianFlatUi {
    fun apply(view: View?) {
        if (view == null) return
        view.elevation = 0f
        view.translationZ = 0f
        view.stateListAnimator = null
        // Shadow colour setters exist only from API 28, so older devices keep just the zeroed
        // elevation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            view.outlineAmbientShadowColor = Color.TRANSPARENT
            view.outlineSpotShadowColor = Color.TRANSPARENT
        }
        if (view is ViewGroup) {
            for (index in 0 until view.childCount) {
                apply(view.getChildAt(index))
            }
        }
    }

    fun show(dialog: AlertDialog): AlertDialog {
        dialog.setOnShowListener { apply(dialog.window?.decorView) }
        dialog.show()
        apply(dialog.window?.decorView)
        return dialog
    }
}
