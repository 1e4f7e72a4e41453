/*
 * Before each test this builds a hosted copy of the app: a ContentServer on the port of
 * UrlConstants.SERVER, a created and started LocalMediaService, and a plain Activity that stands
 * in for a list screen. After each test it releases the service and play list and clears static
 * singletons, so the next test starts fresh. Subclasses build sound lists with sounds(), start
 * them with play(), and move time with run(). waitFor polls for work done on another thread. Other
 * helpers fake a download, a lost network or a stored play mode, and read the intents that were
 * fired; Heard logs listener callbacks as strings.
 */
package com.ximalaya.subting.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;
import android.os.Looper;

import com.ximalaya.subting.android.constants.UrlConstants;
import com.ximalaya.subting.android.model.sound.SoundInfo;
import com.ximalaya.subting.android.service.play.LocalMediaService;
import com.ximalaya.subting.android.service.play.PlayListControl;
import com.ximalaya.subting.android.service.play.PlayTools;
import com.ximalaya.subting.android.service.play.SoundListenRecord;
import com.ximalaya.subting.android.service.play.TingMediaPlayer;
import com.ximalaya.subting.android.util.SharedPreferencesUtil;
import com.ximalaya.subting.android.util.ToolUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.ContentServer;

/** The host's part for the tests: the app, its service, a list screen and the content server. */
@RunWith(RobolectricTestRunner.class)
public abstract class PlayTestBase {

	protected ContentServer server;
	protected MyApplication app;
	protected ServiceController<LocalMediaService> controller;
	protected LocalMediaService service;
	protected Activity activity;

	@Before
	public void setUpHost() throws Exception {
		server = new ContentServer(URI.create(UrlConstants.SERVER).getPort());
		app = (MyApplication) RuntimeEnvironment.getApplication();
		// Every source reports a 3000 ms duration and a 50 ms preparation delay, so play()'s
		// run(100) is enough for preparation to finish.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 50));
		// Delivers onStartCommand with flags 0 and startId 1, as a startService call would.
		controller = Robolectric.buildService(LocalMediaService.class).create().startCommand(0, 1);
		service = controller.get();
		// The activity is created, started and resumed; it supplies the Context for gotoPlay and
		// the shadow that catches the intents it starts.
		activity = Robolectric.setupActivity(Activity.class);
		// LoadSoundDetailAndPlay asks the server on the test's thread
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	@After
	public void tearDownHost() throws Exception {
		LocalMediaService.releaseOnExit();
		controller.destroy();
		PlayListControl.releaseOnExit();
		// Clears the static so the next test does not see this test's activity.
		MyApplication.mTopActivity = null;
		// Both singletons are static, so they would outlive the test unless reset here.
		clear(SharedPreferencesUtil.class, "instance");
		clear(SoundListenRecord.class, "soundListenRecordManager");
		// Stopping the server frees the port so that the next setUpHost can bind it again.
		server.stop();
	}

	/**
	 * Sets a static field to null; getDeclaredField looks only at fields declared on that class,
	 * and a wrong name throws NoSuchFieldException and fails teardown.
	 */
	private static void clear(Class<?> type, String name) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, null);
	}

	/** Sounds 101 to 100 + count, as the server knows them. */
	protected static List<SoundInfo> sounds(int count) {
		// For example, count 2 gives track ids 101 and 102, titled "sound 1" and "sound 2", with
		// URLs ending in 101_64.mp3 and 102_64.mp3; count 0 gives an empty list.
		List<SoundInfo> sounds = new ArrayList<SoundInfo>();
		for (int i = 1; i <= count; i++) {
			SoundInfo sound = new SoundInfo();
			sound.trackId = 100 + i;
			sound.title = "sound " + i;
			sound.playUrl64 = "http://localhost/sound/" + sound.trackId + "_64.mp3";
			sounds.add(sound);
		}
		return sounds;
	}

	protected static void run(long millis) {
		// Advances the paused main looper's clock and runs every task that falls due within that
		// time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Plays sounds(count) from position as a list screen would, until the sound has started. */
	protected void play(int count, int position) {
		PlayTools.gotoPlay(sounds(count), position, activity);
		run(100);
	}

	protected static PlayListControl playlist() {
		return PlayListControl.getPlayListManager();
	}

	/** Waits for the listened record's thread, running the main looper meanwhile. */
	protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Polls at most 100 times, 50 ms apart, so about 5 s in all; it then returns quietly even
		// if the condition is still false, so callers must assert afterwards. run(0) runs
		// main-looper tasks that are already due without moving the clock.
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
			run(0);
		}
	}

	/** Lays the sound's file in the download folder. */
	protected static void download(SoundInfo sound) throws Exception {
		// Creates an empty file named by ToolUtil.md5 of playUrl64, making the parent folders if
		// they are missing; a file that already exists is left as it is.
		File file = new File(AppConstants.DOWNLOAD_DIR, ToolUtil.md5(sound.playUrl64));
		file.getParentFile().mkdirs();
		file.createNewFile();
	}

	protected void goOffline() {
		// The active network is reported as a Wi-Fi connection that is available but DISCONNECTED.
		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
				DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
	}

	protected void setPlayMode(int mode) {
		// Writes straight to the "ting_data" preferences in private mode; commit is synchronous,
		// so the value is stored before the next read.
		app.getSharedPreferences("ting_data", 0).edit().putInt("play_mode", mode).commit();
	}

	protected Intent nextStartedActivity() {
		// Removes and returns the oldest intent this activity started that has not yet been taken,
		// or null if there is none.
		return shadowOf(activity).getNextStartedActivity();
	}

	protected Intent nextStartedService() {
		return shadowOf(app).getNextStartedService();
	}

	/** Writes down what the service and the player tell it. */
	protected class Heard extends ArrayList<String> implements LocalMediaService.OnPlayServiceUpdateListener,
			TingMediaPlayer.OnPlayerStatusUpdateListener {
		public void onSoundChanged(int index) {
			add("changed " + index);
		}

		public void onPlayCanceled() {
			add("canceled");
		}

		public void onSoundInfoChanged(int index, SoundInfo sound) {
			add("info " + sound.title);
		}

		public void onPlayStateChange() {
			// The state is read when the callback fires, not when the list is checked.
			add("state " + service.getMediaPlayerState());
		}

		/**
		 * Buffer updates are ignored and add nothing to the log.
		 */
		public void onBufferUpdated(int percent) {
		}
	}
}
