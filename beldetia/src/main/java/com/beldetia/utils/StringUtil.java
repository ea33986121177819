/*
 * Treats a null string and one of length zero alike.
 */
package com.beldetia.utils;

public class StringUtil{
	public static boolean isNullOrEmpty(String value){
		return value==null||value.isEmpty();
	}
}
