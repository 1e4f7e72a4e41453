/*
 * Measures how long each sound was played and reports it to the server whenever the player
 * switches sounds. A single instance, created on the first getSoundListenRecord call, registers a
 * broadcast receiver for the player's CHANGE_SOUND, START and PAUSE actions. The receiver adds up
 * listened seconds in time, using lastTime as the start of the running segment. On a sound change
 * it copies the intent extras into the fields and calls soundListenAction, which sends them on a
 * background thread together with an rk token kept in shared preferences. removeReceivers
 * unregisters the receiver.
 */
package com.ximalaya.subting.android.service.play;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.ximalaya.subting.android.constants.UrlConstants;
import com.ximalaya.subting.android.util.HttpUtil;
import com.ximalaya.subting.android.util.Logger;
import com.ximalaya.subting.android.util.SharedPreferencesUtil;

import java.util.HashMap;

/**
 * 用来记录听过的声音
 * 记录某一首声音最近播放长度
 * @className SoundListenRecord
 *
 */
public class SoundListenRecord {

	/**
	 * volatile makes the double-checked creation in getSoundListenRecord publish a fully built
	 * instance.
	 */
	private volatile static SoundListenRecord soundListenRecordManager = null;

	private final static Object INSTANCE_LOCK = new Object();
	
	/** 上一首声音id **/
	private long lastTrackId = 0;
	/** 当前声音id **/
	private long currentTrackId = 0;
	/** 记录听过时间  (秒)**/
	private float listenedTime = 0;
	/** 记录听过进度  **/
	private float listenedPosistion = 0;
	
	/**
	 * Holds the context from the first getSoundListenRecord call; contexts passed by later callers
	 * are ignored.
	 */
	private Context appContext = null;
	
	/**
	 * Start of the current playing segment in milliseconds, or 0 while paused; because it starts
	 * at construction time, a sound change before any START counts from creation.
	 */
	private long lastTime = System.currentTimeMillis();//上次播放的时间
	/**
	 * Whole seconds gathered for the current sound; each segment is truncated separately, so two
	 * 2.9-second segments add 4, not 5.
	 */
	private long time = 0;//听过的时间
	
	private boolean isRegistered = false;//是否注册了广播
	protected BroadcastReceiver mPlayerEvtReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String intentAction = intent.getAction();
			if(intentAction.equals("subting.action.player.CHANGE_SOUND")){
				//正在播放时累计本次播放时长
				if(lastTime != 0){
					// Example: START at 0 ms and PAUSE at 7500 ms add 7; START at 10000 ms and
					// CHANGE_SOUND at 12900 ms add 2, so listenedTime is 9.
					time += (System.currentTimeMillis() - lastTime)/1000;
				}
				listenedPosistion=intent.getIntExtra("position1",0);
				lastTrackId=intent.getLongExtra("trackId1",0);
				currentTrackId=intent.getLongExtra("trackId2",0);
				listenedTime = time;
				soundListenAction();
				// Reset after the report so the new sound starts from zero, with lastTime set to
				// now.
				time = 0;
				lastTime = System.currentTimeMillis();
			}else if(intentAction.equals("subting.action.player.START")){
				lastTime = System.currentTimeMillis();
			}else if(intentAction.equals("subting.action.player.PAUSE")){
				if(lastTime != 0){
					time += (System.currentTimeMillis() - lastTime)/1000;
				}
				lastTime = 0;
			}
		}
	};
	
	
	/**
	 * 得到单例
	 * @param appContext
	 * @return
	 */
	public static final SoundListenRecord getSoundListenRecord(Context appContext) {
		if (soundListenRecordManager == null) {
			synchronized (INSTANCE_LOCK) {
				if (soundListenRecordManager == null) {
					soundListenRecordManager = new SoundListenRecord(appContext);
				}
			}
		}
		return soundListenRecordManager;
	}
	
	/**
	 * 构造方法
	 * @param appContext
	 */
	private SoundListenRecord(Context appContext){
		this.appContext = appContext;
		registerReceivers();
	}
	
	/**
	 * 切换声音时上报听过的记录
	 */
	private void soundListenAction(){
		// Reports only while a playlist exists, and the HTTP call runs on its own thread, not on
		// the receiver's.
		// 上报线程读取这次切换时的值，下一次切换不会改写
		final long lastTrackId = this.lastTrackId, currentTrackId = this.currentTrackId;
		final float listenedTime = this.listenedTime, listenedPosistion = this.listenedPosistion;
		if(PlayListControl.getPlayListManager().playlist != null){
			new Thread(){
				@Override
				public void run() {
					try {
						SharedPreferencesUtil sharedPre = SharedPreferencesUtil.getInstance(appContext);
						// rk comes from the previous successful response, so each report carries
						// the token the server issued for the one before; an empty value is not
						// sent.
						String rk = sharedPre.getString("lastRk");
						HashMap<String,String> params=new HashMap<String,String>();
						params.put("lastTrackId", lastTrackId+"");
						params.put("listenedTime", listenedTime+"");
						params.put("listenedPosistion", listenedPosistion+"");
						params.put("currentTrackId", currentTrackId+"");
						
						if(!"".equals(rk)){
							params.put("lastRk", rk);
						}
						
						String result=new HttpUtil(appContext).executeGet(UrlConstants.url_listened_record
						, params);
						if(result!=null){
							JSONObject jsonObject=JSON.parseObject(result);
							// The stored token is only replaced when ret is "0" and the new rk is
							// non-empty; failures and exceptions leave it unchanged.
							if("0".equals(jsonObject.getString("ret"))){
								String newRk = jsonObject.getString("rk");
								if(newRk != null && !"".equals(newRk)){
									sharedPre.saveString("lastRk", newRk);
								}
								Logger.log("SoundListenRecord", "记录听过的soundsname：" + "记录听过的lastTrackId："+lastTrackId+"记录听过的listenedTime："+listenedTime+"记录听过的listenedPosistion："+listenedPosistion+"记录听过的currentTrackId："+currentTrackId, true);
								
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}.start();
		}
	}
	
	/**
	 * 注册广播接收者
	 */
	private void registerReceivers(){
		if(appContext != null){
			IntentFilter filter = new IntentFilter();
			filter.addAction("subting.action.player.CHANGE_SOUND");
			filter.addAction("subting.action.player.START");
			filter.addAction("subting.action.player.PAUSE");
			appContext.registerReceiver(mPlayerEvtReceiver, filter);
			// Registration only happens here, from the constructor, and only with a non-null
			// context.
			isRegistered = true;
		}
	}
	
	/**
	 * 解除广播
	 */
	public void removeReceivers(){
		if(appContext != null){
			// isRegistered prevents a second unregisterReceiver call, which Android rejects with
			// an exception for a receiver that is not registered.
			if(isRegistered){
				appContext.unregisterReceiver(mPlayerEvtReceiver);
				isRegistered = false;
			}
		}
	}
}
