/*
 * Robolectric tests for the rules the play jobs rest on: how the playlist moves in each play mode,
 * which input installPlaylist and PlayTools reject, and what deleting does to the current sound.
 * They also cover how requests made before the service exists are kept. The rest check listeners
 * after exit, seeking, recovery after an error and the listened-record reply. They share
 * PlayTestBase and its helpers with PlayJobsTest.
 */
package com.ximalaya.subting.android;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;
import com.ximalaya.subting.android.constants.UrlConstants;
import com.ximalaya.subting.android.model.sound.SoundInfo;
import com.ximalaya.subting.android.service.play.LocalMediaService;
import com.ximalaya.subting.android.service.play.PlayTools;
import com.ximalaya.subting.android.service.play.TingMediaPlayer;
import com.ximalaya.subting.android.util.SharedPreferencesUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/** The rules that the jobs rest on. */
public class PlayRulesTest extends PlayTestBase {

	@Test
	public void switchFollowsThePlayModeAndWraps() {
		playlist().installPlaylist(sounds(3), 0, activity);
		// In the default mode both directions wrap: previous from 0 gives 2, and next from there
		// gives 0.
		assertEquals(2, playlist().switchPrev(true));
		assertEquals(0, playlist().switchNext(false));

		// Mode 1 with false keeps the index; only next clears curPlaySrc so the sound loads again.
		// With true it moves as in the default mode.
		setPlayMode(1);
		playlist().curPlaySrc = "src";
		assertEquals(0, playlist().switchPrev(false));
		assertEquals("src", playlist().curPlaySrc);
		assertEquals(0, playlist().switchNext(false));
		assertNull(playlist().curPlaySrc);
		assertEquals(1, playlist().switchNext(true));
		assertEquals(0, playlist().switchPrev(true));

		setPlayMode(2);
		// Mode 2 may return any index in range.
		int index = playlist().switchNext(false);
		assertTrue(index >= 0 && index < 3);
		// With no current index, previous goes to 0.
		playlist().curIndex = -1;
		assertEquals(0, playlist().switchPrev(false));
	}

	@Test
	public void singleLoopReplaysAtTheEndWhileTheUserMovesOn() {
		setPlayMode(1);
		play(3, 0);
		// Mode 1 replays index 0 when the sound ends, yet a user move still goes to index 1.
		run(3000);
		assertEquals(0, playlist().curIndex);
		run(100);
		assertTrue(service.isPlaying());
		assertEquals(1, service.playNext(false));
	}

	@Test
	public void installPlaylistRejectsBadListsAndGoesOnOnlyWithTheSameSound() {
		// A null list, an empty list and an index past the end are refused.
		assertFalse(playlist().installPlaylist(null, 0, activity));
		assertFalse(playlist().installPlaylist(sounds(0), 0, activity));
		assertFalse(playlist().installPlaylist(sounds(2), 2, activity));

		play(3, 1);
		// Track 102 at index 1 is still current, so play goes on; making index 0 (track 101)
		// current stops the player.
		assertTrue(playlist().installPlaylist(sounds(2), 1, activity));
		assertTrue(service.isPlaying());
		assertTrue(playlist().installPlaylist(sounds(2), 0, activity));
		assertEquals(TingMediaPlayer.STATE_STOPPED, service.getMediaPlayerState());
	}

	@Test
	public void deletingThePlayingSoundPlaysTheOneAfterIt() {
		play(3, 2);
		List<SoundInfo> others = sounds(3);
		// Deleting an earlier sound shifts the current index down by one.
		playlist().doBeforeDelete(others.get(0), activity);
		assertEquals(1, playlist().curIndex);
		// Deleting the playing sound plays the one after it, here wrapping to the first remaining
		// sound, track 102.
		playlist().doBeforeDelete(others.get(2), activity);
		assertEquals(0, playlist().curIndex);
		assertEquals("http://localhost/sound/102_64.mp3", playlist().curPlaySrc);
	}

	@Test
	public void deletingAllDownloadsStopsOnlyADownloadedSource() throws Exception {
		play(1, 0);
		// A streamed source keeps playing when all downloads are removed, though the list is
		// emptied.
		playlist().doBeforeDelAllDownload(activity);
		assertTrue(service.isPlaying());
		assertEquals(0, playlist().getSize());

		List<SoundInfo> sounds = sounds(1);
		download(sounds.get(0));
		PlayTools.gotoPlay(sounds, 0, activity);
		run(100);
		// A source played from a download is stopped.
		playlist().doBeforeDelAllDownload(activity);
		assertFalse(service.isPlaying());
	}

