package util.collection;

/**
 * Map whose entries are also reached by index. The framework's ArrayMap is final, so this wraps one.
 */
public final class ArrayMap<K, V> {
	private final android.util.ArrayMap<K, V> map;

	public ArrayMap() {
		this(0);
	}

	public ArrayMap(final int capacity) {
		map = new android.util.ArrayMap<K, V>(capacity);
	}

	public int size() {
		return map.size();
	}

	public K keyAt(final int index) {
		return map.keyAt(index);
	}

	public V valueAt(final int index) {
		return map.valueAt(index);
	}

	public V put(final K key, final V value) {
		return map.put(key, value);
	}

	@Override
	public String toString() {
		return map.toString();
	}
}
