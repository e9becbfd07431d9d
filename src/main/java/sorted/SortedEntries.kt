/*
 * An empty marker type for sorted entries.
 */
package sorted

class SortedEntries
