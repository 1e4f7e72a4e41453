/*
 * Robolectric tests that drive each playback job end to end, through PlayTools, LocalMediaService,
 * the playlist and TingMediaPlayer, as the app joins them. Each test starts from PlayTestBase's
 * running service, an activity and a local HTTP server whose records list holds the listened
 * reports it receives. By the assertions, sounds(n) builds sounds with track ids from 101 and
 * titles from "sound 1", and play(n, i) plays sound i of n. run(ms) lets that much play time pass,
 * so the media players prepare, play and finish.
 */
package com.ximalaya.subting.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.ximalaya.subting.android.activity.play.PlayerActivity;
import com.ximalaya.subting.android.model.sound.SoundInfo;
import com.ximalaya.subting.android.service.play.LocalMediaService;
import com.ximalaya.subting.android.service.play.PlayListControl;
import com.ximalaya.subting.android.service.play.PlayTools;
import com.ximalaya.subting.android.service.play.TingMediaPlayer;
import com.ximalaya.subting.android.util.SharedPreferencesUtil;
import com.ximalaya.subting.android.util.ToolUtil;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;
import java.util.Map;

/** One test a job, through PlayTools, the service and the player as the app joins them. */
public class PlayJobsTest extends PlayTestBase {

	@Test
	public void playsAListFromAPosition() {
		// Index 1 of three is track 102, and the player screen is launched.
		play(3, 1);
		assertEquals(102, playlist().getCurSound().trackId);
		assertTrue(service.isPlaying());
		assertEquals(PlayerActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void playsDownloadedSoundsOffline() throws Exception {
		List<SoundInfo> sounds = sounds(2);
		// Only the second sound is downloaded; offline, it must play from the file named by the
		// md5 of its playUrl64.
		download(sounds.get(1));
		goOffline();
		PlayTools.gotoPlayLocals(sounds, 1, activity);
		run(100);
		assertEquals(AppConstants.DOWNLOAD_DIR + "/" + ToolUtil.md5(sounds.get(1).playUrl64), playlist().curPlaySrc);
		assertTrue(service.isPlaying());
	}

	@Test
	public void playsOneSound() {
		// A single sound becomes a one-item playlist.
		PlayTools.gotoPlay(sounds(1).get(0), activity);
		run(100);
		assertEquals(1, playlist().getSize());
		assertTrue(service.isPlaying());
		assertEquals(PlayerActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void playsASoundWithoutUrlFromTheServerThenFromTheCache() {
		// No URL is set, so the details must first come from the server's track detail reply.
		SoundInfo sound = new SoundInfo();
		sound.trackId = 103;
		PlayTools.gotoPlayWithoutUrl(sound, activity);
		run(100);
		assertTrue(service.isPlaying());
		assertEquals("http://localhost/sound/103_64.mp3", playlist().curPlaySrc);
		assertEquals("午后新闻", playlist().details.get(103L).title);

		// Stop clears curPlaySrc; the second call has no run() before its assertion, so the source
		// must be set synchronously from the details cache.
		service.stopPlayTask();
		PlayTools.gotoPlayWithoutUrl(sound, activity);
		// no request: the cached details play at once
		assertEquals("http://localhost/sound/103_64.mp3", playlist().curPlaySrc);
	}

	@Test
	public void playerScreenShowsAndControlsTheSound() {
		play(3, 0);
		// Built from the intent PlayTools started, so onResume registers the screen with the
		// service.
		PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, nextStartedActivity()).setup().get();
		TextView title = player.findViewById(R.id.sound_title);
		Button playButton = player.findViewById(R.id.play_btn);
		assertEquals("sound 1", title.getText().toString());
		// The pause label shows because sound 1 is playing.
		assertEquals("暂停", playButton.getText().toString());

		// Next moves to sound 2, and onSoundChanged updates the title.
		player.findViewById(R.id.next_btn).performClick();
		run(100);
		assertEquals("sound 2", title.getText().toString());
		// The button pauses while playing.
		playButton.performClick();
		assertTrue(service.isMediaPlayerPaused());
		assertEquals("播放", playButton.getText().toString());

		// startPlay opens the player screen from the given activity.
		PlayTools.startPlay(player);
		assertEquals(PlayerActivity.class.getName(), shadowOf(player).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void showsThePlayState() {
		ImageView icon = new ImageView(activity);
		AnimationDrawable animation = new AnimationDrawable();
		animation.addFrame(new ColorDrawable(), 100);
		animation.addFrame(new ColorDrawable(), 100);
		// With nothing played, the icon is hidden.
		PlayTools.showPlayState(icon, animation, activity);
		assertEquals(View.INVISIBLE, icon.getVisibility());

		play(1, 0);
		PlayTools.showPlayState(icon, animation, activity);
		assertEquals(View.VISIBLE, icon.getVisibility());
		assertSame(animation, icon.getDrawable());
		assertTrue(animation.isRunning());

		// When paused, a static drawable replaces the animation, which stops.
		service.pause();
		PlayTools.showPlayState(icon, animation, activity);
		assertEquals(R.drawable.next_btn_selector_finding, shadowOf(icon.getDrawable()).getCreatedFromResId());
		assertFalse(animation.isRunning());

		service.start();
		// The main-thread variant ends in the same running state.
		PlayTools.showPlayStateAtMain(icon, animation, activity);
		assertTrue(animation.isRunning());
	}

	@Test
	public void controlsPlayback() {
		play(2, 0);
		// The play service state is 1 while playing and 2 while paused, as asserted below.
		assertEquals(1, service.getPlayServiceState());
		assertEquals(3000, service.getDuration());
		assertEquals("http://localhost/sound/101_64.mp3", service.getCurrentUrl());
		// The media lasts 3000 ms, so progress 1 of 2 seeks to 1500 ms; the position changes only
		// after run(0).
		assertTrue(service.seekToProgress(1, 2));
		run(0);
		assertEquals(1500, service.getCurPosition());
		assertTrue(service.seekToPosition(1000));
		run(0);
		assertEquals(1000, service.getCurPosition());

		service.pause();
		assertTrue(service.isMediaPlayerPaused());
		assertEquals(2, service.getPlayServiceState());
		service.start();
		assertTrue(service.isPlaying());

		NotificationManager notifications = app.getSystemService(NotificationManager.class);
		// android.title is the extras key Notification.Builder uses for the content title.
		assertEquals("sound 1", shadowOf(notifications).getAllNotifications().get(0).extras.getString("android.title"));
		// stopPlayTask stops the player and removes the notification; doPlay then loads the sound
		// again.
		service.stopPlayTask();
		assertEquals(TingMediaPlayer.STATE_STOPPED, service.getMediaPlayerState());
		assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
		service.doPlay();
		run(100);
		assertTrue(service.isPlaying());
	}

	@Test
	public void movesInThePlaylistAndOnAtASoundsEnd() {
		play(3, 0);
		// In the default mode, next from index 0 is 1 and previous returns to 0.
		assertEquals(1, service.playNext(false));
		assertEquals(0, service.playPrev(false));
		// Switching to index 2 broadcasts CHANGE_SOUND with the old track as trackId1 and the new
		// one as trackId2.
		service.playSwitchTo(2);
		run(100);
		Intent change = lastChangeSound();
		assertEquals(101, change.getLongExtra("trackId1", 0));
		assertEquals(103, change.getLongExtra("trackId2", 0));

		// The 3000 ms sound at index 2 ends, play moves on, wraps to index 0 and starts again.
		run(3000);
		assertEquals(0, playlist().curIndex);
		assertTrue(service.isPlaying());
		// doPlay with an index sets that sound's URL as the source at once.
		service.doPlay(1);
		assertEquals("http://localhost/sound/102_64.mp3", playlist().curPlaySrc);
	}

	/**
	 * Broadcasts are scanned in order, so the latest CHANGE_SOUND wins; null if none was sent.
	 */
	private Intent lastChangeSound() {
		Intent last = null;
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			if ("subting.action.player.CHANGE_SOUND".equals(intent.getAction())) {
				last = intent;
			}
		}
		return last;
	}

	@Test
	public void keepsThePlaylist() {
		List<SoundInfo> sounds = sounds(3);
		assertTrue(playlist().installPlaylist(sounds, 2, activity));
		assertEquals(3, playlist().getSize());
		assertEquals(sounds.get(2), playlist().getCurSound());
		// A new object with the same track id, so it equals the current sound.
		SoundInfo renamed = sounds(3).get(2);
		renamed.title = "new title";
		playlist().updateCurSoundInfo(2, renamed);
		assertEquals("new title", playlist().get(2).title);

		service.doPlay();
		run(100);
		// The service's logout stops playback but keeps the list; the playlist's own
		// releaseOnLogout empties it.
		LocalMediaService.releaseOnLogout();
		assertFalse(service.isPlaying());
		assertEquals(3, playlist().getSize());
		PlayListControl.releaseOnLogout();
		assertEquals(0, playlist().getSize());
		assertNull(playlist().getCurSound());
	}

	@Test
	public void tellsItsListeners() {
		// Heard records one entry per callback, in order.
		Heard heard = new Heard();
		service.setOnPlayServiceUpdateListener(heard);
		service.setOnPlayerStatusUpdateListener(heard);
		play(2, 1);
		service.updateOnSoundInfoModified(1, playlist().getCurSound());
		service.removeOnPlayerUpdateListener(heard);
		service.stopPlayTask();
		// A cancel as play begins, the change to index 1, states 1 to 4 (INITIALIZED, PREPARING,
		// PREPARED, STARTED), the info update, then the cancel from stop; there is no state entry
		// after stop because that listener was removed.
		assertEquals(List.of("canceled", "changed 1", "state 1", "state 2", "state 3", "state 4", "info sound 2", "canceled"), heard);
	}

	@Test
	public void recordsWhatWasListenedTo() throws Exception {
		play(3, 0);
		// of the two wall-clock seconds, only the one after start() counts
		service.pause();
		run(0);
		Thread.sleep(1100);
		service.start();
		run(0);
		Thread.sleep(1100);
		service.playNext(false);
		// Moving on reports the previous and current track and the listened seconds, here 1.0.
		waitFor(() -> server.records.size() == 1);
		Map<String, String> first = server.records.get(0);
		assertEquals("101", first.get("lastTrackId"));
		assertEquals("102", first.get("currentTrackId"));
		assertEquals("1.0", first.get("listenedTime"));
		// The first report has no lastRk yet.
		assertFalse(first.containsKey("lastRk"));

		SharedPreferencesUtil preferences = SharedPreferencesUtil.getInstance(null);
		// The rk from the reply is saved off the main thread, so the test waits for it.
		waitFor(() -> !"".equals(preferences.getString("lastRk")));
		String rk = preferences.getString("lastRk");
		run(100);
		service.playNext(false);
		waitFor(() -> server.records.size() == 2);
		// The next report sends the saved rk back.
		assertEquals(rk, server.records.get(1).get("lastRk"));
	}

	@Test
	public void runsTheService() {
		// The app started the service at launch; getInstance and the binder return that same
		// object.
		assertEquals(LocalMediaService.class.getName(), nextStartedService().getComponent().getClassName());
		assertSame(service, LocalMediaService.getInstance(activity));
		LocalMediaService.LocalBinder binder = (LocalMediaService.LocalBinder) service.onBind(LocalMediaService.getIntent(app));
		assertSame(service, binder.getService());
		assertTrue(LocalMediaService.networkType >= 0);

		play(1, 0);
		// Destroying the service stops playback and clears the source.
		controller.destroy();
		assertFalse(service.isPlaying());
		assertNull(playlist().curPlaySrc);
	}
}
