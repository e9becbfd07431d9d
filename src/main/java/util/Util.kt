/*
 * Copies arrays into new lists, and raises internal assertion failures.
 */
package util

class ArrayUtils {
    companion object {
        @JvmStatic
        fun toList(array: Array<*>): ArrayList<Any?> = arrayListOf(*array)
    }
}

class Checks {
    companion object {
        /**
         * fail("bad %d", 3) throws with "INTERNAL ASSERTION FAILED: bad 3"; it never returns, so
         * it fits in expressions.
         */
        @JvmStatic
        fun fail(format: String, vararg args: Any?): Nothing =
            throw AssertionError("INTERNAL ASSERTION FAILED: " + String.format(format, *args))
    }
}
