package authapi

interface AuthResult

class AuthException(message: String) : Exception(message) {
    var context: Any? = null
}
