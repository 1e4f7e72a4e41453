/*
 * Checks the download directory for a file named by the lowercase hex md5 of a sound's URL.
 */
package com.ximalaya.subting.android.transaction.download;

import android.content.Context;

import com.ximalaya.subting.android.AppConstants;
import com.ximalaya.subting.android.util.ToolUtil;

import java.io.File;

/**
 * 下载管理
 */
public class DownloadHandler {

	/** url 对应的文件已在下载目录中 **/
	public static boolean hasDownloaded(String url, Context context) {
		return new File(AppConstants.DOWNLOAD_DIR, ToolUtil.md5(url)).exists();
	}
}
