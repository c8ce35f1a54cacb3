/*
 * Uses Class.forName, which also runs static initialization, so an error thrown there still
 * propagates instead of yielding null.
 */
package com.calrazo;

public class ReflectUtils {

	/**
	 * Loads a class by its full name; null when it is not there.
	 */
	public static Class<?> getClass(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			return null;
		}
	}
}
