/*
 * Track details parsed by field name from the server's detail reply.
 */
package com.ximalaya.subting.android.model.sound;

/**
 * 服务器返回的声音详情
 */
public class SoundDetails {
	public long trackId;
	public String title;
	public String playUrl32;
	public String playUrl64;
}
