package com.ximalaya.subting.android;

import android.os.Environment;

/**
 * 全局常量
 */
public final class AppConstants {

	/** 下载的声音所在目录，文件名为 url 的 md5 **/
	public static final String DOWNLOAD_DIR = Environment.getExternalStorageDirectory().getPath() + "/ting/download";
}
