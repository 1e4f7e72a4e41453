/*
 * Maps a wanted duration in ms onto the two toast lengths: 2000 gives short, 2001 and up long.
 */
package com.ximalaya.subting.android.util;

import android.content.Context;
import android.widget.Toast;

public final class CustomToast {

	/** 短提示约 2 秒，更长的用长提示 **/
	public static void showToast(Context context, String text, int ms) {
		Toast.makeText(context, text, ms > 2000 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
	}
}
