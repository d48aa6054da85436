// Replacement for the maker's me.android.tools utility library: Quick collection builders, written from this project's callers.
package me.android.tools;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class Quick {

	@SuppressWarnings("unchecked")
	public static <K, V> Map<K, V> map(Object... keysAndValues) {
		Map<K, V> map = new HashMap<K, V>();
		for (int i = 0; i + 1 < keysAndValues.length; i += 2)
			map.put((K) keysAndValues[i], (V) keysAndValues[i + 1]);
		return map;
	}

	@SafeVarargs
	public static <T> Set<T> set(T... items) {
		return new HashSet<T>(Arrays.asList(items));
	}
}
