/*
 * Stores the electrician module's local data on the device. Favorites, usage history, search
 * history, per-question quiz results, a saved quiz session and per-tool unit choices all go in one
 * private SharedPreferences file. Each of those methods reads the stored value, builds a new one
 * and writes it back with apply(). Circuit works are JSON files, one per id; saveWork validates
 * the circuit, adds counts and a schema version, and writes through atomicWriteWork. importWork
 * checks size and version, keeps the raw input, migrates it and then hands off to saveWork.
 */
package com.lanrania.module_custom.electrician

import android.content.Context
import android.content.SharedPreferences
import java.io.File
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class ElectricianLocalStore(context: Context) {
    private val appContext = context.applicationContext

    /**
     * Question states share this file under keys of the form "question:<id>", beside the fixed
     * keys in the companion object; wrongQuestionIds and answerStats find them by scanning all
     * keys for that prefix.
     */
    private val preferences = appContext.getSharedPreferences("electrician_product_data", Context.MODE_PRIVATE)

    /**
     * Each work is stored here as "<id>.json"; the subfolders below have no .json extension
     * themselves, so works() does not mistake them for works.
     */
    private val workFolder = File(appContext.filesDir, "electrician/works").apply { mkdirs() }

    private val workBackupFolder = File(workFolder, "backups").apply { mkdirs() }

    private val importOriginalFolder = File(workFolder, "import-originals").apply { mkdirs() }

    /**
     * Returns the new state: true when the key was just added, false when it was just removed.
     */
    fun toggleFavorite(type: String, id: String): Boolean {

        val key = "$type:$id"

        // Copied into a new set because Android requires that the set returned by getStringSet not
        // be modified in place.
        val current = preferences.getStringSet(KEY_FAVORITES, emptySet()).orEmpty().toMutableSet()

        val favorite = if (current.contains(key)) {
            current.remove(key)
            false
        } else {
            current.add(key)
            true
        }

        preferences.edit().putStringSet(KEY_FAVORITES, current).apply()

        return favorite
    }

    fun isFavorite(type: String, id: String): Boolean = preferences.getStringSet(KEY_FAVORITES, emptySet()).orEmpty().contains("$type:$id")

    fun favorites(): Set<String> = preferences.getStringSet(KEY_FAVORITES, emptySet()).orEmpty().toSet()

    /**
     * Writes only when the key was present, and returns whether it was.
     */
    fun removeFavorite(type: String, id: String): Boolean {

        val key = "$type:$id"

        val current = preferences.getStringSet(KEY_FAVORITES, emptySet()).orEmpty().toMutableSet()

        val removed = current.remove(key)

        if (removed) preferences.edit().putStringSet(KEY_FAVORITES, current).apply()

        return removed
    }

    fun clearFavorites() {
        preferences.edit().remove(KEY_FAVORITES).apply()
    }

    /**
     * Moves the matching entry to the front and raises its count: no earlier entry gives 1, an
     * earlier count of 3 gives 4, and an earlier entry stored without a count is read as 1 and
     * becomes 2.
     */
    fun recordHistory(type: String, id: String, title: String) {

        val previous = history().firstOrNull {
            it.optString("type") == type && it.optString("id") == id
        }

        val entries = history().filterNot {
            it.optString("type") == type && it.optString("id") == id
        }

        val array = JSONArray().put(
            JSONObject()
                .put("type", type)
                .put("id", id)
                .put("title", title)
                .put("time", System.currentTimeMillis())
                .put("count", (previous?.optInt("count", 1) ?: 0) + 1)
        )

        // The new entry plus at most 49 older ones
        entries.take(49).forEach(array::put)

        preferences.edit().putString(KEY_HISTORY, array.toString()).apply()
    }

    /**
     * Newest first; empty when nothing is stored or the stored text does not parse.
     */
    fun history(): List<JSONObject> = parseArray(preferences.getString(KEY_HISTORY, null))

    /**
     * Returns 0 for an item that was never recorded.
     */
    fun usageCount(type: String, id: String): Int = history().firstOrNull {
        it.optString("type") == type && it.optString("id") == id
    }?.optInt("count", 1) ?: 0

    fun removeHistory(type: String, id: String) {

        val array = JSONArray()

        history().filterNot {
            it.optString("type") == type && it.optString("id") == id
        }.forEach { array.put(it) }

        preferences.edit().putString(KEY_HISTORY, array.toString()).apply()
    }

    fun clearHistory() {
        preferences.edit().remove(KEY_HISTORY).apply()
    }

    /**
     * Blank queries are ignored; a repeated query moves to the front instead of being duplicated,
     * so ["b","a"] plus "a" becomes ["a","b"], capped at 10.
     */
    fun addSearch(query: String) {

        if (query.isBlank()) return

        val next = (listOf(query) + searchHistory().filterNot { it == query }).take(10)

        preferences.edit().putString(KEY_SEARCH, JSONArray(next).toString()).apply()
    }

    /**
     * The array holds plain strings, which parseArray wraps as {"value": ...}; this unwraps them
     * again.
     */
    fun searchHistory(): List<String> = parseArray(preferences.getString(KEY_SEARCH, null)).map {
        it.optString("value")
    }.filter { it.isNotBlank() }

    fun clearSearchHistory() {
        preferences.edit().remove(KEY_SEARCH).apply()
    }

    fun removeSearch(query: String) {
        preferences.edit().putString(
            KEY_SEARCH,
            JSONArray(searchHistory().filterNot { it == query }).toString()
        ).apply()
    }

    /**
     * The streak resets to 0 on any wrong answer, and a question counts as mastered after two
     * correct answers in a row unless it is manually retained. Example: correct, correct gives
     * streak 2 and mastered; a following wrong answer gives streak 0, not mastered, and wrong + 1.
     */
    fun recordAnswer(questionId: String, correct: Boolean) {

        val old = questionState(questionId)

        val attempts = old.optInt("attempts") + 1

        val right = old.optInt("correct") + if (correct) 1 else 0

        val wrong = old.optInt("wrong") + if (!correct) 1 else 0

        val streak = if (correct) old.optInt("streak") + 1 else 0

        val retained = old.optBoolean("manualRetain")

        val mastered = streak >= 2 && !retained

        preferences.edit().putString(
            "question:$questionId",
            JSONObject()
                .put("attempts", attempts)
                .put("correct", right)
                .put("wrong", wrong)
                .put("streak", streak)
                .put("mastered", mastered)
                .put("manualRetain", retained)
                .put("time", System.currentTimeMillis())
                .toString()
        ).apply()
    }

    /**
     * A missing key reads as "{}" and malformed text falls back to an empty object, so every
     * counter then reads as 0.
     */
    fun questionState(questionId: String): JSONObject = runCatching {
        JSONObject(preferences.getString("question:$questionId", "{}") ?: "{}")
    }.getOrDefault(JSONObject())

    /**
     * Ids of questions answered wrong at least once, most recently answered first; each state is
     * parsed again for the filter and for the sort.
     */
    fun wrongQuestionIds(): List<String> = preferences.all.keys.asSequence().filter {
        it.startsWith("question:")
    }.filter {
        questionState(it.removePrefix("question:")).optInt("wrong") > 0
    }.sortedByDescending {
        questionState(it.removePrefix("question:")).optLong("time")
    }.map { it.removePrefix("question:") }.toList()

    fun removeWrongQuestion(questionId: String) {
        preferences.edit().remove("question:$questionId").apply()
    }

    /**
     * Does nothing for questions with no wrong answers. Retaining forces mastered to false;
     * releasing recomputes it from the current streak.
     */
    fun setQuestionRetained(questionId: String, retained: Boolean) {

        val state = questionState(questionId)

        if (state.optInt("wrong") <= 0) return

        state.put("manualRetain", retained)

        state.put("mastered", !retained && state.optInt("streak") >= 2)

        state.put("time", System.currentTimeMillis())

        preferences.edit().putString("question:$questionId", state.toString()).apply()
    }

    fun unmasteredWrongQuestionIds(): List<String> = wrongQuestionIds().filterNot { id ->
        questionState(id).optBoolean("mastered")
    }

    fun saveQuizSession(session: JSONObject) {
        preferences.edit().putString(KEY_QUIZ_SESSION, session.toString()).apply()
    }

    /**
     * Null when no session is stored or the stored text does not parse.
     */
    fun quizSession(): JSONObject? = preferences.getString(KEY_QUIZ_SESSION, null)?.let {
        runCatching { JSONObject(it) }.getOrNull()
    }

    fun clearQuizSession() {
        preferences.edit().remove(KEY_QUIZ_SESSION).apply()
    }

    fun saveToolUnits(toolId: String, units: Map<String, String>) {
        preferences.edit().putString("tool_units:$toolId", JSONObject(units).toString()).apply()
    }

    /**
     * Returns an empty map when nothing is stored or the stored text does not parse.
     */
    fun toolUnits(toolId: String): Map<String, String> {

        val raw = preferences.getString("tool_units:$toolId", null) ?: return emptyMap()

        return runCatching {
            val json = JSONObject(raw)
            json.keys().asSequence().associateWith { json.optString(it) }
        }.getOrDefault(emptyMap())
    }

    /**
     * Returns (questions with any attempts or wrong answers, the sum of max(attempts, wrong) over
     * them, total correct answers).
     */
    fun answerStats(): Triple<Int, Int, Int> {

        val states = preferences.all.keys.asSequence().filter {
            it.startsWith("question:")
        }.map {
            questionState(it.removePrefix("question:"))
        }.filter {
            it.optInt("attempts") > 0 || it.optInt("wrong") > 0
        }.toList()

        return Triple(
            states.size,
            states.sumOf { maxOf(it.optInt("attempts"), it.optInt("wrong")) },
            states.sumOf { it.optInt("correct") }
        )
    }

    /**
     * Passing an existing id overwrites that work and first backs up the old file. Malformed JSON,
     * a failed schema check or a bad name all throw before anything is written.
     */
    fun saveWork(name: String, circuitJson: String, existingId: String? = null): SimulationWork {

        require(name.isNotBlank() && name.length <= ElectricianCircuitSchema.MAX_NAME_LENGTH) { "作品名称不能为空且不能超过 64 个字符" }

        val id = existingId ?: UUID.randomUUID().toString()

        val circuit = JSONObject(circuitJson)

        ElectricianCircuitSchema.validate(circuit)

        val template = circuit.optString("template", "single")
        // Parts built into each template, added on top of the user-placed ones
        val fixedParts = when (template) {
            "single" -> 4 to 3
            "double" -> 5 to 4
            "contactor" -> 6 to 5
            "motor" -> 5 to 4
            "blank" -> 2 to 0
            else -> 4 to 3
        }
        // Example: the "double" template with 3 placed components and 2 wires gives 3 + 5 = 8
        // components and 2 + 4 = 6 wires.
        val componentCount = (circuit.optJSONArray("components")?.length() ?: 0) + fixedParts.first
        val wireCount = (circuit.optJSONArray("wires")?.length() ?: 0) + fixedParts.second

        val record = JSONObject()
            .put("schemaVersion", CURRENT_WORK_SCHEMA)
            .put("id", id)
            .put("name", name)
            .put("updatedAt", System.currentTimeMillis())
            .put("componentCount", componentCount)
            .put("wireCount", wireCount)
            .put("circuit", circuit)

        // The record is written with an indent of 2; a backup is kept only when updating an
        // existing id.
        atomicWriteWork(File(workFolder, "$id.json"), record.toString(2), existingId != null)

        // The result is decoded from the in-memory record, not read back from disk.
        return decodeWork(record)
    }

    /**
     * Files that cannot be read or decoded are skipped silently; the list is sorted by updatedAt,
     * newest first.
     */
    fun works(): List<SimulationWork> = workFolder.listFiles { file ->
        file.extension == "json"
    }.orEmpty().mapNotNull { file ->
        runCatching {
            decodeWork(JSONObject(file.readText()))
        }.getOrNull()
    }.sortedByDescending { it.updatedAt }

    fun work(id: String): SimulationWork? {

        val file = File(workFolder, "$id.json")

        if (!file.exists()) return null

        return runCatching {
            decodeWork(JSONObject(file.readText()))
        }.getOrNull()
    }

    /**
     * Returns false when no such file exists.
     */
    fun deleteWork(id: String): Boolean = File(workFolder, "$id.json").delete()

    fun importWork(json: String): SimulationWork {

        // The limit is measured in encoded bytes, not characters.
        require(json.toByteArray().size <= ElectricianCircuitSchema.MAX_IMPORT_BYTES) { "作品文件不能超过 512 KB" }

        val envelope = JSONObject(json)

        val payload = ElectricianCircuitSchema.validateEnvelope(envelope)

        val schemaVersion = payload.optInt("schemaVersion", 1)

        require(schemaVersion <= CURRENT_WORK_SCHEMA) { "作品版本高于当前应用支持版本" }

        // The raw input is kept under a unique name before migration, so it survives even if a
        // later step throws.
        val original = File(
            importOriginalFolder,
            "import-${System.currentTimeMillis()}-${UUID.randomUUID()}.json"
        )

        atomicWriteWork(original, json, keepBackup = false)

        val circuit = migrateCircuit(payload, schemaVersion)

        ElectricianCircuitSchema.validate(circuit)

        // No existing id is passed, so every import gets a fresh id and never overwrites a stored
        // work.
        return saveWork(
            name = envelope.optString("name", "导入作品"),
            circuitJson = circuit.toString()
        )
    }

    /**
     * Returns the stored record text unchanged, including id, counts and schema version, or null
     * when the file is missing.
     */
    fun exportWork(id: String): String? {

        val file = File(workFolder, "$id.json")

        if (!file.exists()) return null

        return file.readText()
    }

    /**
     * Works on a copy made through its string form, so the caller's object is left unchanged.
     */
    private fun migrateCircuit(source: JSONObject, sourceVersion: Int): JSONObject {

        val circuit = JSONObject(source.toString())

        // Version 1 circuits get defaults for fields a version 2 circuit carries: a template, a
        // component rotation of 0, and wire sides fromRight = true and toRight = false.
        if (sourceVersion < 2) {
            if (circuit.optString("template").isBlank()) {
                circuit.put("template", "single")
            }
            circuit.optJSONArray("components")?.let { components ->
                for (index in 0 until components.length()) {
                    val item = components.optJSONObject(index) ?: continue
                    if (!item.has("rotation")) item.put("rotation", 0)
                }
            }
            circuit.optJSONArray("wires")?.let { wires ->
                for (index in 0 until wires.length()) {
                    val item = wires.optJSONObject(index) ?: continue
                    if (!item.has("fromRight")) item.put("fromRight", true)
                    if (!item.has("toRight")) item.put("toRight", false)
                }
            }
        }

        return circuit.apply { put("schemaVersion", CURRENT_WORK_SCHEMA) }
    }

    /**
     * Writes to a hidden temporary file in the target's folder, checks that its byte length
     * matches, optionally backs up the current target, and then replaces the target.
     */
    private fun atomicWriteWork(target: File, content: String, keepBackup: Boolean) {

        target.parentFile?.mkdirs()
        val temporary = File(target.parentFile, ".${target.name}.${UUID.randomUUID()}.tmp")

        temporary.writeText(content)

        check(temporary.length() == content.toByteArray().size.toLong()) {
            "作品数据写入不完整"
        }

        // Backups are named "<id>-<millis>.json" and trimmed to the MAX_BACKUPS most recently
        // modified files.
        if (keepBackup && target.exists()) {
            target.copyTo(
                File(workBackupFolder, "${target.nameWithoutExtension}-${System.currentTimeMillis()}.json"),
                overwrite = false
            )
            trimFolder(workBackupFolder, MAX_BACKUPS)
        }

        // If the rename fails, the content is copied over the target and the temporary file is
        // removed.
        if (!temporary.renameTo(target)) {
            temporary.copyTo(target, overwrite = true)
            temporary.delete()
        }
    }

    /**
     * getString and getJSONObject throw when id or circuit is missing, so works() and work() drop
     * such files inside runCatching.
     */
    private fun decodeWork(json: JSONObject): SimulationWork = SimulationWork(
        id = json.getString("id"),
        name = json.optString("name", "未命名作品"),
        updatedAt = json.optLong("updatedAt"),
        circuitJson = json.getJSONObject("circuit").toString(),
        componentCount = json.optInt("componentCount"),
        wireCount = json.optInt("wireCount"),
        schemaVersion = json.optInt("schemaVersion", 1)
    )

    /**
     * Keeps the `keep` most recently modified files in the folder and deletes the rest.
     */
    private fun trimFolder(folder: File, keep: Int) {

        val files = folder.listFiles().orEmpty()

        files.sortedByDescending { it.lastModified() }.drop(keep).forEach { it.delete() }
    }

    /**
     * Elements that are not objects are wrapped as {"value": text}; any parse failure yields an
     * empty list.
     */
    private fun parseArray(raw: String?): List<JSONObject> {

        if (raw.isNullOrBlank()) return emptyList()

        return runCatching {
            JSONArray(raw).let { array ->
                (0 until array.length()).map {
                    val value = array[it]
                    value as? JSONObject ?: JSONObject().put("value", value.toString())
                }
            }
        }.getOrDefault(emptyList())
    }

    private companion object {
        const val KEY_FAVORITES = "favorites"
        const val KEY_HISTORY = "history"
        const val KEY_SEARCH = "search_history"
        const val KEY_QUIZ_SESSION = "quiz_session"
        const val MAX_BACKUPS = 20
        /**
         * Written into every saved record and circuit, and used as the highest version importWork
         * accepts.
         */
        const val CURRENT_WORK_SCHEMA = 2
    }
}
