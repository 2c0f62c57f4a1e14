/*
 * Builds the app's reference content from a bundled SQLite asset plus HTML and image assets, and
 * serves it as articles, quiz questions, diagrams and search hits. Every public loader first goes
 * through ensureDatabase, which copies the asset into no-backup storage and verifies it, then
 * opens it read-only for a single pass. Articles, questions and diagrams are each built once and
 * held in @Volatile caches filled under the object's monitor, the same lock ensureDatabase takes.
 * search reads all three caches plus the calculator tools and scores each item's text against the
 * query.
 */
package com.lanrania.module_custom.electrician

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.text.Html
import java.io.File
import java.security.MessageDigest
import java.util.Locale

object ElectricianRepository {
    /**
     * Asset path of the packed database; ensureDatabase copies it out because SQLiteDatabase can
     * only open real files, not asset streams.
     */
    private const val DATABASE_ASSET = "electrician/data/superele.dat"
    /**
     * Part of the on-disk file name, so raising it makes ensureDatabase write a new file instead
     * of reusing the old one.
     */
    private const val DATABASE_VERSION = 1
    /**
     * Lowercase hex digest the copied file must match; sha256 produces the same 64-character
     * lowercase form for comparison.
     */
    private const val DATABASE_SHA256 =
        "faa7a7048fa9cffd402d2e0d66223a8b1a97f9d48c6ae79b89cfb857b04ebaf1"
    /**
     * Looked up only with the whole normalized query as key, so a hit adds one extra search term
     * and partial phrases get no synonym.
     */
    private val SEARCH_SYNONYMS = mapOf("空开" to "断路器", "空气开关" to "断路器", "线径" to "截面积", "电线粗细" to "截面积", "耗电" to "用电量", "压降" to "电压降", "色环" to "四色环")

    /**
     * A getter, so each read returns whatever the calculator engine exposes at that moment;
     * nothing is copied or cached here.
     */
    val tools: List<ToolDefinition> get() = ElectricianCalculatorEngine.tools

    /**
     * Null until the first articles call; once set it is never cleared, so content changes need a
     * process restart.
     */
    @Volatile private var articleCache: List<ArticleContent>? = null

    /**
     * Double-checked locking: the unlocked read serves the common case, and the second read inside
     * synchronized stops two threads from both loading.
     */
    fun articles(context: Context): List<ArticleContent> = articleCache ?: synchronized(this) {
        articleCache ?: loadArticles(context).also { articleCache = it }
    }

