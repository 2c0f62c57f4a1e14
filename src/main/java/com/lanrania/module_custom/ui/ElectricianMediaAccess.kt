/*
 * Wraps image picking and camera access in permission requests. The picker opens only after
 * gallery permission is granted, and it hands back de-duplicated file paths.
 */
package com.lanrania.module_custom.ui

import androidx.fragment.app.FragmentActivity
import com.luck.picture.lib.entity.LocalMedia
import com.mingzhi.lib_pic_select.ext.selectPic
import com.lanrania.permission.PermissionRequester

object ElectricianMediaAccess {
    private const val GALLERY_PERMISSION_TAG = "electrician_image_selection"

    @Suppress("DEPRECATION")
    fun selectImages(
        activity: FragmentActivity,
        minSelect: Int = 1,
        maxSelect: Int = 1,
        onSelected: (List<String>) -> Unit,
    ) {
        // Bounds are checked before any prompt, so a zero minimum or a maximum below the minimum
        // throws IllegalArgumentException at the call.
        require(minSelect > 0) { "minSelect must be greater than 0" }
        require(maxSelect >= minSelect) { "maxSelect must be greater than or equal to minSelect" }

        PermissionRequester.requestGallery(
            activity = activity,
            tag = GALLERY_PERMISSION_TAG,
            rationaleMessage = "请先允许访问相册",
        ) {
            // Each item yields its first non-blank realPath, availablePath or path; items with
            // none are dropped, so onSelected may get fewer paths than picked, even none.
            activity.selectPic(minSelect, maxSelect) { medias ->
                val paths = medias.mapNotNull { media: LocalMedia? ->
                    media?.realPath?.takeIf(String::isNotBlank)
                        ?: media?.availablePath?.takeIf(String::isNotBlank)
                        ?: media?.path?.takeIf(String::isNotBlank)
                }.distinct()
                onSelected(paths)
            }
        }
    }

    fun requestCamera(
        activity: FragmentActivity,
        onGranted: () -> Unit,
    ) {
        PermissionRequester.requestCamera(
            activity = activity,
            tag = "electrician_camera",
            rationaleMessage = "请先允许使用相机",
            onGranted = onGranted,
        )
    }
}
