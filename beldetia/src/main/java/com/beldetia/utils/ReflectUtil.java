/*
 * Reads a public static field through reflection by class and field name; get(null) works because
 * the field is static.
 */
package com.beldetia.utils;

public class ReflectUtil{
	/** The value of a public static field; throws when the class or the field is missing. */
	public static Object getField(String className,String fieldName) throws Exception{
		return Class.forName(className).getField(fieldName).get(null);
	}
}
