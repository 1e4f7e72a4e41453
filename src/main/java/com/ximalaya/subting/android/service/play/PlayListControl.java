/*
 * Holds the single playlist shared by the playback service and the screens: the sound list, the
 * current index, a cache of sound details keyed by track id, and curPlaySrc, the source last
 * installed into the player. The service reads getCurSound and writes curPlaySrc; installPlaylist,
 * the switch methods and the delete helpers move curIndex, and the delete helpers stop or restart
 * playback through LocalMediaService.getInstance. Next and previous follow the play_mode
 * preference: sequential, single loop or random.
 */
package com.ximalaya.subting.android.service.play;

import android.content.Context;

import com.ximalaya.subting.android.AppConstants;
import com.ximalaya.subting.android.model.sound.SoundDetails;
import com.ximalaya.subting.android.model.sound.SoundInfo;
import com.ximalaya.subting.android.util.SharedPreferencesUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

/**
本地播放列表管理
 *
 */
public final class PlayListControl {

	private static volatile PlayListControl playlistManager = null;

	public List<SoundInfo> playlist = new ArrayList<SoundInfo>();  // 播放列表
	public int curIndex = -1; // 正在播放的音频索引
	public ConcurrentHashMap<Long, SoundDetails> details = new ConcurrentHashMap<Long, SoundDetails>(); //声音详情信息列表

	private final static Object INSTANCE_LOCK = new Object();

	public final static int MAX_HOLD_SOUND_DETAIL_SIZE = 50;

	private PlayListControl() {
	}

	/**
	 * Double-checked lazy creation; the volatile field makes the new instance visible to other
	 * threads once assigned.
	 */
	public static final PlayListControl getPlayListManager() {
		if (playlistManager == null) {
			synchronized (INSTANCE_LOCK) {
				if (playlistManager == null) {
					playlistManager = new PlayListControl();
				}
			}
		}
		return playlistManager;
	}

	/**
	 * Rejects a null or empty list and a start index at or past its end. A task that is paused or
	 * playing keeps going when the new start sound equals the current one; any other state stops
	 * it. The details cache is emptied when it plus the new list would exceed 50: 30 cached
	 * details and 25 sounds give 55, so it is cleared. Playback itself is not started here.
	 */
	public final synchronized boolean installPlaylist(List<SoundInfo> soundList, int startIndex, Context context) {
		if (soundList == null || soundList.size() <= 0 || startIndex >= soundList.size()) {
			return false;
		}
		LocalMediaService mediaService = LocalMediaService.getInstance(context);
		if (mediaService != null) {
			if (mediaService.isMediaPlayerPaused() || mediaService.isPlaying()) {
				if (!soundList.get(startIndex).equals(getCurSound())) {
					mediaService.stopPlayTask();
				}
			} else {
				mediaService.stopPlayTask();
			}
		}

		playlist.clear();
		playlist.addAll(soundList);
		curIndex = startIndex;
		if (details.size() + soundList.size() > MAX_HOLD_SOUND_DETAIL_SIZE) {
			details.clear();
		}
		return true;
	}

	public final SoundInfo getCurSound() {
		if (playlist != null && playlist.size() > 0) {
			int totalCount = playlist.size();
			// An index of -1 or one beyond a shrunken list yields null rather than an exception.
			return curIndex >= 0 && curIndex < totalCount ? playlist.get(curIndex) : null;
		} else {
			return null;
		}
	}

	/**
	 * Replaces the entry only when index is the current one and the track ids match, so stale
	 * updates for another sound are dropped.
	 */
	public final void updateCurSoundInfo(int index, SoundInfo soundInfo) {
		if (playlist == null || playlist.size() == 0 || index < 0) {
			return;
		}
		if (soundInfo == null) {
			return;
		}
		if (index != curIndex) {
			return;
		}
		SoundInfo curSound = getCurSound();
		if (curSound.trackId != soundInfo.trackId) {
			return;
		}
		playlist.set(curIndex, soundInfo);
	}

	public final synchronized int switchNext(boolean triggeredByUser) {
		int totalCount = playlist.size();
		
		if (playlist != null && totalCount > 0) {
			// With no current sound every mode starts at index 0.
			if (curIndex < 0) {

				curIndex = 0;
			} else {
				// 0: 顺序播放, 1: 单曲循环, 2: 随机播放
				switch (SharedPreferencesUtil.getInstance(null).getInt("play_mode", 0)) {
				case 0:
					// Wraps around: index 4 in a 5-item list goes to 0.
					curIndex = (curIndex + 1) % totalCount;
					break;
				case 1:
					if (triggeredByUser) {
						curIndex = (curIndex + 1) % totalCount;
					} else {
						// Keeps the index and clears curPlaySrc, so doPlay sees a changed source
						// and reinstalls the same sound, replaying it.
						curPlaySrc = null;
					}
					break;
				case 2:
					// A fresh time-seeded generator is made on each call, and the current index
					// itself can be chosen again.
					Random random = new Random(System.currentTimeMillis());
					curIndex = random.nextInt(totalCount);
					break;
				}
			}
			return curIndex;
		} else {
			return -1;
		}
	}

