/*
 * A source of one untyped value, and an instance provider that is such a source.
 */
package inject

interface ValueSource {
    fun get(): Any?
}

interface InstanceProvider : ValueSource
