/*
 * Endpoint URLs joined onto a base read once from the app.server property, so set it before this
 * class loads.
 */
package com.ximalaya.subting.android.constants;

/**
 * 服务器地址，由系统属性 app.server 指定
 */
public final class UrlConstants {

	public static final String SERVER = System.getProperty("app.server", "http://localhost:8090/");

	/** 声音详情，参数 trackId **/
	public static final String url_sound_detail = SERVER + "track/detail";

	/** 上报听过的记录 **/
	public static final String url_listened_record = SERVER + "track/listened";
}
