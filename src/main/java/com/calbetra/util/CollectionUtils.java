package com.calbetra.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * List helpers that create the list on first use. Null elements are skipped, so a list built with
 * them never holds null.
 */
public class CollectionUtils
{
	public static boolean isEmpty(Collection<?> c) {
		return c == null || c.isEmpty();
	}

	/**
	 * Adds the element, creating the list when it is null; returns the list (null only when it was
	 * null and the element is null).
	 */
	public static <T> List<T> add(List<T> list, T element) {
		if (element != null) {
			if (list == null) list = new ArrayList<T>();
			list.add(element);
		}
		return list;
	}

	public static <T> List<T> addAll(List<T> list, T[] elements) {
		if (elements != null) {
			for (T e : elements)
				list = add(list, e);
		}
		return list;
	}

	public static <T> List<T> addAll(List<T> list, Collection<? extends T> elements) {
		if (elements != null) {
			for (T e : elements)
				list = add(list, e);
		}
		return list;
	}
}
