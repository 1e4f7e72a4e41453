/*
 * A sound in the playlist; two sounds are equal when their track ids match, whatever their titles
 * or URLs.
 */
package com.ximalaya.subting.android.model.sound;

/**
 * 播放列表中的声音
 */
public class SoundInfo {
	public long trackId;
	public String title;
	public String playUrl32;
	public String playUrl64;

	public SoundInfo() {
	}

	/**
	 * Copies all four fields; details must not be null.
	 */
	public SoundInfo(SoundDetails details) {
		trackId = details.trackId;
		title = details.title;
		playUrl32 = details.playUrl32;
		playUrl64 = details.playUrl64;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof SoundInfo && ((SoundInfo) o).trackId == trackId;
	}

	@Override
	public int hashCode() {
		return Long.hashCode(trackId);
	}
}