    /**
     * Article order follows the query order below and legacy HTML comes last; article uses this
     * order, because an unknown id falls back to the first entry.
     */
    private fun loadArticles(context: Context): List<ArticleContent> = withDatabase(context) { db ->
        buildList {
            // Rows with blank text are skipped; the title is derived from the body with
            // articleTitle, because this table has no title column.
            db.rawQuery("SELECT rowid, Field_1 FROM `电学知识`", null).use { c ->
                while (c.moveToNext()) {
                    val content = c.getString(1).orEmpty().trim()
                    if (content.isNotBlank()) add(ArticleContent("knowledge-${c.getLong(0)}", articleTitle(content), content, "电学基础"))
                }
            }
            // Kept only when the title column is non-blank; a blank body is allowed and stored as
            // an empty string.
            db.rawQuery("SELECT rowid, Field_2, Field_3 FROM `元器件`", null).use { c ->
                while (c.moveToNext()) {
                    val title = c.getString(1).orEmpty().trim()
                    val body = c.getString(2).orEmpty().trim()
                    if (title.isNotBlank()) add(ArticleContent("component-${c.getLong(0)}", title, body, "元器件"))
                }
            }
            db.rawQuery("SELECT rowid, Field_1 FROM `电路符号`", null).use { c ->
                while (c.moveToNext()) {
                    val title = c.getString(1).orEmpty().trim()
                    // The symbol table holds only names, so the body is a fixed template sentence
                    // built around the title.
                    if (title.isNotBlank()) add(ArticleContent("symbol-${c.getLong(0)}", title, "${title}是电路符号库收录的标准学习条目，可在图册中查看对应图形。", "电路符号"))
                }
            }
            db.rawQuery("SELECT rowid, Field_1, Field_2 FROM `电子英语`", null).use { c ->
                while (c.moveToNext()) {
                    val eng = c.getString(1).orEmpty().trim()
                    val chi = c.getString(2).orEmpty().trim()
                    // A blank Chinese definition is replaced by a placeholder, so the English term
                    // alone is enough to keep the row.
                    if (eng.isNotBlank()) add(ArticleContent("glossary-${c.getLong(0)}", eng, "英文：$eng\n中文释义：${chi.ifBlank{"暂无释义"}}", "电子英语", "电子英语词典"))
                }
            }
            // Columns 1 to 11 are read in order; indexes 8 to 11 are joined with " / " into the
            // last body line, with nulls shown as empty.
            db.rawQuery("SELECT rowid, Field_1, Field_2, Field_3, Field_4, Field_5, Field_6, Field_7, Field_8, Field_9, Field_10, Field_11 FROM `载流量查询`", null).use { c ->
                while (c.moveToNext()) {
                    val spec = c.getString(1).orEmpty().trim()
                    if (spec.isNotBlank()) add(ArticleContent("ampacity-${c.getLong(0)}", "电缆规格 $spec", listOf("导体规格：$spec", "股数 × 单股直径：${c.getString(2).orEmpty()}", "绝缘厚度：${c.getString(3).orEmpty()} mm", "护套厚度：${c.getString(4).orEmpty()} mm", "外径：${c.getString(5).orEmpty()} mm", "铜芯参考载流量：${c.getString(6).orEmpty()} A", "铝芯参考载流量：${c.getString(7).orEmpty()} A", "其他敷设条件参考：${(8..11).joinToString(" / ") { c.getString(it).orEmpty() }}").joinToString("\n"), "载流量表", "导线参数库"))
                }
            }
            // These three parameter tables pass their first column as title to addParameter, which
            // drops rows whose trimmed title is blank.
            db.rawQuery("SELECT rowid, Field_1, Field_2, Field_3, Field_4 FROM `用电设备参数1`", null).use { c -> while (c.moveToNext()) addParameter("device-1-${c.getLong(0)}", c.getString(1).orEmpty(), listOf("需要系数：${c.getString(2).orEmpty()}", "功率因数：${c.getString(3).orEmpty()}", "tanφ：${c.getString(4).orEmpty()}")) }
            db.rawQuery("SELECT rowid, Field_1, Field_2 FROM `用电设备参数4`", null).use { c -> while (c.moveToNext()) addParameter("device-4-${c.getLong(0)}", c.getString(1).orEmpty(), listOf("同时系数：${c.getString(2).orEmpty()}")) }
            db.rawQuery("SELECT rowid, Field_1, Field_2, Field_3 FROM `用电设备参数5`", null).use { c -> while (c.moveToNext()) addParameter("device-5-${c.getLong(0)}", c.getString(1).orEmpty(), listOf("功率因数：${c.getString(2).orEmpty()}", "tanφ：${c.getString(3).orEmpty()}")) }
            // Read through the asset lister rather than the database, so these entries exist even
            // if none of the tables above has rows.
            addAll(loadLegacyArticles(context))
        }
    }


    /**
     * A null or unknown id returns the first article instead of null; null comes back only when
     * there are no articles at all.
     */
    fun article(context: Context, id: String?): ArticleContent? = articles(context).firstOrNull { it.id == id } ?: articles(context).firstOrNull()

    @Volatile private var questionCache: List<QuestionContent>? = null

    /**
     * Same double-checked pattern as articles, on the same monitor, so a question load waits while
     * articles or diagrams are loading.
     */
    fun questions(context: Context): List<QuestionContent> = questionCache ?: synchronized(this) {
        questionCache ?: loadQuestions(context).also { questionCache = it }
    }

