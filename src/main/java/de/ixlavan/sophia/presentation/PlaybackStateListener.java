package de.ixlavan.sophia.presentation;

/**
 * Told of a media widget's playback changes.
 */
public interface PlaybackStateListener {

    void onPlaybackStarted();

    void onPlaybackComplete();

    /**
     * The user asked for the next presentation.
     */
    void onPlaybackSkipped();

    /**
     * Unlike onPlaybackSkipped, this carries no request for the next presentation.
     */
    void onPlaybackCanceled();

    void onPlaybackError();
}
