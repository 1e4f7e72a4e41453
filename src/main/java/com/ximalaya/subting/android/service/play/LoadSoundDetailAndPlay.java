/*
 * Background task that fetches one track's details by id, caches them in the playlist manager's
 * details map and then plays the track on the main thread. Only the first argument is read. No
 * reply, or a ret other than "0", returns null, and then nothing is cached or played.
 */
package com.ximalaya.subting.android.service.play;

import android.content.Context;
import android.os.AsyncTask;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.ximalaya.subting.android.constants.UrlConstants;
import com.ximalaya.subting.android.model.sound.SoundDetails;
import com.ximalaya.subting.android.model.sound.SoundInfo;
import com.ximalaya.subting.android.util.HttpUtil;

import java.util.HashMap;

/**
 * 获取声音详情，缓存后播放
 */
public class LoadSoundDetailAndPlay extends AsyncTask<SoundInfo, Void, SoundDetails> {

	private final Context context;

	public LoadSoundDetailAndPlay(Context context) {
		this.context = context;
	}

	@Override
	protected SoundDetails doInBackground(SoundInfo... sounds) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("trackId", sounds[0].trackId + "");
		String result = new HttpUtil(context).executeGet(UrlConstants.url_sound_detail, params);
		if (result == null) {
			return null;
		}
		JSONObject jsonObject = JSON.parseObject(result);
		if (!"0".equals(jsonObject.getString("ret"))) {
			return null;
		}
		SoundDetails details = jsonObject.toJavaObject(SoundDetails.class);
		// Cached before returning, so a later request for this track can play from the cache
		// without a new request.
		PlayListControl.getPlayListManager().details.put(details.trackId, details);
		return details;
	}

	@Override
	protected void onPostExecute(SoundDetails details) {
		if (details != null) {
			// Runs on the main thread; gotoPlay receives a new SoundInfo built from the details.
			PlayTools.gotoPlay(new SoundInfo(details), context);
		}
	}
}
