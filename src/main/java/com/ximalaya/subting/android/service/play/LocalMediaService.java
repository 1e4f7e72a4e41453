/*
 * Runs audio playback as an Android service that plays whatever sound the shared PlayListControl
 * marks as current through one TingMediaPlayer. Navigation methods first move the playlist index,
 * then doPlay resolves the sound's URL (a downloaded copy if one exists) and installs it only when
 * it differs from the playlist's curPlaySrc. The running instance is kept in a static field set in
 * onCreate, so static helpers and other classes reach it through getInstance. Two listener
 * channels exist: player-status listeners stored on the player, and service listeners told about
 * sound changes, cancels and sound-info edits under a shared static lock.
 */
package com.ximalaya.subting.android.service.play;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.ximalaya.subting.android.AppConstants;
import com.ximalaya.subting.android.MyApplication;
import com.ximalaya.subting.android.model.sound.SoundInfo;
import com.ximalaya.subting.android.transaction.download.DownloadHandler;
import com.ximalaya.subting.android.util.NetworkUtils;
import com.ximalaya.subting.android.util.ToolUtil;
import com.ximalaya.subting.android.util.Utilities;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.List;

/**
 * 音频播放服务
 */
public class LocalMediaService extends Service {

    public static final int MAX_WAIT_TIME_START_SERVICE = 10;

    /**
     * Assigned in onCreate and cleared only by releaseOnExit; static callers read it without
     * starting anything.
     */
    private static LocalMediaService service = null;
    private Context appContext;
    private TingMediaPlayer mp = null;
    private PlayListControl playListManager = null;
    private final IBinder mBinder = new LocalBinder();
    /**
     * Filled from NetworkUtils.getNetType when the service is created; -1 until then.
     */
    public volatile static int networkType = -1;
    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    public class LocalBinder extends Binder {
        public LocalMediaService getService() {
            return LocalMediaService.this;
        }
    }

    /**
     * Starts the service when no instance exists, using the given context or else the top
     * activity. The field is assigned only in onCreate, which runs after startService returns, so
     * a call that has just started the service can still return null. With a null context and no
     * top activity, nothing is started and null comes back.
     */
    public static LocalMediaService getInstance(Context context) {
        if (service == null) {
            if (context == null) {
                if (MyApplication.mTopActivity != null) {
                    startLocalMediaService(MyApplication.mTopActivity);
                }
            } else {
                startLocalMediaService(context);
            }
        }
        return service;
    }

    public static Intent getIntent(Context context) {
        return new Intent(context, LocalMediaService.class);
    }

    public static final boolean startLocalMediaService(Context context) {
        context.startService(getIntent(context));
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
        // The player, the static instance and the playlist must all be set before doPlay below,
        // which reads the playlist and installs into the player.
        mp = TingMediaPlayer.getTingMediaPlayer(this);
        service = this;
        playListManager = PlayListControl.getPlayListManager();
        networkType = NetworkUtils.getNetType(this);
        // 服务未运行时播放工具只装入播放列表，服务创建后播放当前声音
        doPlay();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Called on every start request with the application context; the returned record is not
        // kept here.
        SoundListenRecord.getSoundListenRecord(appContext);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The player is stopped before it is released, and the listen record's receivers are
        // removed last.
        stopForeground(true);
        stop();
        mp.release();
        SoundListenRecord soundListenRecord = SoundListenRecord.getSoundListenRecord(getApplicationContext());
        soundListenRecord.removeReceivers();
        super.onDestroy();
    }

