package com.elladex.android.helpers;

import com.elladex.android.interfaces.IPredicate;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Filtering over collections with an IPredicate.
 */
public class Predicate {

	/**
	 * Returns an ArrayList of the items that match, in the order of the given collection. A null
	 * collection gives an empty list.
	 */
	public static <T> Collection<T> filter(Collection<T> target, IPredicate<T> predicate) {
		Collection<T> result = new ArrayList<T>();
		if (target != null) {
			for (T element : target) {
				if (predicate.apply(element)) {
					result.add(element);
				}
			}
		}
		return result;
	}

	/**
	 * Returns the first item that matches, or null when none does (or the collection is null).
	 */
	public static <T> T select(Collection<T> target, IPredicate<T> predicate) {
		if (target != null) {
			for (T element : target) {
				if (predicate.apply(element)) {
					return element;
				}
			}
		}
		return null;
	}
}
