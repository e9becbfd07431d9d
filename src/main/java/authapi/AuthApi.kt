/*
 * An auth exception with a message and a context that can be attached after it is built.
 */
package authapi

class AuthException(message: String) : Exception(message) {
    var context: Any? = null
}
