/*
 * HolderCallback implements this, and MediaSessionHolder.report calls it once for each new entry.
 */
package app.core;

/**
 * A one-argument callback; what the argument and the return value mean is up to the implementer.
 */
public interface ValueCallback {
    Object invoke(Object value);
}
