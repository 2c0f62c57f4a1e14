package com.lanrania.lib_base.mmkv

import android.content.Context
import android.content.SharedPreferences

/**
 * Key-value store behind MMKV's calls. MMKV's native library cannot load on the JVM, so the values
 * live in SharedPreferences; init is called once from the Application, as MMKV.initialize is.
 */
object MMKVUtils {
    /**
     * get and save throw until init has run, as this is lateinit.
     */
    private lateinit var preferences: SharedPreferences

    fun init(context: Context) {
        preferences = context.getSharedPreferences("mmkv_default", Context.MODE_PRIVATE)
    }

    fun get(key: String, default: Boolean): Boolean = preferences.getBoolean(key, default)

    fun save(key: String, value: Boolean) {
        // apply writes to disk in the background; the new value is readable at once.
        preferences.edit().putBoolean(key, value).apply()
    }
}