    private fun loadQuestions(context: Context): List<QuestionContent> = withDatabase(context) { db ->
        buildList {
            db.rawQuery("SELECT Field_1, Field_2, Field_3, Field_4, Field_5, Field_6, Field_7 FROM tiku_danxuan ORDER BY Field_1", null).use { c ->
                while (c.moveToNext()) {
                    val id = c.getLong(0); val stem = c.getString(1).orEmpty().trim()
                    // Nulls and blanks are dropped before labels are stripped, so options holds
                    // only what is present; for example "A、电阻" becomes "电阻".
                    val options = listOf(c.getString(2), c.getString(3), c.getString(4)).mapNotNull { it?.trim()?.takeIf(String::isNotBlank)?.cleanQuestionOption() }
                    // Uppercased so "b" compares as "B"; a blank answer defaults to "A".
                    val answer = c.getString(6).orEmpty().trim().uppercase(Locale.ROOT).ifBlank { "A" }
                    // The letter's distance from 'A' indexes the option list: "C" gives index 2;
                    // an out-of-range letter yields an empty string.
                    val answerText = answer.firstOrNull()?.let { options.getOrNull(it - 'A') }.orEmpty()
                    val category = questionCategory(stem, c.getInt(5))
                    if (stem.isNotBlank()) add(QuestionContent("single-$id", QuestionType.SINGLE, stem, options, answer, ElectricianQuestionExplanation.build(stem, answerText.ifBlank { answer }, category), category, "1.1"))
                }
            }
            db.rawQuery("SELECT Field_1, Field_2, Field_3, Field_4 FROM tiku_panduan ORDER BY Field_1", null).use { c ->
                while (c.moveToNext()) {
                    val id = c.getLong(0); val stem = c.getString(1).orEmpty().trim(); val group = c.getInt(2)
                    // Spaces are removed first so "错 误" matches "错误"; any value outside the two
                    // lists gives a null answer and the row is skipped.
                    val raw = c.getString(3).orEmpty().trim().replace(" ", "")
                    // True/false is stored as a letter against the fixed two-option list: "A" is
                    // the first option, "B" the second.
                    val answer = when (raw) { "1", "√", "对", "正确" -> "A"; "0", "×", "错", "错误" -> "B"; else -> null }
                    val category = questionCategory(stem, group)
                    if (stem.isNotBlank() && answer != null) add(QuestionContent("judge-$id", QuestionType.TRUE_FALSE, stem, listOf("正确", "错误"), answer, ElectricianQuestionExplanation.build(stem, if (answer == "A") "正确" else "错误", category), category, "1.1"))
                }
            }
            listOf("tkjd1", "tkjd2", "tkjd3", "tkjd4").forEach { table ->
                db.rawQuery("SELECT rowid, Field_2, Field_3 FROM `$table` ORDER BY rowid", null).use { c ->
                    while (c.moveToNext()) {
                        val question = c.getString(1).orEmpty().trim()
                        // Only a leading answer marker in half-width or full-width colon form is
                        // removed, then the text is trimmed; a row left blank is skipped.
                        val answer = c.getString(2).orEmpty().removePrefix("答:").removePrefix("答：").trim()
                        // Short answers pass group 3, so questionCategory puts them under the
                        // second category unless a safety word appears in the text.
                        if (question.isNotBlank() && answer.isNotBlank()) add(QuestionContent("short-$table-${c.getLong(0)}", QuestionType.SHORT_ANSWER, question, emptyList(), answer, "参考答案：$answer\n原历史题库未附逐题规范出处，请结合现行标准复核。", questionCategory(question, 3), "1.1"))
                    }
                }
            }
            listOf("tktk1", "tktk2", "tktk3", "tktk4").forEach { table ->
                db.rawQuery("SELECT rowid, Field_2, Field_3 FROM `$table` ORDER BY rowid", null).use { c ->
                    while (c.moveToNext()) {
                        val question = c.getString(1).orEmpty().trim(); val answer = c.getString(2).orEmpty().trim()
                        // Fill-in questions pass group 1, so they fall to the keyword checks in
                        // questionCategory rather than the group rule.
                        if (question.isNotBlank() && answer.isNotBlank()) add(QuestionContent("fill-$table-${c.getLong(0)}", QuestionType.FILL, question, emptyList(), answer, "参考答案：$answer\n填空题按核心术语核对，原历史题库未附逐题规范出处。", questionCategory(question, 1), "1.1"))
                    }
                }
            }
        }.distinctBy { it.type to normalizeQuestion(it.text) }
    }

    @Volatile private var diagramCache: List<DiagramContent>? = null

    /**
     * Same one-time cache as articles and questions, sharing the object's lock.
     */
    fun diagrams(context: Context): List<DiagramContent> = diagramCache ?: synchronized(this) {
        diagramCache ?: loadDiagrams(context).also { diagramCache = it }
    }

