// Stand-in for the device's spell-checker service: a word list per locale; a word it lacks is misspelt, and
// the listed words one edit away are its suggestions.
package spellchecker

import kotlin.math.abs

class SpellChecker(private val words: Map<String, Set<String>>) {
    /** The spans of misspelt words: `startIndex`, `endIndex` (inclusive) and `suggestions`. */
    fun check(locale: String, text: String): List<Map<String, Any>> {
        val dictionary = words[locale] ?: throw IllegalStateException("No spell checker for $locale")
        return Regex("\\p{L}+").findAll(text).filter { it.value.lowercase() !in dictionary }.map { word ->
            mapOf("startIndex" to word.range.first, "endIndex" to word.range.last,
                "suggestions" to dictionary.filter { oneEditAway(it, word.value.lowercase()) })
        }.toList()
    }

    private fun oneEditAway(a: String, b: String): Boolean {
        if (abs(a.length - b.length) > 1) return false
        val prefix = a.commonPrefixWith(b).length
        val s = a.substring(prefix)
        val t = b.substring(prefix)
        return s.drop(1) == t.drop(1) || s.drop(1) == t || s == t.drop(1)
    }
}
