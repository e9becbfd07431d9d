/*
 * Plain holders for an auth request's context and for an auth result's user, extra info and
 * context.
 */
package auth

class AuthRequest(val context: Any?)

class AuthResultHolder(val user: Any?, val additionalInfo: Any?, val context: Any?)