    /**
     * Wiring diagrams come from the database and image diagrams from asset folders; the result
     * lists wiring first.
     */
    private fun loadDiagrams(context: Context): List<DiagramContent> {
        val symbolTitles = loadLegacyImageTitles(context, "electrician/legacy/circuit_symbols.html", "circuit_symbols/")
        val sourceFiles = listOf(
            "electrician/diagrams/circuit_symbols" to "电路符号",
            "electrician/diagrams/eth" to "网络接口",
            "electrician/diagrams/pc_port" to "电脑接口",
            "electrician/diagrams/ic_pinout" to "芯片引脚",
            "electrician/diagrams/iec_plug" to "IEC 插头",
            "electrician/diagrams/nema_plug" to "NEMA 插头",
        )
        val imageExtensions = setOf("png", "jpg", "jpeg", "gif", "webp")
        // Each folder is listed separately; a file counts only if its extension, compared in
        // lowercase, is in imageExtensions, so an SVG alone never starts an entry.
        val legacyImages = sourceFiles.flatMap { (folder, category) ->
            val files = ElectricianAssetAccess.list(context, folder)
            files.filter { it.substringAfterLast('.', "").lowercase(Locale.ROOT) in imageExtensions }.map { file ->
                val svg = "${file.substringBeforeLast('.')}.svg"
                // Prefers a same-named SVG when one is listed: for "and.png" with "and.svg"
                // present, the path and id use "and.svg".
                val selected = if (svg in files) svg else file
                // Only the symbol folder uses titles parsed from the legacy HTML, keyed by base
                // name; other folders and unmatched files use readableAssetName.
                DiagramContent("$category-$selected", if (category == "电路符号") symbolTitles[file.substringBeforeLast('.')] ?: readableAssetName(file) else readableAssetName(file), category, "$folder/$file", "资料图 · 使用前核对设备手册", "接口、符号或引脚资料图；具体型号可能存在差异。", emptyList(), "按具体设备与接口规格书", "方向、编号和缺口以原图标注为准", emptyList(), listOf("方向或定位缺口", "端子/引脚编号", "信号或触点名称"))
            }
        }
        // Runs inside withDatabase, so the cursor and connection are closed before the list is
        // returned.
        val wiring = withDatabase(context) { database ->
            val result = ArrayList<DiagramContent>()
            val groupedRecords = mutableMapOf<String, Int>()
            database.rawQuery("SELECT Field_1, Field_2 FROM `电路图` ORDER BY rowid", null).use { cursor ->
                while (cursor.moveToNext()) {
                    val code = cursor.getString(0).orEmpty().trim()
                    val title = cursor.getString(1).orEmpty().trim()
                    // The counter goes up before the blank check, so a skipped row still takes an
                    // index and later rows keep their position within that code.
                    val recordIndex = groupedRecords[code] ?: 0
                    groupedRecords[code] = recordIndex + 1
                    // Rows missing a code or a title are dropped after counting, so no diagram is
                    // built with an empty path segment.
                    if (code.isBlank() || title.isBlank()) continue
                    // Unknown codes fall into a catch-all group; the group then drives the risk
                    // label and the voltage note below.
                    val groupTitle = when (code) { "rgd" -> "家庭 220V"; "qt" -> "工业 380V"; "ddj" -> "电机控制"; "rdo" -> "温控电路"; "dnb" -> "测量与电表"; else -> "控制电路" }
                    // The image path joins code and per-code index: the second row with code "rgd"
                    // gets "electrician/diagrams/wiring/rgd1.jpg".
                    result += DiagramContent("wiring-$code-$recordIndex", title, groupTitle, "electrician/diagrams/wiring/$code$recordIndex.jpg", "高风险 · ${if (groupTitle == "家庭 220V") "220 V" else "断电操作"}", "历史电工手册接线图，供学习和查阅。", listOf("核对图例和电压等级", "断电并验电后按节点复核", "通电前检查保护器件和端子紧固"), when { groupTitle == "家庭 220V" -> "单相 220 V 教学参考"; groupTitle.startsWith("工业") || groupTitle == "电机控制" -> "三相/控制回路，以原图标注为准"; else -> "以原图与设备铭牌标注为准" }, "L/N/PE、触点和端子编号以图中标注为准", listOf("匹配电压等级的保护器件", "符合载流量要求的导线与端子", "图中所示控制或负载元件"), listOf("电源输入端", "保护与控制节点", "负载输出端"), "历史资料 · 待人工技术复核", null, "1.1")
                }
            }
            result
        }
        // Plain concatenation: diagram ids are not checked for duplicates across the two sources.
        return wiring + legacyImages
    }

