// Stand-in for the picture-select library's selectPic extension (not served): opens the system image
// picker through the activity result registry and hands back PictureSelector LocalMedia items.
package com.mingzhi.lib_pic_select.ext

import android.net.Uri
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.FragmentActivity
import com.luck.picture.lib.entity.LocalMedia

/** At most max images are handed back; fewer than min hands back none. */
fun FragmentActivity.selectPic(min: Int, max: Int, callback: (List<LocalMedia>) -> Unit) {
    val key = "select_pic_${System.nanoTime()}"
    val deliver: (List<Uri>) -> Unit = { uris ->
        val chosen = uris.take(max)
        callback(if (chosen.size < min) emptyList() else chosen.map { uri -> LocalMedia().apply { path = uri.toString() } })
    }
    if (max > 1) {
        var launcher: ActivityResultLauncher<String>? = null
        launcher = activityResultRegistry.register(key, ActivityResultContracts.GetMultipleContents()) { uris ->
            launcher?.unregister()
            deliver(uris)
        }
        launcher.launch("image/*")
    } else {
        var launcher: ActivityResultLauncher<String>? = null
        launcher = activityResultRegistry.register(key, ActivityResultContracts.GetContent()) { uri ->
            launcher?.unregister()
            deliver(listOfNotNull(uri))
        }
        launcher.launch("image/*")
    }
}
