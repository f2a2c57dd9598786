package com.mivorio.dev702818.app762183;

/**
 * A live stream's status as its server's status line gives it.
 */
public final class LoadedTrack {
    private static final LoadedTrack EMPTY = new LoadedTrack(0, 0, 0, 0, 0, 0, "");

    /** Non-zero while the stream is online. */
    public final int streamStatus;
    public final int currentListeners;
    public final int uniqueListeners;
    public final int peakListeners;
    public final int maxListeners;
    public final int bitrate;
    private final String songTitle;

    LoadedTrack(int currentListeners, int streamStatus, int peakListeners, int maxListeners,
                int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.streamStatus = streamStatus;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /** The shared status of a stream that could not be read. */
    public static LoadedTrack empty() {
        return EMPTY;
    }

    /** The song being played; empty when none is given. */
    public String getSongTitle() {
        return songTitle;
    }
}