    /**
     * Resolves the current sound to a source and installs it into the player. It returns early
     * with no current sound or a blank URL. Installation happens only when curPlaySrc is blank or
     * differs ignoring case, so calling this again for the sound already loaded does nothing.
     * Listeners hear onSoundChanged before the player gets the new source.
     */
    public void doPlay() {
        SoundInfo sound = playListManager.getCurSound();
        if (sound == null) {
            return;
        }
        String playSrc = sound.playUrl64;
        if (Utilities.isBlank(playSrc)) {
            return;
        }
        // 已下载的网络音频改用本地文件播放
        if(playSrc.contains("http") && DownloadHandler.hasDownloaded(playSrc, appContext) ){
            if(playSrc.contains("http")){
                // A downloaded network URL maps to its local file: DOWNLOAD_DIR, a slash, then the
                // MD5 of the URL string.
                playSrc = AppConstants.DOWNLOAD_DIR + "/" + ToolUtil.md5(playSrc);
            }
        }
        if (!Utilities.isNotBlank(PlayListControl.getPlayListManager().curPlaySrc)
                || !playSrc
                .equalsIgnoreCase(PlayListControl.getPlayListManager().curPlaySrc)) {
            PlayListControl.getPlayListManager().curPlaySrc = playSrc;
            updateOnSoundChanged();
            mp.installAudioSource(playSrc);
        }
    }

    /**
     * isAuto is inverted into switchNext's triggeredByUser, so an automatic advance obeys
     * single-loop mode while a user tap always moves on. The old track id and its position are
     * read before switching, because afterwards getCurSound already returns the new sound.
     */
    public final int playNext(boolean isAuto) {
        long trackId1 = -1;
        long trackId2 = -1;
        int position = 0;
        SoundInfo playingSound =  PlayListControl.getPlayListManager().getCurSound();
        if(playingSound!=null){
            trackId1 = playingSound.trackId;
            position = getCurPosition();
        }
        int index = PlayListControl.getPlayListManager().switchNext(!isAuto);
        SoundInfo sound =  PlayListControl.getPlayListManager().getCurSound();
        if(sound!=null){
            trackId2 = sound.trackId;
        }
        // The change broadcast goes out only when both track ids are positive, so the very first
        // pick from a list with no current sound sends nothing.
        if(trackId1>0 && trackId2>0){
            Intent intent = new Intent();
            intent.setAction("subting.action.player.CHANGE_SOUND");
            intent.putExtra("position1", position);
            intent.putExtra("trackId1", trackId1);
            intent.putExtra("trackId2", trackId2);
            sendBroadcast(intent);
        }

        if(index>=0){
            doPlay(index);
        }
        return index;
    }

    /**
     * Same switching as playNext but with no change broadcast.
     */
    public final int playPrev(boolean isAuto) {
        int index = playListManager.switchPrev(!isAuto);
        if(index>=0){
            doPlay(index);
        }
        return index;
    }

    /**
     * Ignores negative indexes; switchTo also rejects indexes past the end, and only on success
     * does doPlay run.
     */
    public final void doPlay(int index) {
        if (index >= 0) {
            if (playListManager.switchTo(index)) {
                doPlay();
            }
        }
    }

    /**
     * Jumps to a chosen index, broadcasting the same old-track/position/new-track change as
     * playNext; an out-of-range index leaves everything unchanged and sends nothing.
     */
    public final void playSwitchTo(int index) {
        long trackId1 = -1;
        long trackId2 = -1;
        int position = 0;
        SoundInfo playingSound =  PlayListControl.getPlayListManager().getCurSound();
        if(playingSound!=null){
            trackId1 = playingSound.trackId;
            position = getCurPosition();
        }
        if (playListManager.switchTo(index)) {
            SoundInfo sound =  PlayListControl.getPlayListManager().getCurSound();
            if(sound!=null){
                trackId2 = sound.trackId;
            }
            if(trackId1>0 && trackId2>0){
                Intent intent = new Intent();
                intent.setAction("subting.action.player.CHANGE_SOUND");
                intent.putExtra("position1", position);
                intent.putExtra("trackId1", trackId1);
                intent.putExtra("trackId2", trackId2);
                sendBroadcast(intent);
            }
            doPlay();
        }
    }

    public void start() {
        if (mp != null) {
            mp.start();
        }
    }

    public void pause() {
        if (mp != null) {
            mp.pause();
        }
    }

    public void stop() {
        if (mp != null) {
            mp.stop();
        }
    }

    //停止
    public void stopPlayTask() {
        stop();
        stopForeground(true);
        mp.removeNotifications();
        updateOnPlayCanceled();
    }

