/*
 * Hashes UTF-8 text with MD5 into 32 lowercase hex characters, used to name downloaded files.
 */
package com.ximalaya.subting.android.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class ToolUtil {

	/** 小写十六进制的 md5 **/
	public static String md5(String str) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(str.getBytes(StandardCharsets.UTF_8))) {
				// %02x pads each byte to two digits and formats a negative byte as unsigned, so -1
				// gives ff.
				sb.append(String.format("%02x", b));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform must provide MD5, so this is not expected.
			throw new IllegalStateException(e);
		}
	}
}
