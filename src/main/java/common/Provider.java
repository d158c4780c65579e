package common;

/**
 * Supplies a value on each call.
 */
public interface Provider<T> {
	T get();
}
