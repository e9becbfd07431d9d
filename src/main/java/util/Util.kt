package util

object ArrayUtils {
    fun toList(array: Array<*>): ArrayList<Any?> = arrayListOf(*array)
}

object Checks {
    fun fail(format: String, vararg args: Any?): Nothing =
        throw AssertionError("INTERNAL ASSERTION FAILED: " + String.format(format, *args))
}