	@Test
	public void playToolsReturnSilentlyOnBadInputAndToastOffline() {
		// Index past the end, empty list, a sound without URL, a negative index and a track id of
		// 0: each returns with no screen, toast or playlist.
		PlayTools.gotoPlay(sounds(2), 2, activity);
		PlayTools.gotoPlay(sounds(0), 0, activity);
		PlayTools.gotoPlay(new SoundInfo(), activity);
		PlayTools.gotoPlayLocals(sounds(1), -1, activity);
		PlayTools.gotoPlayWithoutUrl(new SoundInfo(), activity);
		assertNull(nextStartedActivity());
		assertNull(ShadowToast.getTextOfLatestToast());
		assertEquals(0, playlist().getSize());

		goOffline();
		// Offline, streaming shows the network toast and installs nothing.
		PlayTools.gotoPlay(sounds(1), 0, activity);
		assertEquals("网络不给力", ShadowToast.getTextOfLatestToast());
		assertEquals(0, playlist().getSize());
	}

	@Test
	public void theServicePlaysWhatThePlayToolsAskedBeforeItRan() {
		// With the service gone, three requests are made; once it is created again, only the last,
		// index 1 of three (track 102), plays.
		LocalMediaService.releaseOnExit();
		controller.destroy();
		PlayTools.gotoPlay(sounds(1).get(0), activity);
		PlayTools.gotoPlayLocals(sounds(3), 2, activity);
		PlayTools.gotoPlay(sounds(3), 1, activity);
		controller = Robolectric.buildService(LocalMediaService.class).create();
		service = controller.get();
		run(100);
		assertEquals("http://localhost/sound/102_64.mp3", playlist().curPlaySrc);
		assertTrue(service.isPlaying());
	}

	@Test
	public void anUnknownSoundPlaysNothing() {
		SoundInfo sound = new SoundInfo();
		sound.trackId = 999;
		// Track 999 gets no ret "0" reply, so nothing is cached or played.
		PlayTools.gotoPlayWithoutUrl(sound, activity);
		run(100);
		assertEquals(0, playlist().getSize());
		assertFalse(playlist().details.containsKey(999L));
	}

	@Test
	public void updateCurSoundInfoIgnoresAStaleIndexOrTrack() {
		playlist().installPlaylist(sounds(2), 0, activity);
		SoundInfo other = sounds(2).get(1);
		other.title = "changed";
		// The update applies only at the current index with a matching track: index 1 is not
		// current, and track 102 is not at index 0.
		playlist().updateCurSoundInfo(1, other);
		playlist().updateCurSoundInfo(0, other);
		assertEquals("sound 1", playlist().get(0).title);
		assertEquals("sound 2", playlist().get(1).title);
	}

	@Test
	public void listenersAreDroppedAfterReleaseOnExit() {
		Heard heard = new Heard();
		service.setOnPlayServiceUpdateListener(heard);
		// After releaseOnExit, listeners that are set again receive no callbacks.
		LocalMediaService.releaseOnExit();
		service.setOnPlayServiceUpdateListener(heard);
		service.setOnPlayerStatusUpdateListener(heard);
		service.updateOnSoundChanged();
		service.updateOnPlayCanceled();
		assertTrue(heard.isEmpty());

		// Drains any pending start. getInstance(null) then starts nothing, while with a top
		// activity set it starts the service again.
		nextStartedService();
		assertNull(LocalMediaService.getInstance(null));
		assertNull(nextStartedService());
		MyApplication.mTopActivity = activity;
		LocalMediaService.getInstance(null);
		assertNotNull(nextStartedService());
	}

	@Test
	public void seekFailsWithoutASource() {
		assertFalse(service.seekToPosition(100));
		assertFalse(service.seekToProgress(1, 2));
		play(1, 0);
		// With a source, max 0 fails before any division.
		assertFalse(service.seekToProgress(1, 0));
	}

	@Test
	public void restartReplaysAfterAnError() {
		ShadowMediaPlayer.MediaInfo failing = new ShadowMediaPlayer.MediaInfo(3000, 50);
		// Error code 1 at 500 ms into 3000 ms media puts the player in ERROR; restart with working
		// media plays again.
		failing.scheduleErrorAtOffset(500, 1, 0);
		ShadowMediaPlayer.setMediaInfoProvider(source -> failing);
		play(1, 0);
		run(1000);
		assertEquals(TingMediaPlayer.STATE_ERROR, service.getMediaPlayerState());
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 50));
		service.restart();
		run(100);
		assertTrue(service.isPlaying());
	}

	@Test
	public void lastRkIsKeptOnlyFromASuccessfulReply() throws Exception {
		server.stop();
		// Listens on the same port as the recording server, with a reply whose ret is -1.
		HttpServer refusing = HttpServer.create(new InetSocketAddress("127.0.0.1", URI.create(UrlConstants.SERVER).getPort()), 0);
		AtomicBoolean answered = new AtomicBoolean();
		refusing.createContext("/", exchange -> {
			answered.set(true);
			byte[] body = "{\"ret\":\"-1\",\"rk\":\"refused\"}".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		refusing.start();
		try {
			play(2, 0);
			service.playNext(false);
			waitFor(answered::get);
			// Gives a late write time to land before checking that lastRk stayed empty.
			Thread.sleep(200);
			assertEquals("", SharedPreferencesUtil.getInstance(null).getString("lastRk"));
		} finally {
			refusing.stop(0);
		}
	}
}
