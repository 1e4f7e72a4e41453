/*
 * Application start: creates the preferences singleton and starts the local playback service.
 */
package com.ximalaya.subting.android;

import android.app.Activity;
import android.app.Application;

import com.ximalaya.subting.android.service.play.LocalMediaService;
import com.ximalaya.subting.android.util.SharedPreferencesUtil;

public class MyApplication extends Application {

	/** 当前在前台的页面 **/
	public static Activity mTopActivity;

	@Override
	public void onCreate() {
		super.onCreate();
		// Made here first so later getInstance(null) calls get this instance rather than null.
		SharedPreferencesUtil.getInstance(this);
		LocalMediaService.startLocalMediaService(this);
	}
}
