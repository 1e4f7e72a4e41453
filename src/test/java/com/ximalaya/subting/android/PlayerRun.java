/*
 * A single test that drives a whole play session and prints each step instead of asserting. It
 * starts the service and the content server, then fetches the details of tracks 101 to 103 through
 * HttpUtil. Those sounds go to PlayTools.gotoPlay, and the PlayerActivity is opened from the
 * intent the list screen fired. Next it presses next, lets a sound run to its end, presses
 * play/pause, and plays track 104 by id alone. print reports the current sound, the player state
 * and the screen's texts after each step, and at the end it lists the listening records the server
 * received.
 */
package com.ximalaya.subting.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.ximalaya.subting.android.activity.play.PlayerActivity;
import com.ximalaya.subting.android.constants.UrlConstants;
import com.ximalaya.subting.android.model.sound.SoundDetails;
import com.ximalaya.subting.android.model.sound.SoundInfo;
import com.ximalaya.subting.android.service.play.LocalMediaService;
import com.ximalaya.subting.android.service.play.PlayListControl;
import com.ximalaya.subting.android.service.play.PlayTools;
import com.ximalaya.subting.android.util.HttpUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import stubs.ContentServer;

/**
 * The start: Robolectric hosts the app, the service that MyApplication started is created as the
 * system would, and the content server's stand-in answers on the app.server port. Then it plays as
 * the app's screens would and prints each step.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerRun {

	private LocalMediaService service;
	private PlayerActivity screen;

	@Test
	public void run() throws Exception {
		ContentServer server = new ContentServer(URI.create(UrlConstants.SERVER).getPort());
		try {
			Robolectric.buildService(LocalMediaService.class).create().startCommand(0, 1);
			service = LocalMediaService.getInstance(null);
			// Each source lasts 3000 ms and takes 100 ms to prepare, so idle(200) after a start
			// lets preparation finish.
			ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 100));
			Activity listScreen = Robolectric.setupActivity(Activity.class);

			List<SoundInfo> sounds = new ArrayList<SoundInfo>();
			for (long trackId = 101; trackId <= 103; trackId++) {
				// Each detail is fetched from the ContentServer, with the track id sent as a
				// string parameter.
				String detail = new HttpUtil(listScreen).executeGet(UrlConstants.url_sound_detail, Map.of("trackId", trackId + ""));
				sounds.add(new SoundInfo(JSON.parseObject(detail, SoundDetails.class)));
			}
			PlayTools.gotoPlay(sounds, 0, listScreen);
			idle(200);
			// The player screen is built from the intent that gotoPlay started from the list
			// screen.
			screen = Robolectric.buildActivity(PlayerActivity.class, shadowOf(listScreen).getNextStartedActivity()).setup().get();
			print("gotoPlay 3 sounds from 0");

			listen(2000);
			screen.findViewById(R.id.next_btn).performClick();
			idle(200);
			print("next pressed");

			// With preparation already done, 3200 ms is longer than the 3000 ms sound, so its
			// completion runs and the play list moves on by itself.
			listen(3200);
			print("the sound ended, the next started by itself");

			screen.findViewById(R.id.play_btn).performClick();
			print("play/pause pressed");

			SoundInfo withoutUrl = new SoundInfo();
			withoutUrl.trackId = 104;
			PlayTools.gotoPlayWithoutUrl(withoutUrl, screen);
			// Loops at most 50 times and exits either way. Each round sleeps on the wall clock and
			// then idles the looper, so work done off the looper can post back before the next
			// check.
			for (int i = 0; i < 50 && (!service.isPlaying() || server.records.size() < 2); i++) {
				Thread.sleep(100);
				idle(100);
			}
			print("gotoPlayWithoutUrl trackId 104");

			System.out.println("listening records received by the server:");
			server.records.forEach(System.out::println);
		} finally {
			// The server is stopped even if a step throws, which frees its port.
			server.stop();
		}
	}

	private static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** The player's clock is the looper's, the listening record's the wall clock. */
	private static void listen(long millis) throws InterruptedException {
		// Both clocks advance by the same amount: the sleep for the wall clock, the idle for the
		// looper.
		Thread.sleep(millis);
		idle(millis);
	}

	private void print(String step) {
		// With no current sound, the line prints "none".
		SoundInfo sound = PlayListControl.getPlayListManager().getCurSound();
		System.out.println(step + ": sound " + (sound == null ? "none" : sound.trackId + " " + sound.title)
				+ ", player state " + service.getMediaPlayerState()
				+ ", screen: " + ((TextView) screen.findViewById(R.id.sound_title)).getText()
				+ " [" + ((Button) screen.findViewById(R.id.play_btn)).getText() + "]");
	}
}
