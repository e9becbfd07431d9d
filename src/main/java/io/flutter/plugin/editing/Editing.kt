/*
 * Holds a report controller for later use and answers spell-check calls, passing the checker's
 * result for a locale and text straight to the call result as success.
 */
package io.flutter.plugin.editing

import crash.ReportController
import results.CallResult
import spellchecker.SpellChecker

/** Holds the report controller for the cached-reports continuation. */
class ReportControllerHolder(val controller: ReportController)

/** Spell checks a text for a locale and answers the spans of misspelt words with their suggestions. */
class SpellCheckPlugin(val checker: SpellChecker) {
    fun initiateSpellCheck(locale: String, text: String, result: CallResult) = result.success(checker.check(locale, text))
}
