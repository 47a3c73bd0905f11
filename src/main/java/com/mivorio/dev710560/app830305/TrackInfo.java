package com.mivorio.dev710560.app830305;

/**
 * Tags of one track, as read by MetadataTask and RemoteInfoLoader. A tag the file does not hold
 * is "", so listeners can copy the fields straight into the dialog.
 */
public final class TrackInfo {
    private static final TrackInfo EMPTY = new Builder().build();

    public final String title;
    public final String artist;
    public final String album;
    public final String year;
    public final String genre;
    public final String duration;

    private TrackInfo(Builder builder) {
        title = builder.title;
        artist = builder.artist;
        album = builder.album;
        year = builder.year;
        genre = builder.genre;
        duration = builder.duration;
    }

    /** The shared instance with every tag "". */
    public static TrackInfo empty() {
        return EMPTY;
    }

    /** Collects the tags; a null value is kept as "". */
    public static final class Builder {
        private String title = "";
        private String artist = "";
        private String album = "";
        private String year = "";
        private String genre = "";
        private String duration = "";

        private static String orEmpty(String value) {
            return value != null ? value : "";
        }

        public Builder title(String value) {
            title = orEmpty(value);
            return this;
        }

        public Builder artist(String value) {
            artist = orEmpty(value);
            return this;
        }

        public Builder album(String value) {
            album = orEmpty(value);
            return this;
        }

        public Builder year(String value) {
            year = orEmpty(value);
            return this;
        }

        public Builder genre(String value) {
            genre = orEmpty(value);
            return this;
        }

        public Builder duration(String value) {
            duration = orEmpty(value);
            return this;
        }

        public TrackInfo build() {
            return new TrackInfo(this);
        }
    }
}