	public final synchronized int switchPrev(boolean triggeredByUser) {
		int totalCount = playlist.size();
		if (playlist != null && totalCount > 0) {
			if (curIndex < 0) {

				curIndex = 0;
			} else {
				switch (SharedPreferencesUtil.getInstance(null).getInt("play_mode", 0)) {
				case 0:
					// Adding totalCount keeps the result non-negative: index 0 of 5 gives (0 - 1 +
					// 5) % 5 = 4. An unknown mode value leaves the index where it is.
					curIndex = (curIndex - 1 + totalCount) % totalCount;
					break;
				case 1:
					if (triggeredByUser) {
						curIndex = (curIndex - 1 + totalCount) % totalCount;
					}
					break;
				case 2:
					Random random = new Random(System.currentTimeMillis());
					curIndex = random.nextInt(totalCount);
					break;
				}
			}

			return curIndex;
		} else {
			return -1;
		}
	}

	/**
	 * Not synchronized, and leaves curPlaySrc alone so doPlay can tell whether the source really
	 * changed.
	 */
	public boolean switchTo(int index) {
		if (index < 0 || index > playlist.size() - 1) {
			return false;
		} else {
			curIndex = index;
			return true;
		}
	}

	public String curPlaySrc;

	/**
	 * Keeps the list itself; only the position and last source are forgotten.
	 */
	public void stop() {
		curIndex = -1;
		curPlaySrc = null;
	}

	public final SoundInfo get(int index) {
		if (playlist != null && index >= 0 && index < playlist.size()) {
			return playlist.get(index);
		} else {
			return null;
		}
	}

	public final int getSize() {
		return playlist != null ? playlist.size() : 0;
	}

	private final void remove(SoundInfo sound) {
		if (playlist != null && playlist.size() > 0) {
			playlist.remove(sound);
		}
	}

	/**
	 * When the deleted sound has the playing track id, playback stops and, after removal, reindex
	 * % new size is played: index 2 of 5 plays the item that moved into slot 2, while index 4 of 5
	 * wraps to 0. Otherwise curIndex is looked up again so it follows the same sound after entries
	 * shift.
	 */
	public final void doBeforeDelete(SoundInfo sound, Context context) {
		boolean playingRemoved = false;
		int reindex = -1;
		SoundInfo curSound = getCurSound();
		LocalMediaService mPlayService = LocalMediaService.getInstance(context);
		if (curSound != null && mPlayService != null) {
			if (curSound.trackId == sound.trackId) {
				playingRemoved = true;
				reindex = getPlayListManager().curIndex;
				mPlayService.stopPlayTask();
			}
		}
		remove(sound);
		if (!playingRemoved) {
			curIndex = playlist.indexOf(curSound);
		}
		if (playingRemoved && playlist.size() > 0) {
			mPlayService.doPlay(reindex % playlist.size());
		}

	}

	public final void doBeforeDelAllDownload(Context context) {
		LocalMediaService mPlayService = LocalMediaService.getInstance(context);
		// Playback is stopped only when the loaded source lies inside the download directory; the
		// list and cache are emptied either way.
		if (curPlaySrc != null && mPlayService != null && curPlaySrc.contains(AppConstants.DOWNLOAD_DIR)) {
			mPlayService.stopPlayTask();
		}
		stop();
		playlist.clear();
		details.clear();
	}

	public final void onSoundInfoChanged(int index, SoundInfo sound) {
		
	}

	public static final void releaseOnLogout() {
		if (playlistManager != null) {
			playlistManager.stop();
			playlistManager.playlist.clear();
			playlistManager.details.clear();
		}
	}

	// clear data
	public static final void releaseOnExit() {
		if (playlistManager != null) {
			playlistManager.stop();
			playlistManager.playlist.clear();
			playlistManager.details.clear();
			// The singleton is dropped as well, so the next getPlayListManager builds a fresh,
			// empty instance.
			playlistManager.playlist = null;
			playlistManager.details = null;
			playlistManager = null;
		}
	}
}
