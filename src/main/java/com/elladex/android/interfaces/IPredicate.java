package com.elladex.android.interfaces;

/**
 * A test on one item, used by Predicate.filter and Predicate.select.
 */
public interface IPredicate<T> {
	boolean apply(T type);
}
