/*
 * Blank checks: null, empty and whitespace-only strings count as blank.
 */
package com.ximalaya.subting.android.util;

public final class Utilities {

	/** null 或只有空白 **/
	public static boolean isBlank(String str) {
		return str == null || str.trim().length() == 0;
	}

	public static boolean isNotBlank(String str) {
		return !isBlank(str);
	}
}
