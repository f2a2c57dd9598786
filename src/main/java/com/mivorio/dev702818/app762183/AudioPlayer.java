package com.mivorio.dev702818.app762183;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;

import java.io.IOException;

/**
 * Plays one track with a MediaPlayer: an asset from the playlist folder, or a web link by its
 * URL. Preparation runs asynchronously and reports to the service's listeners.
 */
class AudioPlayer {

    /** What a player can do besides playing and pausing. A live stream cannot seek. */
    enum Capability { SEEK_TO }

    private final MediaPlayer mediaPlayer = new MediaPlayer();
    private final boolean liveStream;
    /** The track this player holds. */
    final AudioItem item;

    AudioPlayer(Context context, AudioItem item, String folder, AudioService listener) throws IOException {
        this.item = item;
        liveStream = item.type.isLiveStream();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnPreparedListener(listener);
        mediaPlayer.setOnCompletionListener(listener);
        mediaPlayer.setOnErrorListener(listener);
        try {
            if (item.isAsset()) {
                AssetFileDescriptor afd = context.getAssets().openFd(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
                try {
                    mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } finally {
                    afd.close();
                }
            } else {
                mediaPlayer.setDataSource(item.uri);
            }
            mediaPlayer.prepareAsync();
        } catch (IOException | RuntimeException e) {
            mediaPlayer.release();
            throw e instanceof IOException ? (IOException) e : new IOException(e);
        }
    }

    boolean hasCapability(Capability capability) {
        return !liveStream;
    }

    void start() {
        mediaPlayer.start();
    }

    void pause() {
        mediaPlayer.pause();
    }

    void seekTo(int milliseconds) {
        mediaPlayer.seekTo(milliseconds);
    }

    /** -1 for a live stream, which has no length. */
    int getDuration() {
        return liveStream ? -1 : mediaPlayer.getDuration();
    }

    int getPosition() {
        return mediaPlayer.getCurrentPosition();
    }

    void setVolume(float volume) {
        mediaPlayer.setVolume(volume, volume);
    }

    void release() {
        mediaPlayer.release();
    }
}
