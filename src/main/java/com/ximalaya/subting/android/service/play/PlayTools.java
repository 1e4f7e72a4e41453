/*
 * Static entry points that start playback and keep play-state icons in step with the media
 * service. The gotoPlay variants check their arguments and usually network reachability, hand the
 * sounds to the PlayListControl playlist manager with installPlaylist, then either tell a running
 * LocalMediaService to play or start the service, and finally bring PlayerActivity to the front.
 * gotoPlayWithoutUrl first resolves the track's details, either from the manager's details cache
 * or with LoadSoundDetailAndPlay. The two showPlayState methods read the service's state number
 * and drive an ImageView and an AnimationDrawable from it.
 */
package com.ximalaya.subting.android.service.play;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.ximalaya.subting.android.R;
import com.ximalaya.subting.android.activity.play.PlayerActivity;
import com.ximalaya.subting.android.model.sound.SoundDetails;
import com.ximalaya.subting.android.model.sound.SoundInfo;
import com.ximalaya.subting.android.util.CustomToast;
import com.ximalaya.subting.android.util.Logger;
import com.ximalaya.subting.android.util.NetworkUtils;
import com.ximalaya.subting.android.util.Utilities;

import java.util.ArrayList;
import java.util.List;

/**
 * 播放工具类
 * @className PlayTools
 *
 */
public final class PlayTools {
	
