/*
 * Fakes form interfaces for tests with JDK dynamic proxies, so handlers and searches can read node
 * ids and settings without a real form behind them. Every call goes through one invocation
 * handler, which answers in a fixed order: the Object methods first, then the caller's answer map
 * keyed by method name, then a default chosen by return type. Because an unmapped String member
 * answers its own derived id, tests create model nodes whose ids equal those derived names, and
 * the stub and the model then agree.
 */
package com.calbetra.securities;

import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.function.Function;

/**
 * Builds the form interfaces a caller hands in (SecurityTable, SecurityWorkingArea, SecurityFields)
 * for tests: a String member answers its name less "get" (see idOf), used as the node id; any other member answers
 * from the map by name (a Function gets the arguments), else null, false or 0.
 */
public final class FormStub {

	/** The node id a String member answers: "getCurrency" gives "currency", "valueKey" stays. */
	public static String idOf(String member) {
		// Needs at least one character after a leading "get": "getX" gives "x", and so does
		// "getx".
		return member.startsWith("get") ? Character.toLowerCase(member.charAt(3)) + member.substring(4) : member;
	}

	@SuppressWarnings("unchecked")
	public static <T> T of(Class<T> type, Map<String, Object> answers) {
		return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> {
			String name = method.getName();
			// Object methods are answered before the map, so a map entry named "toString" or
			// "hashCode" never replaces them, and the proxy still works in assertion messages and
			// hash collections.
			if (name.equals("toString") && args == null) return type.getSimpleName() + " stub";
			if (name.equals("hashCode") && args == null) return System.identityHashCode(proxy);
			// Equality is identity, so a stub equals only itself.
			if (name.equals("equals") && args != null && args.length == 1) return proxy == args[0];
			if (answers.containsKey(name)) {
				Object answer = answers.get(name);
				// A Function answer gets the raw argument array, which is null for a call without
				// arguments.
				return answer instanceof Function ? ((Function<Object[], Object>) answer).apply(args) : answer;
			}
			// Only String, boolean and int returns get a default; an interface with other
			// primitive returns needs a map entry for those members, since a null cannot be
			// unboxed.
			Class<?> r = method.getReturnType();
			if (r == String.class) return idOf(name);
			if (r == boolean.class) return false;
			if (r == int.class) return 0;
			return null;
		});
	}
}