    /**
     * Any failure to read or parse gives an empty map, so symbol diagrams fall back to names taken
     * from their files.
     */
    private fun loadLegacyImageTitles(context: Context, htmlPath: String, imagePrefix: String): Map<String, String> {
        return runCatching {
            val html = ElectricianAssetAccess.open(context, htmlPath).bufferedReader().use { it.readText() }
            val rows = Regex("<tr[^>]*>(.*?)</tr>", setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL))
            val cells = Regex("<td[^>]*>(.*?)</td>", setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL))
            // Captures the file name after the escaped prefix inside src="..." or src='...'; the
            // escape keeps a dot or slash in the prefix literal.
            val images = Regex("src=[\\\"']${Regex.escape(imagePrefix)}([^\\\"']+)[\\\"']", RegexOption.IGNORE_CASE)
            buildMap {
                rows.findAll(html).forEach { row ->
                    val title = cells.find(row.groupValues[1])?.groupValues?.get(1)?.htmlToPlainText()?.trim().orEmpty()
                    if (title.isBlank()) return@forEach
                    // Every matching image in the row gets the same title:
                    // "circuit_symbols/relay.png" gives key "relay".
                    images.findAll(row.groupValues[1]).forEach { put(it.groupValues[1].substringBeforeLast('.'), title) }
                }
            }
        }.getOrDefault(emptyMap())
    }

    /**
     * Works on the buildList receiver so the parameter loaders can append straight into the
     * article list.
     */
    private fun MutableList<ArticleContent>.addParameter(id: String, title: String, details: List<String>) {
        val cleanTitle = title.trim()
        if (cleanTitle.isNotBlank()) add(ArticleContent(id, cleanTitle, details.joinToString("\n"), "常用参数", "用电设备参数库"))
    }

    /**
     * Three fixed asset folders; only .html and .htm files, in any letter case, are read.
     */
    private fun loadLegacyArticles(context: Context): List<ArticleContent> = buildList {
        listOf("electrician/legacy", "electrician/legacy/arduino", "electrician/legacy/formule")
            .forEach { folder ->
                ElectricianAssetAccess.list(context, folder).filter {
                    it.substringAfterLast('.', "").lowercase(Locale.ROOT) in setOf("html", "htm")
                }.forEach { file ->
                    val path = "$folder/$file"
                    // Wrapped per file, so a file that cannot be opened or parsed is skipped while
                    // the others still load.
                    runCatching {
                        val html = ElectricianAssetAccess.open(context, path).bufferedReader().use { it.readText() }
                        val body = html.htmlToPlainText()
                        val title = extractLegacyTitle(html, file)
                        // The id drops the legacy root, swaps slashes for dashes and cuts the
                        // extension: "electrician/legacy/formule/ohm.html" gives
                        // "legacy-formule-ohm".
                        add(
                            ArticleContent(
                                "legacy-${path.removePrefix("electrician/legacy/").replace('/', '-').substringBeforeLast('.')}",
                                title,
                                body,
                                legacyCategory(path),
                                "历史手册富资料",
                                listOf(file.substringBeforeLast('.').replace('_', ' ')),
                                "1.0",
                                auditStatus = "历史资料",
                                updatedAt = "2026-08-31",
                                assetHtmlPath = path,
                            ),
                        )
                    }
                }
            }
    }

    /**
     * Fallback order: the first non-blank h1 to h4 heading unless it is a generic label, then the
     * first table cell of 2 to 60 characters that is not generic, then a title from the file name.
     */
    private fun extractLegacyTitle(html: String, file: String): String {
        val headings = Regex("<h[1-4][^>]*>(.*?)</h[1-4]>", setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL))
        val tableCell = Regex("<t[dh][^>]*>(.*?)</t[dh]>", setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL))
        // Only the first non-blank heading is checked against the generic set; if it is generic,
        // the table cells are used and later headings are not tried.
        return headings.findAll(html).map { it.groupValues[1].htmlToPlainText() }.firstOrNull { it.isNotBlank() }
            ?.takeIf { it !in GENERIC_LEGACY_TITLES } ?: tableCell.findAll(html)
            .map { it.groupValues[1].htmlToPlainText() }
            .firstOrNull { it.length in 2..60 && it !in GENERIC_LEGACY_TITLES }
            ?: legacyFileTitle(file)
    }

    /**
     * After the HTML is converted, non-breaking spaces become spaces, each line has its runs of
     * tab, form feed, carriage return or space squeezed to one space and is trimmed, and blank
     * lines are removed.
     */
    private fun String.htmlToPlainText(): String =
        Html.fromHtml(this, Html.FROM_HTML_MODE_LEGACY)
            .toString()
            .replace('\u00a0', ' ')
            .lineSequence()
            .map { it.replace(Regex("[\\t\\x0B\\f\\r ]+"), " ").trim() }
            .filter { it.isNotBlank() }
            .joinToString("\n")

    /**
     * Column-header words that would make poor titles; extractLegacyTitle compares against them
     * exactly, so text with extra words still counts.
     */
    private val GENERIC_LEGACY_TITLES = setOf(
        "名称", "类型", "信号", "参数", "说明", "引脚", "描述",
    )

    /**
     * The first match wins and the test is a substring of the full path, so "ic_chipdb.html" is
     * caught by "ic_" unless an earlier list also matches.
     */
    private fun legacyCategory(path: String): String = when {
        // Anything in that subfolder gets this category whatever its file name contains.
        path.contains("/arduino/") -> "开发板与引脚"
        listOf(
            "plug",
            "hdmi",
            "usb",
            "midi",
            "serial",
            "vga",
            "dvi",
            "displayport",
            "jack",
            "rca",
            "xlr",
            "jtag",
            "icsp",
            "atx",
            "obd",
            "scart",
            "sd_card",
        ).any(path::contains) -> "接口与引脚资料"
        listOf(
            "ampacity",
            "awg",
            "resistivity",
            "rtd",
            "termocoppie",
            "si_prefix",
            "radio_freq",
        ).any(path::contains) -> "参数与换算表"
        listOf(
            "fuse",
            "switch",
            "lampadine",
            "batterie",
            "circuit_symbols",
            "porte_logiche",
            "ic_",
        ).any(path::contains) -> "元器件扩展"
        else -> "电工扩展资料"
    }

    /**
     * Results come back grouped in a fixed order: tools, articles, diagrams, questions, each
     * sorted by score.
     */
    fun search(context: Context, query: String): List<SearchContent> {
        val normalizedQuery = ElectricianSearchText.normalize(query)
        if (normalizedQuery.isBlank()) return emptyList()
        // A linked set keeps the user's own term first and stops a duplicate if a synonym equals
        // the query.
        val queries = linkedSetOf(normalizedQuery).apply {
            SEARCH_SYNONYMS[normalizedQuery]?.let(::add)
        }

        val mergedResults = mutableListOf<SearchContent>()
        // Tools are not capped; the other three groups keep at most MAX_RESULTS_PER_TYPE each.
        tools.map { item ->
            item to searchScore(queries, listOf(item.title, item.description, item.category, item.formula) + item.aliases)
        }.filter { it.second > 0 }
            .sortedByDescending { it.second }
            .forEach { (item, _) ->
            mergedResults += SearchContent("tool-${item.id}", "工具", item.title, "${item.category} · ${item.formula}", item.id)
        }
        // sortedByDescending is stable, so items with equal scores keep their load order.
        articles(context).map { item ->
            item to searchScore(queries, listOf(item.title, item.body, item.category, item.source) + item.tags)
        }.filter { it.second > 0 }
            .sortedByDescending { it.second }
            .take(MAX_RESULTS_PER_TYPE)
            .forEach { (item, _) ->
            mergedResults += SearchContent("article-${item.id}", "资料", item.title, item.category, item.id)
        }
        diagrams(context).map { item ->
            item to searchScore(queries, listOf(item.title, item.category, item.description))
        }.filter { it.second > 0 }
            .sortedByDescending { it.second }
            .take(MAX_RESULTS_PER_TYPE)
            .forEach { (item, _) ->
            mergedResults += SearchContent("diagram-${item.id}", "图册", item.title, item.category, item.id)
        }
        questions(context).map { item ->
            item to searchScore(queries, listOf(item.text, item.category, item.explanation))
        }.filter { it.second > 0 }
            .sortedByDescending { it.second }
            .take(MAX_RESULTS_PER_TYPE)
            .forEach { (item, _) ->
            mergedResults += SearchContent("question-${item.id}", "题库", item.text, "${item.category} · ${questionTypeLabel(item.type)}", item.id)
        }
        // An empty list means no item in any group scored above zero.
        return mergedResults
    }

    /**
     * For each query term the value forms give 100 on an exact match, 80 on a prefix and 60 on a
     * substring; the best term wins. For "空开", the synonym "断路器" found inside a longer form scores
     * 60.
     */
    private fun searchScore(queries: Set<String>, values: Iterable<String>): Int {
        val normalizedValues = values.flatMap(ElectricianSearchText::forms).filter(String::isNotBlank)
        // maxOfOrNull is null only for an empty query set; the Elvis then gives 0.
        return queries.maxOfOrNull { query ->
            when {
                normalizedValues.any { it == query } -> 100
                normalizedValues.any { it.startsWith(query) } -> 80
                normalizedValues.any { it.contains(query) } -> 60
                else -> 0
            }
        } ?: 0
    }

    /**
     * Not cached: each call opens the database again. Field_3 is skipped, so each row holds six
     * strings, with nulls shown as "".
     */
    fun ampacityRows(context: Context, limit: Int = 100): List<List<String>> = withDatabase(context) { db ->
        buildList {
            db.rawQuery(
                "SELECT Field_1, Field_2, Field_4, Field_5, Field_6, Field_7 FROM `载流量查询` LIMIT ?",
                arrayOf(limit.toString()),
            ).use { c ->
                while (c.moveToNext()) add((0 until c.columnCount).map { c.getString(it).orEmpty() })
            }
        }
    }

    /**
     * Opens a fresh read-only connection per call and closes it when block returns, so cursors or
     * data tied to the connection must not be kept afterward.
     */
    private fun <T> withDatabase(context: Context, block: (SQLiteDatabase) -> T): T {
        val database = ensureDatabase(context.applicationContext)
        return SQLiteDatabase.openDatabase(
            database.absolutePath,
            null,
            SQLiteDatabase.OPEN_READONLY,
        ).use(block)
    }

    // Locked like the loaders, so two threads never write the same temporary and target files.
    @Synchronized
    private fun ensureDatabase(context: Context): File {
        val directory = File(context.noBackupFilesDir, "electrician").apply { mkdirs() }
        // Stored in noBackupFilesDir, so the copy is not backed up and is rebuilt from the asset
        // whenever it is missing or fails validation.
        val target = File(directory, "superele-v$DATABASE_VERSION.dat")
        // An invalid file is deleted and rebuilt; a valid one is reused with no further copying.
        if (!target.isDatabaseValid()) {
            target.delete()
            val temporary = File(directory, "${target.name}.tmp").apply { delete() }
            // Copies into a temporary file first, so the target name only ever holds a file that
            // has passed the checksum.
            ElectricianAssetAccess.open(context, DATABASE_ASSET).use { input ->
                temporary.outputStream().use(input::copyTo)
            }
            // check throws IllegalStateException, so a bad asset makes every loader throw rather
            // than return partial data.
            check(temporary.length() > 0L && temporary.sha256() == DATABASE_SHA256) {
                "电工数据库资源校验失败"
            }
            // If renameTo fails, the temporary is copied over the target and then deleted.
            if (!temporary.renameTo(target)) {
                temporary.copyTo(target, overwrite = true)
                temporary.delete()
            }
            // Repeats the full hash, integrity and table checks on the final file.
            check(target.isDatabaseValid()) { "电工数据库完整性检查失败" }
        }
        return target
    }

    /**
     * Checks run from cheapest to costliest: file present and non-empty, then the digest, then an
     * SQLite integrity check and required tables.
     */
    private fun File.isDatabaseValid(): Boolean {
        // Hashing first means a mismatched file is never opened by SQLite.
        if (!isFile || length() == 0L || sha256() != DATABASE_SHA256) return false
        return runCatching {
            // Any exception while opening or querying is turned into false by getOrElse.
            SQLiteDatabase.openDatabase(absolutePath, null, SQLiteDatabase.OPEN_READONLY).use { db ->
                val integrityOk = db.rawQuery("PRAGMA integrity_check", null).use { cursor ->
                    cursor.moveToFirst() && cursor.getString(0).equals("ok", ignoreCase = true)
                }
                val tables = buildSet {
                    db.rawQuery("SELECT name FROM sqlite_master WHERE type='table'", null).use { cursor ->
                        while (cursor.moveToNext()) add(cursor.getString(0))
                    }
                }
                // Only five table names are required; tables read elsewhere, such as the question
                // and parameter tables, are not checked here.
                integrityOk && tables.containsAll(
                    setOf(
                        "电学知识",
                        "元器件",
                        "电路图",
                        "tiku_danxuan",
                        "tiku_panduan",
                    ),
                )
            }
        }.getOrElse { false }
    }

    /**
     * Reads the whole file into memory; each byte is formatted as two lowercase hex digits.
     */
    private fun File.sha256(): String = MessageDigest.getInstance("SHA-256")
        .digest(readBytes())
        .joinToString("") { byte -> "%02x".format(byte) }

    /**
     * Removes a leading number and separator, then keeps text up to the first question mark or
     * full stop, at most 28 characters: "12、什么是电流？……" gives "什么是电流".
     */
    private fun articleTitle(body: String): String = body
        .replace(Regex("^\\d+[、.\\s]*"), "")
        .trim()
        .substringBefore('？')
        .substringBefore('?')
        .substringBefore('。')
        .take(28)
        .ifBlank { "电学基础知识" }

    /**
     * Strips one leading A to D label with its punctuation: "B）电压" gives "电压".
     */
    private fun String.cleanQuestionOption(): String =
        replace(Regex("^[A-Da-d][、.．)）:]\\s*"), "").trim()

    /**
     * "cs_and_gate.png" becomes "and gate": the extension and a cs_ prefix are removed and
     * underscores become single spaces.
     */
    private fun readableAssetName(file: String): String = file
        .substringBeforeLast('.')
        .removePrefix("cs_")
        .replace('_', ' ')
        .replace(Regex("\\s+"), " ")
        .trim()

    /**
     * Looks up the lowercase base name first; otherwise uppercases it with underscores as spaces,
     * so "rs_485.htm" gives "RS 485".
     */
    private fun legacyFileTitle(file: String): String {
        val name = file.substringBeforeLast('.')
        return LEGACY_FILE_TITLES[name.lowercase(Locale.ROOT)] ?: name.lowercase(Locale.ROOT).replace('_', ' ').uppercase(Locale.ROOT)
    }

    private val LEGACY_FILE_TITLES = mapOf(
        "usb" to "USB 接口与引脚",
        "usb_spec" to "USB 规格速查",
        "hdmi" to "HDMI 接口与引脚",
        "displayport" to "DisplayPort 接口与引脚",
        "vga" to "VGA 接口与引脚",
        "dvi" to "DVI 接口与引脚",
        "serial" to "串行接口与引脚",
        "ethernet" to "以太网接口与引脚",
        "rj_plug" to "RJ 系列插头",
        "ampacity" to "绝缘导体载流量参考表",
        "awg" to "AWG 线规换算表",
        "resistivity" to "常用材料电阻率",
        "circuit_symbols" to "常用电路符号",
        "porte_logiche" to "逻辑门符号",
        "ic_chipdb" to "集成电路型号资料",
        "ohm_law_pie" to "欧姆定律关系图",
    )

    /**
     * Keywords are checked before the group, so a stem containing "接地" is a safety question even
     * with group 5.
     */
    private fun questionCategory(stem: String, databaseGroup: Int): String {
        val safetyWords = listOf("触电", "验电", "停电", "送电", "接地", "接零", "安全", "防护", "挂牌", "跨步电压")
        return when {
            // stem::contains is a plain substring test, so a keyword inside a longer word also
            // matches.
            safetyWords.any(stem::contains) -> "安全操作"
            databaseGroup >= 3 -> "控制与设备"
            listOf("电机", "接触器", "继电器", "变频器", "机床", "控制").any(stem::contains) -> "控制与设备"
            else -> "基础理论"
        }
    }

    /**
     * Removes whitespace and listed half- and full-width punctuation, then lowercases: "电流 是（ ）。"
     * becomes "电流是".
     */
    private fun normalizeQuestion(value: String): String =
        value.replace(Regex("[\\s，。；：、,.!?！？（）()]"), "").lowercase(Locale.ROOT)

    /**
     * The when has no else branch, so adding a QuestionType value will not compile until a label
     * is added here.
     */
    fun questionTypeLabel(type: QuestionType): String = when (type) {
        QuestionType.SINGLE -> "单选题"
        QuestionType.TRUE_FALSE -> "判断题"
        QuestionType.FILL -> "填空题"
        QuestionType.SHORT_ANSWER -> "问答题"
    }

    /**
     * Caps articles, diagrams and questions separately, so one search returns at most 600 of those
     * plus every matching tool.
     */
    private const val MAX_RESULTS_PER_TYPE = 200
}
