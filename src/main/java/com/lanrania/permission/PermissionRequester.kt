package com.lanrania.permission

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity

/**
 * Runs onGranted at once when the permission is held; otherwise asks for it through the activity's
 * result registry under tag, runs onGranted on grant and shows rationaleMessage on refusal.
 */
object PermissionRequester {
    fun requestGallery(activity: FragmentActivity, tag: String, rationaleMessage: String, onGranted: () -> Unit) {
        val permission = if (Build.VERSION.SDK_INT >= 33) Manifest.permission.READ_MEDIA_IMAGES else Manifest.permission.READ_EXTERNAL_STORAGE
        request(activity, permission, tag, rationaleMessage, onGranted)
    }

    fun requestCamera(activity: FragmentActivity, tag: String, rationaleMessage: String, onGranted: () -> Unit) {
        request(activity, Manifest.permission.CAMERA, tag, rationaleMessage, onGranted)
    }

    private fun request(activity: FragmentActivity, permission: String, tag: String, rationaleMessage: String, onGranted: () -> Unit) {
        if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) {
            onGranted()
            return
        }
        var launcher: ActivityResultLauncher<String>? = null
        launcher = activity.activityResultRegistry.register(tag, ActivityResultContracts.RequestPermission()) { granted ->
            launcher?.unregister()
            if (granted) onGranted() else Toast.makeText(activity, rationaleMessage, Toast.LENGTH_SHORT).show()
        }
        launcher.launch(permission)
    }
}
