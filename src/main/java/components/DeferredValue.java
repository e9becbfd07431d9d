/*
 * Holds a replaceable value source, starting with one that yields null, and a handler that by
 * default ignores new sources.
 */
package components;

import inject.ValueSource;

public class DeferredValue {
    public static final ValueSource EMPTY = () -> null;

    public interface Handler {
        void onAvailable(ValueSource source);
    }

    public Handler handler = source -> { };
    public volatile ValueSource delegate = EMPTY;
}
