package com.lanrania.module_custom.ui.activity

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.lanrania.module_custom.R
import com.lanrania.module_custom.electrician.ElectricianCircuitSchema
import com.lanrania.module_custom.electrician.ElectricianLocalStore
import com.lanrania.module_custom.electrician.ElectricianRepository
import com.lanrania.module_custom.ui.ElectricianFlatUi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.ByteArrayOutputStream

/**
 * Hosts every secondary screen. Screens are built in code into [body]; the back stack holds
 * (screen key, item id) pairs, and navigateBack pops it or closes the activity.
 */
class ElectricianFlowActivity : AppCompatActivity() {
    companion object {
        private const val EXTRA_SCREEN = "screen"
        private const val EXTRA_ITEM_ID = "itemId"
        private const val STATE_STACK = "backStack"

        fun start(activity: Activity, screen: String, itemId: String?) {
            activity.startActivity(
                Intent(activity, ElectricianFlowActivity::class.java)
                    .putExtra(EXTRA_SCREEN, screen)
                    .putExtra(EXTRA_ITEM_ID, itemId)
            )
        }
    }

    /**
     * Created on first use, once the activity's context is usable.
     */
    val localStore by lazy { ElectricianLocalStore(this) }
    private val backStack = ArrayList<Pair<String, String?>>()
    /**
     * Raised by every render; background compares it to drop results meant for an earlier screen.
     */
    private var renderCount = 0
    /**
     * Holds the work being exported while the document picker is open.
     */
    private var exportWorkId: String? = null
    /**
     * Launchers are registered as properties, during construction, because registering after the
     * activity has started throws.
     */
    private val exportLauncher = registerForActivityResult(ActivityResultContracts.CreateDocument()) { uri ->
        val id = exportWorkId ?: return@registerForActivityResult
        if (uri != null) exportWork(id, uri)
    }
    private val importLauncher = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) lifecycleScope.launch { importWorkFromUri(uri) }
    }
    private lateinit var titleView: TextView
    internal lateinit var actions: LinearLayout
    internal lateinit var body: FrameLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val back = NavigateBackCallback(this)
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Color.WHITE)
            addView(LinearLayout(context).apply {
                gravity = Gravity.CENTER_VERTICAL
                setPadding(dp(8), dp(8), dp(8), dp(8))
                setBackgroundColor(Color.parseColor("#F2F4F7"))
                addView(text("‹ 返回", 16f, PRIMARY).apply {
                    setPadding(dp(8), dp(8), dp(12), dp(8))
                    contentDescription = "返回"
                    setOnClickListener { back() }
                })
                titleView = text("", 18f, TEXT, bold = true)
                addView(titleView, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                actions = LinearLayout(context)
                addView(actions)
            })
            body = FrameLayout(context)
            addView(body, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        })
        // System back and the title-bar button call the same callback.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() = back()
        })
        // A restored stack wins over the intent extras, so recreation returns to the screen that
        // was on top, not the launch screen.
        @Suppress("UNCHECKED_CAST", "DEPRECATION")
        val saved = savedInstanceState?.getSerializable(STATE_STACK) as? ArrayList<Pair<String, String?>>
        if (saved != null) backStack += saved
        else backStack += (intent.getStringExtra(EXTRA_SCREEN) ?: "p06-search") to intent.getStringExtra(EXTRA_ITEM_ID)
        // Without push, the top entry is replaced by itself, so the stack is not doubled.
        render(backStack.last().first, false, backStack.last().second)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // kotlin.Pair is Serializable, so the whole list can go into the Bundle.
        outState.putSerializable(STATE_STACK, backStack)
    }

    /**
     * Shows a screen with its item id. With push the screen goes on top of the back stack; without,
     * it replaces the screen on top.
     */
    fun render(screen: String, push: Boolean, itemId: String? = null) {
        // An empty stack always gets an entry, so the top of the stack is always the screen shown.
        if (push || backStack.isEmpty()) backStack += screen to itemId else backStack[backStack.lastIndex] = screen to itemId
        renderCount++
        body.removeAllViews()
        // Screens add their own title-bar actions, such as the favourite toggle, so the old ones
        // are cleared first.
        actions.removeAllViews()
        when (screen) {
            "p04-calculator" -> showCalculator(itemId)
            "p05-formula-index" -> showFormulaIndex()
            "p06-search" -> showSearch()
            "p08-library-list" -> showArticleList(itemId?.removePrefix("category:"))
            "p09-article" -> showArticle(itemId?.removePrefix("article:"))
            "p10-diagrams" -> showDiagrams(itemId?.removePrefix("diagram-category:"))
            "p11-diagram-detail" -> showDiagram(itemId?.removePrefix("diagram:"))
            "p13-question" -> showQuestion(itemId.orEmpty())
            "p15-wrongbook" -> showWrongBook()
            "p16-favorites" -> showFavorites()
            "p18-sim-editor" -> showSimulationEditor(itemId.orEmpty())
            "p19-works" -> showWorks()
            else -> showMessage(screen, "暂不支持的页面：$screen")
        }
        // Views added later by background callbacks are added after this call.
        ElectricianFlatUi.apply(body)
    }

    /**
     * Runs [block] off the main thread and hands its result to [onDone] on the main thread, unless
     * another screen was rendered meanwhile.
     */
    internal fun <T> background(block: () -> T, onDone: (T) -> Unit) {
        // Example: started at count 5; if the user opens another screen, the count becomes 6 and
        // the result is dropped.
        val token = renderCount
        lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) { block() }
            // The destroyed check keeps onDone from touching views of a finished activity.
            if (token == renderCount && !isDestroyed) onDone(result)
        }
    }

    /** Opens the screen of a history, favourite or search entry of the given type. */
    internal fun openTarget(type: String, id: String) = when (type) {
        "工具" -> open("p04-calculator", id)
        "资料" -> open("p09-article", "article:$id")
        "图册" -> open("p11-diagram-detail", "diagram:$id")
        "题库" -> open("p13-question", "question:$id")
        else -> toast("未知的记录类型：$type")
    }

    /** A favourite toggle in the title bar for the item shown. */
    internal fun favoriteAction(type: String, id: String) {
        fun label(favorite: Boolean) = if (favorite) "★ 已收藏" else "☆ 收藏"
        actions.addView(text(label(localStore.isFavorite(type, id)), 15f, PRIMARY, bold = true).apply {
            setPadding(dp(8), dp(8), dp(8), dp(8))
            // Shows the state that toggleFavorite returns, not a flipped guess.
            setOnClickListener { text = label(localStore.toggleFavorite(type, id)) }
        })
    }

    /** Opens another screen on top of this one. */
    fun open(screen: String, itemId: String? = null) = render(screen, true, itemId)

    /**
     * The last entry is never popped; back on the only screen closes the activity.
     */
    fun navigateBack() {
        if (backStack.size > 1) {
            backStack.removeAt(backStack.lastIndex)
            render(backStack.last().first, false, backStack.last().second)
        } else {
            finish()
        }
    }

    fun toast(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    /** Reads a picked document as UTF-8 text; a document over the import limit is refused. */
    fun readTextLimited(uri: Uri): String {
        val bytes = ByteArrayOutputStream()
        (contentResolver.openInputStream(uri) ?: error("无法读取文件")).use { input ->
            val buffer = ByteArray(8192)
            // Stops one buffer past the limit, so an oversized file is never read whole.
            while (bytes.size() <= ElectricianCircuitSchema.MAX_IMPORT_BYTES) {
                val read = input.read(buffer)
                if (read < 0) break
                bytes.write(buffer, 0, read)
            }
        }
        // A document of exactly the limit is accepted; one byte more is refused.
        require(bytes.size() <= ElectricianCircuitSchema.MAX_IMPORT_BYTES) { "作品文件不能超过 512 KB" }
        // Malformed UTF-8 bytes become replacement characters instead of failing.
        return bytes.toString("UTF-8")
    }

    /** Asks where to write the work's export file. */
    internal fun requestExport(workId: String, name: String) {
        exportWorkId = workId
        // Only a suggested file name; the user can change it in the picker.
        exportLauncher.launch("$name.json")
    }

    /** Asks for a work file to import. */
    internal fun requestImport() = importLauncher.launch(arrayOf("application/json", "text/plain", "*/*"))

    /**
     * Puts [text] into the search field and shows its results in [results], with [status] as the
     * status line; a blank text shows the search history in [history] instead.
     */
    fun applyInputText(status: TextView, history: LinearLayout, results: LinearLayout, input: EditText, text: String) {
        // setText fires the field's change listeners and moves the cursor, so it is skipped when
        // the field already holds the text.
        if (input.text.toString() != text) input.setText(text)
        // Whitespace-only input counts as empty and shows the history.
        val query = text.trim()
        history.removeAllViews()
        results.removeAllViews()
        history.visibility = if (query.isEmpty()) View.VISIBLE else View.GONE
        results.visibility = if (query.isEmpty()) View.GONE else View.VISIBLE
        if (query.isEmpty()) {
            status.text = ""
            showSearchHistory(status, history, results, input)
        } else {
            // The query is stored before the search runs, so it stays in history even if the
            // search fails.
            localStore.addSearch(query)
            status.text = "正在搜索…"
            background({ runCatching { ElectricianRepository.search(this, query) } }) { result ->
                result.onSuccess { showSearchResults(status, results, query, it) }
                    .onFailure { status.text = "搜索失败：${it.message ?: "资源读取异常"}" }
            }
        }
    }

    // ---- View helpers shared by the screens ----

    internal fun setScreenTitle(title: String) {
        titleView.text = title
    }

    /** Puts a vertical, scrolling column into the body and returns the column. */
    internal fun scrollColumn(): LinearLayout {
        val column = column().apply { setPadding(dp(16), dp(12), dp(16), dp(24)) }
        // A ScrollView takes a single child; the column is that child.
        body.addView(ScrollView(this).apply { addView(column) })
        return column
    }

    internal fun column(): LinearLayout = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }

    internal fun row(): LinearLayout = LinearLayout(this).apply { gravity = Gravity.CENTER_VERTICAL }

    internal fun text(value: CharSequence, sizeSp: Float = 15f, color: Int = TEXT, bold: Boolean = false): TextView =
        TextView(this).apply {
            text = value
            setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp)
            setTextColor(color)
            if (bold) setTypeface(typeface, Typeface.BOLD)
        }

    /** A tappable word in the primary colour. */
    internal fun button(label: String, onClick: (TextView) -> Unit): TextView = text(label, 15f, PRIMARY, bold = true).apply {
        setPadding(dp(12), dp(10), dp(12), dp(10))
        setBackgroundResource(R.drawable.electrician_bg_surface_14)
        setOnClickListener { onClick(this) }
    }

    /** A card row with a title and an optional caption; a click handler makes it tappable. */
    internal fun card(title: String, caption: String? = null, onClick: (() -> Unit)? = null): LinearLayout = column().apply {
        setPadding(dp(14), dp(12), dp(14), dp(12))
        setBackgroundResource(R.drawable.electrician_bg_surface_14)
        // Set here, so adding the card without layout params keeps the top margin.
        layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(8) }
        addView(text(title, 16f, TEXT, bold = true))
        // A null or blank caption adds no line.
        if (!caption.isNullOrBlank()) addView(text(caption, 13f, MUTED))
        onClick?.let { handler -> setOnClickListener { handler() } }
    }

    /** A screen that only shows a plain message. */
    internal fun showMessage(title: String, message: String) {
        setScreenTitle(title)
        scrollColumn().addView(text(message, 15f, MUTED))
    }

    /**
     * Rounds to the nearest pixel: at density 2.625, 14 dp is 36.75 + 0.5 = 37.25, giving 37.
     */
    internal fun dp(value: Int): Int = (value * resources.displayMetrics.density + 0.5f).toInt()
}

/**
 * Parsed once, when the file is loaded.
 */
internal val PRIMARY = Color.parseColor("#155EEF")
internal val TEXT = Color.parseColor("#101828")
internal val MUTED = Color.parseColor("#667085")
internal val GREEN = Color.parseColor("#067647")
internal val RED = Color.parseColor("#B42318")
