/*
 * Player screen showing the current sound's title, with previous, play/pause and next buttons that
 * drive LocalMediaService. The service is looked up and both listener interfaces are registered in
 * onResume, then removed in onPause, so service callbacks reach this screen only between those two
 * calls. The callbacks refresh the title and the play button's label. While resumed, the activity
 * is also stored in MyApplication.mTopActivity.
 */
package com.ximalaya.subting.android.activity.play;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import com.ximalaya.subting.android.MyApplication;
import com.ximalaya.subting.android.R;
import com.ximalaya.subting.android.model.sound.SoundInfo;
import com.ximalaya.subting.android.service.play.LocalMediaService;
import com.ximalaya.subting.android.service.play.PlayListControl;
import com.ximalaya.subting.android.service.play.TingMediaPlayer;

/**
 * 播放页：当前声音的标题，上一首、播放/暂停、下一首
 */
public class PlayerActivity extends Activity implements LocalMediaService.OnPlayServiceUpdateListener,
		TingMediaPlayer.OnPlayerStatusUpdateListener {

	private TextView soundTitle;
	private Button playBtn;
	private LocalMediaService mediaService;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_player);
		soundTitle = (TextView) findViewById(R.id.sound_title);
		playBtn = (Button) findViewById(R.id.play_btn);
		// User moves pass false; TingMediaPlayer.onCompletion passes true when a sound ends.
		findViewById(R.id.prev_btn).setOnClickListener(v -> {
			if (mediaService != null) {
				mediaService.playPrev(false);
			}
		});
		findViewById(R.id.next_btn).setOnClickListener(v -> {
			if (mediaService != null) {
				mediaService.playNext(false);
			}
		});
		// Three cases: pause while playing, resume when paused, otherwise doPlay plays the current
		// sound, as after a stop.
		playBtn.setOnClickListener(v -> {
			if (mediaService == null) {
				return;
			}
			if (mediaService.isPlaying()) {
				mediaService.pause();
			} else if (mediaService.isMediaPlayerPaused()) {
				mediaService.start();
			} else {
				mediaService.doPlay();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// getInstance can return null, hence the null checks here and in each button handler.
		mediaService = LocalMediaService.getInstance(this);
		if (mediaService != null) {
			mediaService.setOnPlayServiceUpdateListener(this);
			mediaService.setOnPlayerStatusUpdateListener(this);
		}
		// Refreshed on each resume because updates sent while the screen was paused were not
		// received.
		showTitle(PlayListControl.getPlayListManager().getCurSound());
		onPlayStateChange();
		MyApplication.mTopActivity = this;
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (mediaService != null) {
			mediaService.removeOnPlayServiceUpdateListener(this);
			mediaService.removeOnPlayerUpdateListener(this);
		}
		// Checked so a value another activity has already stored is not cleared.
		if (MyApplication.mTopActivity == this) {
			MyApplication.mTopActivity = null;
		}
	}

	private void showTitle(SoundInfo sound) {
		// Null gives an empty title, which onPlayCanceled relies on.
		soundTitle.setText(sound == null ? "" : sound.title);
	}

	@Override
	public void onSoundChanged(int index) {
		// The title is read from the playlist's current sound, not looked up by index.
		showTitle(PlayListControl.getPlayListManager().getCurSound());
	}

	@Override
	public void onPlayCanceled() {
		showTitle(null);
	}

	@Override
	public void onSoundInfoChanged(int index, SoundInfo sound) {
		showTitle(sound);
	}

	@Override
	public void onPlayStateChange() {
		// The pause label shows only while playing; with no service it reads play.
		playBtn.setText(mediaService != null && mediaService.isPlaying() ? R.string.pause : R.string.play);
	}

	@Override
	public void onBufferUpdated(int percent) {
	}
}
