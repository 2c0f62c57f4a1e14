/*
 * Tests ElectricianMediaAccess.selectImages on an ElectricianFlowActivity. With READ_MEDIA_IMAGES
 * granted, it opens a GET_CONTENT picker and hands the picked URI to the callback as a string.
 * Without the permission it requests it, and on refusal it never opens the picker and shows a
 * toast.
 */
package com.lanrania.module_custom.ui

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import com.lanrania.module_custom.ui.activity.ElectricianFlowActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ElectricianMediaAccessTest {
    private val activity = Robolectric.buildActivity(ElectricianFlowActivity::class.java).setup().get()
    /**
     * Records what the callback delivers, and stays null if the callback never runs.
     */
    private var selected: List<String>? = null

    @Test
    fun withThePermissionThePickedImagesArriveAsPaths() {
        shadowOf(activity.application).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
        ElectricianMediaAccess.selectImages(activity, maxSelect = 3) { selected = it }
        val picker = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.action)
        val image = Uri.parse("content://media/external/images/media/7")
        // A single pick arrives as the result intent's data URI.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(image))
        assertEquals(listOf(image.toString()), selected)
    }

    @Test
    fun refusedNothingIsSelectedAndTheReasonIsShown() {
        ElectricianMediaAccess.selectImages(activity) { selected = it }
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.READ_MEDIA_IMAGES), request.requestedPermissions.toList())
        // The denial is fed back through onRequestPermissionsResult with the request's own code
        // and permissions.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertNull(selected)
        // nextStartedActivityForResult returns null once the queue is empty, which ends the
        // sequence, so every started intent is checked.
        val started = generateSequence { shadowOf(activity).nextStartedActivityForResult }.map { it.intent.action }.toList()
        assertFalse("the picker never opens", Intent.ACTION_GET_CONTENT in started)
        assertEquals("请先允许访问相册", ShadowToast.getTextOfLatestToast())
    }
}
