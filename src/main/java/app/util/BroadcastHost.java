package app.util;

/**
 * Marks the owner of a BroadcastDispatcher.
 */
public interface BroadcastHost {
}