    /**
     * Acts only when the player is in its error state, handing back to doPlay and its source
     * comparison.
     */
    public void restart() {
        if (mp.mediaPlayerState == TingMediaPlayer.STATE_ERROR) {
            doPlay();
        }
    }

    public boolean isPlaying() {
        if (mp != null) {
            return mp.isPlaying();
        } else {
            return false;
        }
    }

    /**
     * Returns 0 for a null or empty playlist, 1 while playing, and 2 otherwise (paused, stopped or
     * still loading).
     */
    public int getPlayServiceState() {
        if (PlayListControl.getPlayListManager().playlist == null
                || PlayListControl.getPlayListManager().playlist.size() == 0) {
            return 0;
        }
        return isPlaying() ? 1 : 2;
    }

    /**
     * True only when the player reports 0 for the seek; a missing player also gives false.
     */
    public final boolean seekToProgress(int msec, int duration) {
        if (mp != null) {
            if (mp.seekToProgress(msec, duration) == 0) {
                return true;
            }
            return false;
        }
        return false;
    }

    public final boolean seekToPosition(int position) {
        if (mp != null) {
            if (mp.seekTo(position) == 0) {
                return true;
            }
            return false;
        }
        return false;
    }


    public final int getCurPosition() {
        if (mp == null) {
            return 0;
        }
        return mp.getCurrentPosition();
    }

    public final int getDuration() {
        if (mp == null) {
            return 0;
        }
        return mp.getDuration();
    }

    public final int getBufferredPercent() {
        if (mp == null) {
            return 0;
        }
        return mp.bufferingPercent;
    }

    /**
     * 0 is returned when no player exists; otherwise the player's own state code is passed
     * through.
     */
    public final int getMediaPlayerState() {
        if (mp == null) {
            return 0;
        }
        return mp.mediaPlayerState;
    }

    public final boolean isMediaPlayerPaused() {
        if (mp != null && mp.mediaPlayerState == TingMediaPlayer.STATE_PAUSED) {
            return true;
        } else {
            return false;
        }
    }

    public final String getCurrentUrl() {
        SoundInfo sound = playListManager.getCurSound();
        if (sound != null) {
            return sound.playUrl64;
        }
        return null;
    }

    /**
     * Leaves the service running and the playlist intact; only the current playback is cancelled.
     */
    public static final void releaseOnLogout() {
        if (service != null) {
            service.stopPlayTask();
        }
    }

    // clear media player
    public static final void releaseOnExit() {
        // Both listener lists are cleared and set to null first, so stopPlayTask's onPlayCanceled
        // reaches nobody and later add, remove and notify calls turn into no-ops through their
        // null checks.
        if (service != null) {
            if (service.mp != null && service.mp.mPlayerStatusUpdateListenerList != null) {
                service.mp.mPlayerStatusUpdateListenerList.clear();
                service.mp.mPlayerStatusUpdateListenerList = null;
            }
            if (service.mPlayServiceUpdateListenerList != null) {
                service.mPlayServiceUpdateListenerList.clear();
                service.mPlayServiceUpdateListenerList = null;
            }
            service.stopPlayTask();
            service.stopSelf();
            // After this getInstance sees no instance and starts the service again on its next
            // call with a context.
            service = null;
        }
    }

    // 播放器监听
    public void setOnPlayerStatusUpdateListener(
            TingMediaPlayer.OnPlayerStatusUpdateListener playerStatusUpdateListener) {
        // Adds nothing when the player or its list is gone, as after releaseOnExit.
        if (mp != null && mp.mPlayerStatusUpdateListenerList != null && playerStatusUpdateListener != null) {
            mp.mPlayerStatusUpdateListenerList.add(playerStatusUpdateListener);
        }
    }

    public void removeOnPlayerUpdateListener(
            TingMediaPlayer.OnPlayerStatusUpdateListener playerStatusUpdateListener) {
        if (mp != null && mp.mPlayerStatusUpdateListenerList != null && playerStatusUpdateListener != null) {
            mp.mPlayerStatusUpdateListenerList.remove(playerStatusUpdateListener);
        }
    }

