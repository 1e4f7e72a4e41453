/*
 * Single wrapper around one MediaPlayer that keeps the platform player's state in mediaPlayerState
 * and lets each call run only in the states that allow it. Changes made through setState notify
 * the registered listeners. Start, pause, stop, completion and errors also broadcast a START or
 * PAUSE action, and start posts a notification titled with the playlist's current sound.
 * installAudioSource resets the player and prepares it asynchronously. onPrepared then starts
 * playback, and onCompletion asks the owning LocalMediaService for the next sound.
 */
package com.ximalaya.subting.android.service.play;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;

import com.ximalaya.subting.android.model.sound.SoundInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 播放器：记录 MediaPlayer 的状态并通知监听者，播放时显示通知，
 * 开始与暂停（停止、结束、出错）时发出广播供听过记录计时
 */
public class TingMediaPlayer implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
		MediaPlayer.OnErrorListener, MediaPlayer.OnBufferingUpdateListener {

	/**
	 * Values follow the platform player's lifecycle in order; hasSource relies on PREPARED through
	 * COMPLETED being contiguous.
	 */
	public static final int STATE_IDLE = 0;
	public static final int STATE_INITIALIZED = 1;
	public static final int STATE_PREPARING = 2;
	public static final int STATE_PREPARED = 3;
	public static final int STATE_STARTED = 4;
	public static final int STATE_PAUSED = 5;
	public static final int STATE_STOPPED = 6;
	public static final int STATE_COMPLETED = 7;
	public static final int STATE_ERROR = 8;

	private static final int NOTIFICATION_ID = 1;
	private static final String CHANNEL_ID = "play";

	/**
	 * The single instance: getTingMediaPlayer creates it and release clears it.
	 */
	private static TingMediaPlayer tingMediaPlayer = null;

	private final Context context;
	private final MediaPlayer mediaPlayer = new MediaPlayer();
	/**
	 * Kept here because MediaPlayer exposes no getter for its state.
	 */
	public int mediaPlayerState = STATE_IDLE;
	/**
	 * The last percent from onBufferingUpdate; 0 until the first update.
	 */
	public int bufferingPercent = 0;
	/**
	 * Public and replaceable; the null checks below allow it to be set to null.
	 */
	public List<OnPlayerStatusUpdateListener> mPlayerStatusUpdateListenerList = new ArrayList<OnPlayerStatusUpdateListener>();

	public static interface OnPlayerStatusUpdateListener {
		void onPlayStateChange();
		void onBufferUpdated(int percent);
	}

	private TingMediaPlayer(Context context) {
		this.context = context;
		mediaPlayer.setOnPreparedListener(this);
		mediaPlayer.setOnCompletionListener(this);
		mediaPlayer.setOnErrorListener(this);
		mediaPlayer.setOnBufferingUpdateListener(this);
		// Runs for each new wrapper; creating a channel whose id already exists does not add a
		// second one.
		context.getSystemService(NotificationManager.class)
				.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "播放", NotificationManager.IMPORTANCE_LOW));
	}

	/**
	 * context 是使用播放器的 LocalMediaService
	 */
	public static synchronized TingMediaPlayer getTingMediaPlayer(Context context) {
		// The first context wins; later arguments are ignored until release clears the instance.
		if (tingMediaPlayer == null) {
			tingMediaPlayer = new TingMediaPlayer(context);
		}
		return tingMediaPlayer;
	}

	/**
	 * 加载 url 或文件路径，准备好后开始播放
	 */
	public void installAudioSource(String src) {
		try {
			// reset returns the player to idle from any state, so a new source can be set whatever
			// was loaded before.
			mediaPlayer.reset();
			mediaPlayer.setDataSource(src);
			// INITIALIZED then PREPARING; onPrepared later moves to PREPARED and starts.
			setState(STATE_INITIALIZED);
			mediaPlayer.prepareAsync();
			setState(STATE_PREPARING);
		} catch (Exception e) {
			// A bad path or URL is handled like a playback error: ERROR state, a PAUSE broadcast
			// and a cleared curPlaySrc.
			onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		}
	}

	public void start() {
		// In any other state the call does nothing: no broadcast and no notification.
		if (mediaPlayerState == STATE_PREPARED || mediaPlayerState == STATE_PAUSED || mediaPlayerState == STATE_COMPLETED) {
			mediaPlayer.start();
			setState(STATE_STARTED);
			sendAction("subting.action.player.START");
			showNotification();
		}
	}

	public void pause() {
		// Only a started player pauses, so a second pause sends no second PAUSE broadcast.
		if (mediaPlayerState == STATE_STARTED) {
			mediaPlayer.pause();
			setState(STATE_PAUSED);
			sendAction("subting.action.player.PAUSE");
		}
	}

	/**
	 * 清除 curPlaySrc，下次 doPlay 重新加载
	 */
	public void stop() {
		// A loaded source is stopped and must be prepared again before it can start. A source
		// still initializing or preparing is reset to idle instead.
		if (hasSource()) {
			mediaPlayer.stop();
			setState(STATE_STOPPED);
			sendAction("subting.action.player.PAUSE");
		} else if (mediaPlayerState == STATE_INITIALIZED || mediaPlayerState == STATE_PREPARING) {
			mediaPlayer.reset();
			setState(STATE_IDLE);
		}
		// Runs in every state, idle and error included.
		PlayListControl.getPlayListManager().curPlaySrc = null;
	}

	public void release() {
		// A released MediaPlayer cannot be used again; clearing the field below makes the next
		// getTingMediaPlayer build a new wrapper.
		mediaPlayer.release();
		// Set directly, so listeners are not told of this change.
		mediaPlayerState = STATE_IDLE;
		removeNotifications();
		synchronized (TingMediaPlayer.class) {
			// Cleared only if it still refers to this wrapper, so releasing an older wrapper
			// leaves a newer one in place.
			if (tingMediaPlayer == this) {
				tingMediaPlayer = null;
			}
		}
	}

	public boolean isPlaying() {
		// Without a loaded source this returns false without asking the platform player.
		return hasSource() && mediaPlayer.isPlaying();
	}

	public int getCurrentPosition() {
		// 0 while no source is loaded.
		return hasSource() ? mediaPlayer.getCurrentPosition() : 0;
	}

	public int getDuration() {
		return hasSource() ? mediaPlayer.getDuration() : 0;
	}

	/**
	 * @return 0 成功，-1 当前状态不能跳转
	 */
	public int seekTo(int msec) {
		// These are the states in which the platform player accepts a seek. The seek completes
		// asynchronously, which is why the tests run the looper before reading the position.
		if (mediaPlayerState == STATE_PREPARED || mediaPlayerState == STATE_STARTED
				|| mediaPlayerState == STATE_PAUSED || mediaPlayerState == STATE_COMPLETED) {
			mediaPlayer.seekTo(msec);
			return 0;
		}
		return -1;
	}

	/**
	 * 跳到时长的 progress/max 处
	 */
	public int seekToProgress(int progress, int max) {
		// Guards the division below.
		if (max <= 0) {
			return -1;
		}
		// Multiplied as a long so duration times progress cannot overflow int; a 3000 ms sound at
		// progress 1 of max 2 seeks to 1500 ms.
		return seekTo((int) ((long) getDuration() * progress / max));
	}

	public void removeNotifications() {
		// Cancels the one notification showNotification posts, since both use NOTIFICATION_ID.
		context.getSystemService(NotificationManager.class).cancel(NOTIFICATION_ID);
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// Each prepared source starts at once, without a separate start call.
		setState(STATE_PREPARED);
		start();
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// PAUSE ends the listened time; then the service is asked for the next sound with true,
		// unlike the false the player buttons pass.
		setState(STATE_COMPLETED);
		sendAction("subting.action.player.PAUSE");
		((LocalMediaService) context).playNext(true);
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion.
		setState(STATE_ERROR);
		sendAction("subting.action.player.PAUSE");
		// Cleared so the next play request loads the source again.
		PlayListControl.getPlayListManager().curPlaySrc = null;
		return true;
	}

	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
		// Kept for readers that come later; current listeners get the value at once.
		bufferingPercent = percent;
		if (mPlayerStatusUpdateListenerList != null) {
			for (OnPlayerStatusUpdateListener l : mPlayerStatusUpdateListenerList) {
				l.onBufferUpdated(percent);
			}
		}
	}

	// 已准备、播放、暂停、停止、结束时有声音可查询
	private boolean hasSource() {
		// PREPARED 3 through COMPLETED 7 includes STOPPED 6, so duration and position stay
		// readable after stop.
		return mediaPlayerState >= STATE_PREPARED && mediaPlayerState <= STATE_COMPLETED;
	}

	private void setState(int state) {
		// Listeners run synchronously on the caller's thread, after the field is set.
		mediaPlayerState = state;
		if (mPlayerStatusUpdateListenerList != null) {
			for (OnPlayerStatusUpdateListener l : mPlayerStatusUpdateListenerList) {
				l.onPlayStateChange();
			}
		}
	}

	private void sendAction(String action) {
		context.sendBroadcast(new Intent(action));
	}

	private void showNotification() {
		// The title is read when the notification is posted; with no current sound it is empty.
		SoundInfo sound = PlayListControl.getPlayListManager().getCurSound();
		// Posting with the same id replaces an earlier notification instead of adding one.
		context.getSystemService(NotificationManager.class).notify(NOTIFICATION_ID, new Notification.Builder(context, CHANNEL_ID)
				.setSmallIcon(android.R.drawable.ic_media_play)
				.setContentTitle(sound == null ? "" : sound.title)
				.build());
	}
}
