/*
 * A single-method callback with no arguments or result, so a lambda can implement it.
 */
package consent

fun interface ConsentUpdateListener {
    fun onConsentInfoUpdateSuccess()
}
