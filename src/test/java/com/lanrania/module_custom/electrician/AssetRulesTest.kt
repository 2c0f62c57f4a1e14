/*
 * Checks how asset paths under electrician/ map to stored file names, and which WebView requests
 * are answered from those assets. Requests that are not claimed return null. Claimed requests
 * return a response carrying a type, an encoding or an error status.
 */
package com.lanrania.module_custom.electrician

import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AssetRulesTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * Wraps the string in a Uri and asks webResponse for what a WebView request would receive.
     */
    private fun web(path: String) = ElectricianAssetAccess.webResponse(context, Uri.parse(path))

    @Test
    fun physicalNamesArePrefixedOnceAndStrayPathsRejected() {
        assertEquals("electrician/legacy/eh_usb.html", ElectricianAssetPaths.physical("electrician/legacy/usb.html"))
        // A name that already carries the eh_ prefix comes back unchanged, so the prefix is never
        // doubled.
        assertEquals("electrician/legacy/eh_usb.html", ElectricianAssetPaths.physical("electrician/legacy/eh_usb.html"))
        // Each of these is refused: a path outside electrician/, a directory, a .. segment and an
        // empty segment.
        listOf("other/usb.html", "electrician/legacy/", "electrician/../x.html", "electrician//x.html").forEach { path ->
            assertThrows(IllegalArgumentException::class.java) { ElectricianAssetPaths.physical(path) }
        }
    }

    @Test
    fun webRequestsAreServedOnlyForStoredAssetsWithTheirTypes() {
        // Each of these yields null: another host, plain http on the same host, and a path outside
        // electrician/.
        assertNull(web("https://example.org/assets/electrician/legacy/usb.html"))
        assertNull(web("http://appassets.androidplatform.net/assets/electrician/legacy/usb.html"))
        assertNull(web("https://appassets.androidplatform.net/assets/other/usb.html"))
        val page = web(ElectricianAssetAccess.WEB_ORIGIN + "electrician/legacy/usb.html")!!
        assertEquals("text/html" to "UTF-8", page.mimeType to page.encoding)
        val css = web(ElectricianAssetAccess.WEB_ORIGIN + "electrician/legacy/style.css")!!
        assertEquals("text/css" to "UTF-8", css.mimeType to css.encoding)
        val image = web(ElectricianAssetAccess.WEB_ORIGIN + "electrician/legacy/usb_a.png")!!
        assertEquals("image/png", image.mimeType)
        // The PNG has no encoding, unlike the HTML and CSS above.
        assertNull(image.encoding)
        // Paths inside the origin still get a response rather than null: 404 for a missing file
        // and 400 for a path containing "..".
        assertEquals(404, web(ElectricianAssetAccess.WEB_ORIGIN + "electrician/legacy/missing.png")!!.statusCode)
        assertEquals(400, web(ElectricianAssetAccess.WEB_ORIGIN + "electrician/legacy/../x.png")!!.statusCode)
    }
}