	/**
	 * 开始播放列表中相应位置的声音
	 * 
	 * @param sounds 要播放的声音列表
	 * @param position 要播放声音的在列表中位置（0-）
	 * @param appContext appContext必须是activity的context
	 */
	public final static void gotoPlay(List<SoundInfo> sounds, int position, Context appContext) {
		// An empty list or an index outside 0..size-1 ends the call silently; with three sounds,
		// only positions 0, 1 and 2 go on.
		if(sounds == null || sounds.size() <= 0 || position < 0 || position >= sounds.size()){
			return;
		}
		if(appContext == null) {
			return;
		}
		// Network is checked before the playlist is installed, so an offline call leaves the
		// current playlist as it was and only shows a toast.
		if(NetworkUtils.isNetworkAvaliable(appContext.getApplicationContext())){
			// A false return from installPlaylist aborts before the service or the activity is
			// touched.
			if (!PlayListControl.getPlayListManager().installPlaylist(sounds, position, appContext)) {
				return;
			}
			LocalMediaService mediaService = LocalMediaService.getInstance(appContext);
			//服务未运行时先启动服务，启动失败则提示
			if(mediaService == null) {
				// After a fresh service start, doPlay is not called here; only the running-service
				// branch passes the position directly.
				if (!LocalMediaService.startLocalMediaService(appContext.getApplicationContext())){
					Toast.makeText(appContext, "多媒体服务启动失败，请重启应用或者设备" ,Toast.LENGTH_SHORT).show();
					return;
				}
			} else {
				mediaService.doPlay(position);
			}
			// REORDER_TO_FRONT plus SINGLE_TOP reuse an existing PlayerActivity instead of
			// stacking a new one.
			Intent intent = new Intent(appContext, PlayerActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			// startActivity is only called with an Activity context, because without
			// FLAG_ACTIVITY_NEW_TASK a non-activity context cannot start an activity; any other
			// context goes to Logger.throwRuntimeException.
			if(appContext instanceof Activity) {
				appContext.startActivity(intent);
			} else {
				Logger.throwRuntimeException("gotoPlay 方法必须在ui线程中调用 且 appContext必须是activity的context" + Logger.getLineInfo());
			}
		}else{
			CustomToast.showToast(appContext, "网络不给力", 1000);
		}
	}
	
/**
 * Same sequence as the list gotoPlay but without the network check, so it also runs offline.
 */
public final static void gotoPlayLocals(List<SoundInfo> sounds, int position, Context appContext) {
		
		if(sounds == null || sounds.size() <= 0 || position < 0 || position >= sounds.size()){
			return;
		}
		
		if(appContext == null) {
			return;
		}
		if (!PlayListControl.getPlayListManager().installPlaylist(sounds, position, appContext)) {
			return;
		}
		LocalMediaService mediaService = LocalMediaService.getInstance(appContext);
		
		//服务未运行时先启动服务，启动失败则提示
		if(mediaService == null) {
			if (!LocalMediaService.startLocalMediaService(appContext.getApplicationContext())){
				Toast.makeText(appContext, "多媒体服务启动失败，请重启应用或者设备" ,Toast.LENGTH_SHORT).show();
				return;
			}
		} else {
			mediaService.doPlay(position);
		}
		Intent intent = new Intent(appContext, PlayerActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		if(appContext instanceof Activity) {
			appContext.startActivity(intent);
		} else {
			Logger.throwRuntimeException("gotoPlay 方法必须在ui线程中调用 且 appContext必须是activity的context" + Logger.getLineInfo());
		}
	}
	
	
	/**
	 * 播放单独一首歌
	 * @param sound 单独一首歌曲
	 * @param appContext appContext必须是activity的context
	 */
	public final static void gotoPlay(SoundInfo sound, Context appContext){
		// Because && binds tighter than ||, the sound is rejected only when both playUrl32 and
		// playUrl64 are blank; one URL is enough.
		if((null == sound) || Utilities.isBlank(sound.playUrl32) && Utilities.isBlank(sound.playUrl64) || appContext == null){
			return ;
		}
		if(NetworkUtils.isNetworkAvaliable(appContext.getApplicationContext())){
			// The single sound becomes a one-item playlist at index 0, and a running service is
			// told doPlay() without a position.
			List<SoundInfo> sounds = new ArrayList<SoundInfo>();
			sounds.add(sound);
			
			if (!PlayListControl.getPlayListManager().installPlaylist(sounds, 0, appContext)) {
				return;
			}
			LocalMediaService mediaService = LocalMediaService.getInstance(appContext);
			if(mediaService == null) {
				
				if (!LocalMediaService.startLocalMediaService(appContext.getApplicationContext())){
					Toast.makeText(appContext, "多媒体服务启动失败，请重启应用或者设备" ,Toast.LENGTH_SHORT).show();
					return;
				}
			} else {
				mediaService.doPlay();
			}
			Intent intent = new Intent(appContext, PlayerActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			if(appContext instanceof Activity) {
				appContext.startActivity(intent);
			} else {
				Logger.throwRuntimeException("gotoPlay 方法必须在ui线程中调用 且 appContext必须是activity的context" + Logger.getLineInfo());
			}
		}else{
			CustomToast.showToast(appContext, "网络不给力", 1000);
		}
		
		
	}

	/**
	 * 播放播放url地址为空的声音
	 * 先查看缓存是否有声音详情，如果有则直接取缓存播放，如果没有则获取声音详情，获取到之后播放
	 * @param sound
	 * @param appContext appContext必须是activity的context
	 */
	public final static void gotoPlayWithoutUrl(SoundInfo sound, Context appContext) {
		if(sound == null) {
			return;
		}
		if(sound.trackId <= 0 || appContext == null){
			return ;
		}
		if(!NetworkUtils.isNetworkAvaliable(appContext.getApplicationContext())){
			CustomToast.showToast(appContext, "网络不给力", 1000);
			return ;
		}
		// A cached SoundDetails for this trackId is turned into a SoundInfo and passed to
		// gotoPlay, which repeats the network and URL checks.
		if(PlayListControl.getPlayListManager().details.containsKey(sound.trackId)){
			SoundDetails soundDetails = PlayListControl.getPlayListManager().details.get(sound.trackId);
			SoundInfo cachedSound = new SoundInfo(soundDetails);
			gotoPlay(cachedSound, appContext);
		}else{//获取播放地址
			// On a cache miss, the details are fetched asynchronously by LoadSoundDetailAndPlay
			// with the caller's context.
			new LoadSoundDetailAndPlay(appContext).execute(sound);
		}
	}


	/**
	 * 只做页面跳转
	 * 
	 * @param activity
	 */
	public final static void startPlay(Activity activity) {
		// Unlike gotoPlay, only REORDER_TO_FRONT is set, and the playlist and the service are left
		// alone.
		Intent intent = new Intent(activity, PlayerActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		activity.startActivity(intent);
	}


	/**
	 * 显示播放状态
	 * @param playStateView
	 * @param animaDrawable
	 * @param appContext
	 */
	public final static void showPlayState(ImageView playStateView, AnimationDrawable animaDrawable, Context appContext) {
		// 播放状态的图标显示问题
		if (playStateView == null || animaDrawable == null) {
			return;
		}
		// A missing service instance is treated like the stopped state.
		LocalMediaService mediaService = LocalMediaService.getInstance(appContext);
		if (mediaService == null) {
			playStateView.setVisibility(View.INVISIBLE);
		} else {
			// A state other than 0, 1 or 2 leaves the view as it is.
			switch (mediaService.getPlayServiceState()) {
			case 0:// 停止
				playStateView.setVisibility(View.INVISIBLE);
				break;
			case 1:// 播放
				playStateView.setVisibility(View.VISIBLE);
				playStateView.setImageDrawable(animaDrawable);
				// stop comes before start so the animation restarts, since start on an already
				// running AnimationDrawable does nothing.
				animaDrawable.stop();
				animaDrawable.start();
				break;
			case 2:// 准备
				playStateView.setVisibility(View.VISIBLE);
				playStateView.setImageResource(R.drawable.next_btn_selector_finding);
				animaDrawable.stop();
				break;
			}
		}
	}


	/**
	 * 显示播放状态的动画（主页播放状态）
	 * @param playStateView
	 * @param animaDrawable
	 * @param appContext
	 */
	public final static void showPlayStateAtMain(ImageView playStateView,
			AnimationDrawable animaDrawable, Context appContext) {
		// 播放状态的图标显示问题
		if (playStateView == null || animaDrawable == null) {
			return;
		}
		// Unlike showPlayState, visibility and image are never changed here; only the animation is
		// stopped or restarted.
		LocalMediaService mediaService = LocalMediaService.getInstance(appContext);
		if (mediaService == null) {
			animaDrawable.stop();
		} else {
			switch (mediaService.getPlayServiceState()) {
			case 0:// 停止
			case 2:// 准备
				animaDrawable.stop();
				break;
			case 1:// 播放
				animaDrawable.stop();
				animaDrawable.start();
				break;
			}
		}

	}
}
