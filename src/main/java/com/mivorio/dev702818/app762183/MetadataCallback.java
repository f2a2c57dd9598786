package com.mivorio.dev702818.app762183;

/**
 * Receives the tags a metadata task read, on the main thread.
 */
public interface MetadataCallback {
    void onMetadataLoaded(TrackInfo trackInfo);
}