    public static interface OnPlayServiceUpdateListener {
        void onSoundChanged(int index);
        void onPlayCanceled();
        void onSoundInfoChanged(int index, SoundInfo sound);
    }

    /**
     * An ArrayList, so registering the same listener twice delivers each event twice, and one
     * remove drops only one copy.
     */
    public List<OnPlayServiceUpdateListener> mPlayServiceUpdateListenerList = new ArrayList<OnPlayServiceUpdateListener>();
    /**
     * Static, so every instance of the service shares this one lock.
     */
    private final static Object PlayServiceUpdateListenerListLock = new Object();

    public void setOnPlayServiceUpdateListener(OnPlayServiceUpdateListener onPlayServiceUpdateListener) {
        if(mPlayServiceUpdateListenerList==null){
            return;
        }
        if (onPlayServiceUpdateListener != null && mPlayServiceUpdateListenerList != null) {
            synchronized (PlayServiceUpdateListenerListLock) {
                // Checked again inside the lock because releaseOnExit can set the list to null
                // between the outer check and entry.
                if (mPlayServiceUpdateListenerList != null)
                    mPlayServiceUpdateListenerList.add(onPlayServiceUpdateListener);
            }
        }
    }

    public void removeOnPlayServiceUpdateListener(OnPlayServiceUpdateListener onPlayServiceUpdateListener) {
        if(mPlayServiceUpdateListenerList==null){
            return;
        }
        if (onPlayServiceUpdateListener != null && mPlayServiceUpdateListenerList != null) {
            synchronized (PlayServiceUpdateListenerListLock) {
                if (mPlayServiceUpdateListenerList != null)
                    mPlayServiceUpdateListenerList.remove(onPlayServiceUpdateListener);
            }

        }
    }

    /**
     * Nothing is sent for a negative index or a null sound.
     */
    public void updateOnSoundInfoModified(int index, SoundInfo sound) {
        if (index >= 0 && sound != null && mPlayServiceUpdateListenerList != null) {
            synchronized (PlayServiceUpdateListenerListLock) {
                if (mPlayServiceUpdateListenerList != null) {
                    try {
                        // Same rule as updateOnSoundChanged: changing the list inside a callback
                        // ends delivery silently. Other exceptions propagate.
                        for (OnPlayServiceUpdateListener onPlayServiceUpdateListener : mPlayServiceUpdateListenerList) {
                            if (onPlayServiceUpdateListener != null)
                                onPlayServiceUpdateListener.onSoundInfoChanged(index, sound);
                        }
                    } catch (ConcurrentModificationException e) {

                    }
                }
            }
        }
    }

    public void updateOnSoundChanged() {
        if (mPlayServiceUpdateListenerList != null) {
            synchronized (PlayServiceUpdateListenerListLock) {
                if (mPlayServiceUpdateListenerList != null) {
                    // The lock is reentrant, so a listener that calls
                    // removeOnPlayServiceUpdateListener from onSoundChanged changes the list
                    // mid-loop; the next step throws ConcurrentModificationException, which is
                    // caught here and ends delivery to the rest.
                    try {
                        for (OnPlayServiceUpdateListener onPlayServiceUpdateListener : mPlayServiceUpdateListenerList) {
                            if (onPlayServiceUpdateListener != null)
                                onPlayServiceUpdateListener.onSoundChanged(playListManager.curIndex);
                        }
                    } catch (ConcurrentModificationException e) {

                    }
                }
            }
        }
    }

    /**
     * Sent by stopPlayTask after the player is stopped; handled the same way as the other two
     * notifiers.
     */
    public void updateOnPlayCanceled() {
        if (mPlayServiceUpdateListenerList != null) {
            synchronized (PlayServiceUpdateListenerListLock) {
                if (mPlayServiceUpdateListenerList != null) {
                    try {
                        for (OnPlayServiceUpdateListener onPlayServiceUpdateListener : mPlayServiceUpdateListenerList) {
                            if (onPlayServiceUpdateListener != null)
                                onPlayServiceUpdateListener.onPlayCanceled();
                        }
                    } catch (ConcurrentModificationException e) {

                    }
                }
            }
        }
    }

}
