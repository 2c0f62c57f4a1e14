/*
 * Covers the library list, legacy article, diagram group and diagram detail screens. Each test
 * opens a screen by key and waits for content loaded off the main thread. It then checks three
 * things: sort and filter order through the shown texts, asset loading through the WebView
 * client's interceptor, and the image view's zoom and pan through its matrix and content
 * description. Favourites and history are read back from `localStore` to prove a visit was
 * recorded.
 */
package com.lanrania.module_custom.ui.activity

import android.graphics.Matrix
import android.net.Uri
import android.view.InputDevice
import android.view.MotionEvent
import android.webkit.WebResourceRequest
import android.webkit.WebView
import com.lanrania.click
import com.lanrania.module_custom.electrician.ElectricianAssetAccess
import com.lanrania.module_custom.ui.ZoomableAssetImageView
import com.lanrania.openFlow
import com.lanrania.shown
import com.lanrania.viewsOf
import com.lanrania.waitUntil
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LibraryScreensTest {
    /**
     * Skips the first four shown texts and keeps every other one after them, assuming each card
     * adds a title then a caption. For example, [h1,h2,h3,h4,T1,C1,T2,C2] gives [T1,T2].
     */
    private fun ElectricianFlowActivity.cardTitles() = shown.drop(4).filterIndexed { index, _ -> index % 2 == 0 }

    @Test
    fun aCategoryListsByTitleOrByLastRead() {
        // Reading 热继电器 first marks it as the latest read. After the sort button is pressed it
        // moves to the top, while the first listing keeps the order asserted below.
        openFlow("p09-article", "article:component-3").also { waitUntil { it.shown.contains("热继电器") } }
        val flow = openFlow("p08-library-list", "category:元器件")
        waitUntil { flow.shown.contains("共 3 篇") }
        assertEquals(listOf("交流接触器", "断路器", "热继电器"), flow.cardTitles())
        flow.click("排序：按标题")
        // The list reloads after the sort change, so the test waits for the count text again
        // before reading the order.
        waitUntil { flow.shown.contains("共 3 篇") }
        assertEquals("热继电器", flow.cardTitles().first())
        flow.body.click("断路器")
        waitUntil { flow.shown.contains("断路器能接通、承载和分断正常电路电流，也能在过载、短路等异常条件下自动分断电路，俗称空开。") }
        assertTrue(flow.shown.contains("元器件 · 资料库"))
        // An unknown category still opens the list, which shows its empty message instead of
        // cards.
        val empty = openFlow("p08-library-list", "category:无此分类")
        waitUntil { empty.shown.contains("该分类暂无资料") }
    }

    @Test
    fun aLegacyArticleLoadsItsPageAndImagesFromTheStoredAssets() {
        val flow = openFlow("p09-article", "article:legacy-usb")
        waitUntil { flow.body.viewsOf<WebView>().isNotEmpty() }
        val web = flow.body.viewsOf<WebView>().single()
        // The page is loaded through WEB_ORIGIN plus the asset path, so later sub-resource
        // requests reach the client under that origin.
        assertEquals(ElectricianAssetAccess.WEB_ORIGIN + "electrician/legacy/usb.html", shadowOf(web).lastLoadedUrl)
        assertTrue(flow.shown.containsAll(listOf("USB 接口与引脚", "标签：usb", "版本 1.0 · 历史资料 · 2026-08-31")))
        val image = Uri.parse(ElectricianAssetAccess.WEB_ORIGIN + "electrician/legacy/usb_a.png")
        // A hand-built request that is not for the main frame stands in for the page asking for an
        // image.
        val request = object : WebResourceRequest {
            override fun getUrl() = image
            override fun isForMainFrame() = false
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        // `!!` fails the test if the client lets the request fall through. The served bytes come
        // from `eh_usb_a.png`, not `usb_a.png`, so the client maps the requested name to a
        // different stored asset.
        val response = shadowOf(web).webViewClient.shouldInterceptRequest(web, request)!!
        assertEquals("image/png", response.mimeType)
        assertArrayEquals(flow.assets.open("electrician/legacy/eh_usb_a.png").readBytes(), response.data.readBytes())
    }

    @Test
    fun thePinGroupAndAWiringGroupListTheirDiagrams() {
        val flow = openFlow("p10-diagrams", "diagram-category:接口与引脚")
        waitUntil { flow.shown.contains("共 10 张") }
        assertTrue(flow.shown.containsAll(listOf("网络接口 · 资料图 · 使用前核对设备手册", "NEMA 插头 · 资料图 · 使用前核对设备手册")))
        // Choosing a group filters the list down to 2. The active group's label gains a ● prefix.
        flow.click("家庭 220V")
        waitUntil { flow.shown.contains("共 2 张") }
        assertTrue(flow.shown.containsAll(listOf("● 家庭 220V", "单控开关控制一盏灯", "双控开关控制一盏灯")))
    }

    @Test
    fun aDiagramZoomsResetsAndIsFavouritedAndRecorded() {
        val flow = openFlow("p11-diagram-detail", "diagram:wiring-rgd-2")
        // The bitmap loads asynchronously, so zoom is only tried once the view has a drawable.
        waitUntil { flow.body.viewsOf<ZoomableAssetImageView>().singleOrNull()?.drawable != null }
        val image = flow.body.viewsOf<ZoomableAssetImageView>().single()
        flow.body.click("放大")
        // One step of the zoom button moves the scale from 100% to 125%, which the content
        // description reports.
        assertEquals("可缩放的图册，当前 125%", image.contentDescription)
        // A pinch that ends with one finger lifted: the pan that follows moves with that finger only.
        fun touch(action: Int, vararg points: Pair<Float, Float>) = image.onTouchEvent(MotionEvent.obtain(0, 0, action, points.size,
            Array(points.size) { MotionEvent.PointerProperties().apply { id = it } },
            points.map { (x, y) -> MotionEvent.PointerCoords().apply { this.x = x; this.y = y } }.toTypedArray(),
            0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0))
        val (x, y) = image.width / 2f to image.height / 2f
        // Places pointer index 1 in the action bits, so POINTER_DOWN and POINTER_UP refer to the
        // second finger.
        val second = 1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT
        touch(MotionEvent.ACTION_DOWN, x - 90 to y)
        touch(MotionEvent.ACTION_POINTER_DOWN or second, x - 90 to y, x + 90 to y)
        // The fingers spread from 180 px apart to 300 px apart, symmetric about the centre.
        listOf(110, 130, 150).forEach { touch(MotionEvent.ACTION_MOVE, x - it to y, x + it to y) }
        touch(MotionEvent.ACTION_POINTER_UP or second, x - 150 to y, x + 150 to y)
        fun offset() = FloatArray(9).also { image.imageMatrix.getValues(it) }[Matrix.MTRANS_X]
        val before = offset()
        // After the second finger is lifted, the first moves from x-150 to x-148. So the
        // translation must grow by exactly 2 px, with no jump from the former two-finger midpoint.
        touch(MotionEvent.ACTION_MOVE, x - 148 to y)
        assertEquals(before + 2, offset(), 0.01f)
        flow.body.click("还原")
        assertEquals("可缩放的图册，当前 100%", image.contentDescription)
        // Reset brings the scale back to 100%. The steps, voltage note and review status are
        // rendered from the diagram's data.
        assertTrue(flow.shown.containsAll(listOf("1. 核对图例和电压等级\n2. 断电并验电后按节点复核\n3. 通电前检查保护器件和端子紧固", "单相 220 V 教学参考", "历史资料 · 待人工技术复核")))
        flow.click("☆ 收藏")
        // The favourite is stored under the 图册 category with the bare id, without the `diagram:`
        // prefix of the screen key.
        assertTrue(flow.localStore.isFavorite("图册", "wiring-rgd-2"))
        assertEquals("双控开关控制一盏灯", flow.localStore.history().first().optString("title"))
        val unknown = openFlow("p11-diagram-detail", "diagram:none")
        // An unknown diagram id shows a not-found message naming that id.
        waitUntil { unknown.shown.contains("未找到该图册：none") }
    }
}
