/*
 * Logging helpers: conditional info logs, a throw helper and the caller's file and line.
 */
package com.ximalaya.subting.android.util;

import android.util.Log;

public final class Logger {

	public static void log(String tag, String msg, boolean flag) {
		if (flag) {
			Log.i(tag, msg);
		}
	}

	public static void throwRuntimeException(String msg) {
		throw new RuntimeException(msg);
	}

	/** 调用处的文件与行号 **/
	public static String getLineInfo() {
		// Frame 0 is getLineInfo itself, so frame 1 is its caller.
		StackTraceElement caller = new Throwable().getStackTrace()[1];
		return " (" + caller.getFileName() + ":" + caller.getLineNumber() + ")";
	}
}
