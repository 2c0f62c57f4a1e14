package com.lanrania

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.lanrania.module_custom.ui.activity.ElectricianFlowActivity
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

/** Every TextView text under this view, in layout order. */
fun View.texts(): List<String> = when (this) {
    is TextView -> listOf(text.toString())
    is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).texts() }
    else -> emptyList()
}

/** The first view under this one whose text is [text] (or starts with it when [prefix]). */
fun View.viewWithText(text: String, prefix: Boolean = false): TextView? = when (this) {
    is TextView -> takeIf { if (prefix) it.text.startsWith(text) else it.text.toString() == text }
    is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).viewWithText(text, prefix) }
    else -> null
}

/** Views of one type under this view, in layout order. */
inline fun <reified T : View> View.viewsOf(): List<T> = allViews().filterIsInstance<T>()

/**
 * This collects views depth-first, with the view itself first, so viewsOf keeps layout order.
 */
fun View.allViews(): List<View> = listOf(this) + if (this is ViewGroup) (0 until childCount).flatMap { getChildAt(it).allViews() } else emptyList()

fun View.click(text: String, prefix: Boolean = false) {
    // fail always throws, so the cast to Nothing never runs. It only lets the elvis expression
    // type as TextView.
    val view = viewWithText(text, prefix) ?: fail("no view shows \"$text\" among ${texts()}") as Nothing
    // A word inside a tappable card passes the click to the first clickable parent.
    var target: View = view
    // If no view up to the root has a listener, performClick lands on the outermost View and
    // triggers nothing.
    while (!target.hasOnClickListeners() && target.parent is View) target = target.parent as View
    target.performClick()
}

/** Runs the main looper (advancing its clock) until [condition] holds, for work that goes off the main thread. */
fun waitUntil(timeoutMs: Long = 20_000, condition: () -> Boolean) {
    // The deadline is wall-clock time, while idleFor advances the looper's own clock by 50 ms each
    // pass. timeoutMs therefore bounds real time, not simulated time.
    val deadline = System.currentTimeMillis() + timeoutMs
    while (System.currentTimeMillis() < deadline) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        if (condition()) return
        // The real sleep gives background threads time to post their results before the next idle.
        Thread.sleep(10)
    }
    fail("condition not reached in $timeoutMs ms")
}

/** Lays the activity's window out at phone size and writes it to target/<name>.png. */
fun screenshot(activity: Activity, name: String): File {
    val root = activity.window.decorView
    // The window is measured as exactly 1080 × 1920 px, whatever the emulated display is.
    root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
    root.layout(0, 0, 1080, 1920)
    val bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888)
    root.draw(Canvas(bitmap))
    // The path is resolved against the working directory, and target/ must already exist or the
    // stream cannot be opened.
    return File("target/$name.png").apply { outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) } }
}

/** Starts ElectricianFlowActivity the way the app does, through its companion start(). */
fun openFlow(screen: String, itemId: String? = null): ElectricianFlowActivity {
    // This first activity only serves as the caller, so that start() builds its intent as in the
    // app.
    val host = Robolectric.buildActivity(ElectricianFlowActivity::class.java).setup().get()
    ElectricianFlowActivity.start(host, screen, itemId)
    // nextStartedActivity is null if start() launched nothing, and then the build fails.
    return Robolectric.buildActivity(ElectricianFlowActivity::class.java, shadowOf(host).nextStartedActivity).setup().get()
}

/** The texts the activity's window shows. */
val Activity.shown: List<String> get() = window.decorView.texts()

fun Activity.click(text: String, prefix: Boolean = false) = window.decorView.click(text, prefix)
