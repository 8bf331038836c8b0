package com.calbetra.util;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * toString() text of an object built from its instance fields.
 */
public class ObjectStrings
{
	/**
	 * "SimpleName[field=value, ...]" over the non-static fields of the object's own classes (the
	 * hierarchy up to the first java.* class). A field that cannot be read shows "?".
	 */
	public static String format(Object o) {
		if (o == null) return "null";
		List<Object> pairs = new ArrayList<Object>();
		for (Class<?> c = o.getClass(); c != null && !c.getName().startsWith("java."); c = c.getSuperclass()) {
			for (Field f : c.getDeclaredFields()) {
				if (Modifier.isStatic(f.getModifiers()) || f.isSynthetic()) continue;
				pairs.add(f.getName());
				pairs.add(read(f, o));
			}
		}
		return ToStringHelper.describe(o, pairs.toArray());
	}

	private static Object read(Field f, Object o) {
		try {
			f.setAccessible(true);
			Object v = f.get(o);
			// The object itself would recurse into this method through its own toString().
			return v == o ? ToStringHelper.describe(o) : v;
		}
		catch (ReflectiveOperationException | RuntimeException e) {
			return "?";
		}
	}
}
