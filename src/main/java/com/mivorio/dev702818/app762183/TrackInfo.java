/*
 * Holds six string tags that a Builder collects one setter at a time. build copies them into an
 * immutable TrackInfo. Unset tags stay null, and empty() returns one shared instance with all six
 * null.
 */
package com.mivorio.dev702818.app762183;

/**
 * The tags of an audio file. Any field may be null.
 */
public final class TrackInfo {
    /**
     * Built once, so every empty() call returns the same object.
     */
    private static final TrackInfo EMPTY = new Builder().build();

    public final String title;
    public final String artist;
    public final String album;
    public final String year;
    public final String duration;
    public final String genre;

    /**
     * Copies the builder's values, so later setter calls on the builder leave this instance
     * unchanged.
     */
    private TrackInfo(Builder builder) {
        title = builder.title;
        artist = builder.artist;
        album = builder.album;
        year = builder.year;
        duration = builder.duration;
        genre = builder.genre;
    }

    /** The shared info of a file whose tags could not be read. */
    public static TrackInfo empty() {
        return EMPTY;
    }

    /**
     * Each setter returns the builder for chaining; build may be called again and gives a new
     * TrackInfo with the current values.
     */
    public static final class Builder {
        private String title;
        private String artist;
        private String album;
        private String year;
        private String duration;
        private String genre;

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setArtist(String artist) {
            this.artist = artist;
            return this;
        }

        public Builder setAlbum(String album) {
            this.album = album;
            return this;
        }

        public Builder setYear(String year) {
            this.year = year;
            return this;
        }

        public Builder setDuration(String duration) {
            this.duration = duration;
            return this;
        }

        public Builder setGenre(String genre) {
            this.genre = genre;
            return this;
        }

        public TrackInfo build() {
            return new TrackInfo(this);
        }
    }
}
