package io.flutter.plugin.editing

import crash.ReportController
import results.CallResult
import spellchecker.SpellChecker

/** Holds the report controller [c] for the cached-reports continuation. */
class f_2(val c: ReportController)

/** Spell checks a text for a locale and answers the spans of misspelt words with their suggestions. */
class g_2(val checker: SpellChecker) {
    fun a(locale: String, text: String, result: CallResult) = result.success(checker.check(locale, text))
}
