/*
 * Turns text into search keys: a normalized form and a string of lowercase initials. ASCII letters
 * and digits are kept as they are, and each GB2312 Chinese character maps to a letter through its
 * area/position code.
 */
package com.lanrania.module_custom.electrician

import java.nio.charset.Charset
import java.util.Locale

internal object ElectricianSearchText {
    private const val INITIAL_LETTERS = "ABCDEFGHJKLMNOPQRSTWXYZ"
    // GB2312 area/position codes at which each initial letter in INITIAL_LETTERS begins.
    private val boundaries = intArrayOf(
        1601, 1637, 1833, 2078, 2274, 2302, 2433, 2594, 2787, 3106, 3212, 3472, 3635,
        3722, 3730, 3858, 4027, 4086, 4390, 4558, 4684, 4925, 5249
    )

    /**
     * Example: " PE-线 (A) " becomes "pe线a".
     */
    fun normalize(value: String): String = value.trim().lowercase(Locale.ROOT)
        .replace(Regex("[\\s_\\-·/（）()]+"), "")

    fun initials(value: String): String = buildString {
        for (character in value) {
            when {
                character.isLetterOrDigit() && character.code < 128 ->
                    append(character.lowercaseChar())
                else -> firstLetter(character)?.let { append(it.lowercaseChar()) }
            }
        }
    }

    fun forms(value: String): List<String> =
        listOf(normalize(value), initials(value)).filter(String::isNotBlank).distinct()

    private fun firstLetter(character: Char): Char? {
        val bytes = character.toString().toByteArray(GB2312)
        // ASCII and other single-byte results yield no letter.
        if (bytes.size < 2) return null
        // Example: bytes 0xB0 0xA1 give (176−160)×100 + (161−160) = 1601, which matches index 0
        // and so gives A; results below 1601 return null.
        val encoded = ((bytes[0].toInt() and 255) - 160) * 100 +
            ((bytes[1].toInt() and 255) - 160)
        for (index in boundaries.indices.reversed()) {
            if (encoded >= boundaries[index]) return INITIAL_LETTERS[index]
        }
        return null
    }

    private val GB2312: Charset by lazy { Charset.forName("GB2312") }
}
