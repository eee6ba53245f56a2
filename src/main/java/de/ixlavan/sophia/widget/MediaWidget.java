/*
 * Plays one media URI through an Android MediaPlayer beneath a PlayerOverlay of controls, leaving
 * the display view to subclasses via createDisplay. restore builds a fresh player and display,
 * sets the source and queues play, pause and seek requests; these are applied once the subclass
 * calls displayInited, which prepares and starts the player through startPlayback. Overlay
 * callbacks, the player's error and completion listeners and a background progress thread all
 * share the currentState field, which mirrors the MediaPlayer lifecycle. suspend records pause
 * state and position into a ContentPlayerState and releases the player, so a later restore can
 * resume from it.
 */
package de.ixlavan.sophia.widget;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import de.ixlavan.sophia.R;
import de.ixlavan.sophia.presentation.PlaybackStateListener;

import java.io.IOException;

public abstract class MediaWidget extends RelativeLayout
        implements ContentPlayer {
    private static final String LOG_TAG = "MediaWidget";

    /**
     * Recreated by each initMediaPlayer and set to null on release, so play, pause and
     * startPlayback, which dereference it, rely on a prior restore.
     */
    private MediaPlayer mediaPlayer;
    private PlayerOverlay overlay;
    /**
     * Polls playback progress; each startPlayback replaces it, and it is interrupted on error,
     * stop and cleanup.
     */
    private Thread updateThread;

    // flag to signal displayInited having been called
    private boolean isDisplayInited = false;

    // flag to determine whether onProgress should be updated
    private boolean isSeeking = false;

    // old media player state management
    private PlayerState currentState = PlayerState.NONE;

    // playback state listener
    private PlaybackStateListener playbackStateListener = null;

    // flags for queuing play and pause state
    protected boolean isPlayQueued = false;
    /**
     * pause() sets both flags together, and applyQueuedStates starts playback whenever either is
     * set, so a queued pause is carried out as a start followed by a pause.
     */
    protected boolean isPauseQueued = false;

    // initial seek position state
    private int seekPosition = 0;

    // indicates that the playback and player has been suspended/resumed
    private boolean isResumed = false;

    // source media
    private Uri mediaSource;

    // media display
    private View display;

    /**
     * Every constructor builds the overlay up front; the player and display are only created later
     * by restore.
     */
    public MediaWidget(Context context) {
        super(context);
        initOverlay();
        setKeepScreenOn(true);
    }

    public MediaWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        initOverlay();
        setKeepScreenOn(true);
    }

    public MediaWidget(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initOverlay();
        setKeepScreenOn(true);
    }

    /**
     * Gives the display view the full widget area, centred in it.
     */
    private RelativeLayout.LayoutParams createLayoutParams() {
        RelativeLayout.LayoutParams params = new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        params.addRule(CENTER_IN_PARENT);
        return params;
    }

    /**
     * Called by subclasses once their display view is ready to render. For a VideoSurface it binds
     * the player to the surface holder and forwards video size changes so the surface can resize;
     * it uses mediaPlayer there, so initMediaPlayer must already have run.
     */
    protected void displayInited() {
        if (display instanceof VideoSurface) {
            mediaPlayer.setDisplay(((VideoSurface) display).getHolder());
            mediaPlayer.setScreenOnWhilePlaying(true);

            mediaPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
                @Override
                public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                    ((VideoSurface) display).setVideoSize(width, height);
                }
            });
        }

        isDisplayInited = true;
        // Requests made by restore before the display was ready are flushed here.
        applyQueuedStates();
    }

    /**
     * Clearing isPlayQueued before starting makes later seekTo calls seek the player directly
     * instead of storing the position; this path is how a suspended paused session comes back
     * paused at its stored position.
     */
    private void applyQueuedStates() {
        if (isPlayQueued || isPauseQueued) {
            isPlayQueued = false;
            startPlayback();

            if (isPauseQueued) {
                isPauseQueued = false;
                pause();
                invalidate();
            }
        }
    }

    public boolean isDisplayInited() {
        return isDisplayInited;
    }

    /**
     * Skipped in the layout editor, so overlay stays null there. The listeners turn overlay
     * gestures into calls on this widget according to currentState.
     */
    private void initOverlay() {
        if (isInEditMode()) return;

        if (overlay == null) {
            overlay = new PlayerOverlay(getContext());
            overlay.setTogglePlayListener(new PlayerOverlay.OnTogglePlayListener() {
                @Override
                public boolean onTogglePlay() {
                    // The return value tells the overlay whether playback is now running: true for
                    // resume and restart, false for a pause or for states where nothing happens,
                    // such as IDLE or ERROR.
                    switch (currentState) {
                        case INITIALIZED:
                        case PAUSED:
                            play();
                            return true;
                        case STARTED:
                            pause();
                            return false;
                        // After completion the queue path is used instead of play(), so
                        // startPlayback runs again: no prepare, since the state is not
                        // INITIALIZED, but a fresh progress thread is started.
                        case PLAYBACK_COMPLETED:
                            // flag for queued playback
                            isPlayQueued = true;
                            applyQueuedStates();
                            return true;
                        default:
                            return false;
                    }
                }
            });
            overlay.setSeekListener(new PlayerOverlay.OnSeekListener() {
                // Remembers between startSeek and endSeek whether the drag interrupted running
                // playback.
                boolean wasPlaying = false;

                @Override
                public void startSeek() {
                    // The player is paused directly without touching currentState, so the progress
                    // thread keeps looping while isSeeking stops it from overwriting the dragged
                    // position.
                    isSeeking = true;
                    if (currentState == PlayerState.STARTED) {
                        wasPlaying = true;
                        mediaPlayer.pause();
                    }
                }

                @Override
                public void seekTo(int msec) {
                    // Other states ignore the drag.
                    if (currentState == PlayerState.STARTED
                            || currentState == PlayerState.PAUSED
                            || currentState == PlayerState.PLAYBACK_COMPLETED) {
                        mediaPlayer.seekTo(msec);
                    }
                }

                @Override
                public void endSeek() {
                    isSeeking = false;
                    if (wasPlaying) {
                        wasPlaying = false;
                        if (mediaPlayer != null) {
                            mediaPlayer.start();
                        }
                    }
                }
            });
            overlay.setOnPlaybackSkippedListener(new PlayerOverlay.OnPlaybackSkippedListener() {
                @Override
                public void onPlaybackSkipped() {
                    // play button was pressed again while playback had already ended
                    // finish playback by calling the listener callback; supposed to
                    // show slide again and remove the view
                    if (playbackStateListener != null) {
                        playbackStateListener.onPlaybackSkipped();
                    }
                    // cleanup leaves the widget in END, after which stop() does nothing.
                    cleanup();
                }
            });
            overlay.setOnPlaybackCancelledListener(new PlayerOverlay.OnPlaybackCancelledListener() {
                @Override
                public void onPlaybackCancelled() {
                    stop();
                }
            });
            overlay.setOnPlaybackRestartedListener(new PlayerOverlay.OnPlaybackRestartedListener() {
                @Override
                public void onPlaybackRestarted() {
                    // From PLAYBACK_COMPLETED with nothing queued the rewind is applied at once,
                    // and play() then restarts the player.
                    seekTo(0);
                    play();
                }
            });
        }
    }

    /**
     * Tears down any previous player and display first, which also resets isDisplayInited, so the
     * new display must report readiness through displayInited again.
     */
    private void initMediaPlayer() {
        cleanupMediaPlayer();

        // create media display
        display = createDisplay();
        display.setLayoutParams(createLayoutParams());

        // check whether the device wants audio over earpiece
        boolean forceEarpiece = getResources().getBoolean(R.bool.use_earpiece_for_audio);

        // setup media player
        mediaPlayer = new MediaPlayer();
        // The stream type picked from that resource routes audio to the earpiece or to normal
        // media output.
        mediaPlayer.setAudioStreamType(forceEarpiece ? AudioManager.STREAM_VOICE_CALL : AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // Marking ERROR also ends the progress loop, which only runs in STARTED or PAUSED;
                // returning true tells MediaPlayer the error is handled, so the completion
                // listener is not called for it.
                if (updateThread != null) {
                    updateThread.interrupt();
                }

                currentState = PlayerState.ERROR;

                if (playbackStateListener != null) {
                    playbackStateListener.onPlaybackError();
                }
                Log.e(LOG_TAG, "Media player error while playing " + mediaSource.toString());
                return true;
            }
        });
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer mp) {
                // Leaving STARTED ends the progress thread's loop on its next check.
                currentState = PlayerState.PLAYBACK_COMPLETED;
                overlay.onPlaybackCompleted();
                if (playbackStateListener != null) {
                    playbackStateListener.onPlaybackComplete();
                }
            }
        });

        // add the display and overlay layers
        addView(display);
        // Removing and re-adding places the overlay after the new display in child order, so it is
        // drawn on top of it.
        if (overlay.getParent() == this) {
            removeView(overlay);
        }
        addView(overlay);
        // Subclasses can supply an InputOverride through getInputOverride; the default is null.
        overlay.setInputOverride(getInputOverride());
    }

    /**
     * The playback state listener which will be notified about playback state changes.
     * This can be null (the default).
     *
     * @param playbackStateListener A playback state listener
     */
    public void setPlaybackStateListener(PlaybackStateListener playbackStateListener) {
        this.playbackStateListener = playbackStateListener;
    }

    /**
     * Sets the media URI. If media is a video, the widget will be dimensioned accordingly.
     *
     * @param mediaSource The media URI.
     */
    public void setMediaSource(Uri mediaSource) {
        this.mediaSource = mediaSource;
    }

    /**
     * reset returns the player to its idle state. With no URI the state stays IDLE and later
     * play() calls do nothing; a failed setDataSource reports ERROR to the listener instead of
     * throwing.
     */
    private void initMediaSource() {
        mediaPlayer.reset();
        currentState = PlayerState.IDLE;
        if (mediaSource == null) return;

        // Specify media source
        try {
            mediaPlayer.setDataSource(getContext(), mediaSource);
            currentState = PlayerState.INITIALIZED;
        } catch (IOException ex) {
            if (updateThread != null) {
                updateThread.interrupt();
            }

            currentState = PlayerState.ERROR;
            ex.printStackTrace();
            if (playbackStateListener != null) {
                playbackStateListener.onPlaybackError();
            }
        }
    }

    /**
     * Resumes directly from PAUSED or PLAYBACK_COMPLETED; from INITIALIZED it only queues, because
     * preparing waits for the display. STARTED, PREPARED and the remaining states are ignored.
     */
    public void play() {
        if (currentState == PlayerState.PAUSED || currentState == PlayerState.PLAYBACK_COMPLETED) {
            // just start when media is paused or playback completed
            mediaPlayer.start();
            currentState = PlayerState.STARTED;
            overlay.setIsPlaying(true);
        } else {
            // play must be queued if display is not initialized yet
            if (currentState == PlayerState.INITIALIZED) {
                isPlayQueued = true;
                if (isDisplayInited) {
                    applyQueuedStates();
                }
            }
        }
    }

    /**
     * Prepares synchronously when coming from INITIALIZED and hands the duration to the overlay,
     * applies any stored seekPosition once, then starts the player and a new progress thread.
     * onPlaybackStarted fires only for a fresh restore, not a resumed one. Any exception,
     * including from prepare, ends in ERROR and is reported to the listener.
     */
    private void startPlayback() {
        try {
            if (currentState == PlayerState.INITIALIZED) {
                mediaPlayer.prepare();
                currentState = PlayerState.PREPARED;
                int duration = mediaPlayer.getDuration();
                overlay.setPlayDuration(duration);
            }
            // Example: a session restored at 12000 ms has 12000 stored here by seekTo, so the
            // player jumps there before starting and the overlay shows it at once; resetting to 0
            // keeps it from being applied again.
            if (seekPosition > 0) {
                mediaPlayer.seekTo(seekPosition);
                overlay.updateProgress(seekPosition, true);
                seekPosition = 0;
            }
            mediaPlayer.start();
            currentState = PlayerState.STARTED;
            if (!isResumed && playbackStateListener != null) {
                playbackStateListener.onPlaybackStarted();
            }
            if (updateThread != null) {
                updateThread.interrupt();
            }
            // The previous thread was interrupted just above, so only one poller runs after each
            // start.
            updateThread = new Thread(progressUpdater);
            updateThread.start();
            overlay.setIsPlaying(true);
        } catch (Exception ex) {
            if (updateThread != null) {
                updateThread.interrupt();
            }

            currentState = PlayerState.ERROR;
            ex.printStackTrace();
            if (playbackStateListener != null) {
                playbackStateListener.onPlaybackError();
            }
        }
    }

    /**
     * Triggers cancellation of the playback.
     */
    public void stop() {
        // Repeated stops and stops after cleanup are ignored, so onPlaybackCanceled is not
        // reported twice in a row.
        if (currentState == PlayerState.STOPPED || currentState == PlayerState.END) {
            return;
        }

        // Set before stopPlayback so the progress loop sees a non-playing state.
        currentState = PlayerState.STOPPED;
        stopPlayback();
        if (playbackStateListener != null) {
            playbackStateListener.onPlaybackCanceled();
        }
    }

    /**
     * Shared by stop and cleanupMediaPlayer: ends polling, stops the player only if it is actually
     * playing, and drops queued play or pause so a later displayInited does not start playback.
     */
    private void stopPlayback() {
        if (updateThread != null) {
            updateThread.interrupt();
            updateThread = null;
        }

        // clean up media player resources
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
        }
        isPlayQueued = false;
        isPauseQueued = false;
    }

    public void cleanup() {
        cleanupMediaPlayer();
        // Overrides the NONE set by cleanupMediaPlayer so that stop() becomes a no-op afterwards.
        currentState = PlayerState.END;
    }

    /**
     * Does nothing for a missing player or display, so it can run before the first init.
     */
    private void cleanupMediaPlayer() {
        if (mediaPlayer != null) {
            stopPlayback();
            // The progress thread reads the player under the same lock.
            synchronized (this) {
                mediaPlayer.release();
                mediaPlayer = null;
            }
            currentState = PlayerState.NONE;
        }
        if (display != null) {
            removeView(display);
            display = null;
            isDisplayInited = false;
        }
    }

    public PlayerOverlay getPlayerOverlay() {
        return overlay;
    }

    /**
     * Pauses media playback if the media is playing, otherwise queues play and pause.
     */
    public void pause() {
        if (currentState == PlayerState.STARTED) {
            mediaPlayer.pause();
            currentState = PlayerState.PAUSED;
            overlay.setIsPlaying(false);
            overlay.show();
        } else {
            // Any other state, PAUSED included, records both flags, so the next applyQueuedStates
            // starts playback and then pauses it.
            isPlayQueued = true;
            isPauseQueued = true;
        }
    }

    /**
     * Seeks to the passed playback position.
     *
     * @param msec The seek position in milliseconds.
     */
    private void seekTo(int msec) {
        // While play is queued, or in states where the player cannot seek yet, the position is
        // kept in seekPosition for startPlayback; otherwise the player seeks now and the overlay
        // progress jumps along. A stored 0 means no pending seek.
        if (isPlayQueued
                || currentState == PlayerState.PREPARED
                || currentState == PlayerState.STARTED
                || currentState == PlayerState.PAUSED
                || currentState == PlayerState.PLAYBACK_COMPLETED) {
            if (isPlayQueued) {
                seekPosition = msec;
            } else {
                mediaPlayer.seekTo(msec);
                overlay.updateProgress(msec, true);
            }
        } else {
            seekPosition = msec;
        }
    }

    protected PlayerOverlay.InputOverride getInputOverride() {
        return null;
    }

    /**
     * A queued pause counts as paused, so suspend keeps it even if the display never became ready.
     */
    private boolean isPaused() {
        return mediaPlayer != null &&
                (currentState == PlayerState.PAUSED || isPauseQueued);
    }

    /**
     * True for running, paused or queued playback; false without a player.
     */
    private boolean isStarted() {
        return mediaPlayer != null &&
                (mediaPlayer.isPlaying() || isPaused() || isPlayQueued);
    }

    /**
     * A position still waiting to be applied wins, also when not started.
     */
    private int getPosition() {
        // Example: restored at 12000 ms and suspended again before displayInited, isStarted is
        // true through isPlayQueued but seekPosition is 12000, so 12000 is returned rather than
        // the unprepared player's position. Without a player it returns seekPosition.
        return isStarted() && seekPosition == 0 ? mediaPlayer.getCurrentPosition() : seekPosition;
    }

    /**
     * Order matters: the player must exist before its source is set, and pause() runs before
     * play() so that, with the source INITIALIZED, both flags end up queued. A fresh state makes
     * startPlayback report onPlaybackStarted; a resumed one stays silent.
     */
    public void restore(ContentPlayerState state) {
        // fresh means initial state
        isResumed = !state.isFresh();
        // init a new media player
        initMediaPlayer();
        // set data source after init
        initMediaSource();
        // resume not paused or - initially - just play if paused
        if (state.isPaused()) {
            pause();
        }
        play();
        // get suspended playback position
        int pos = state.getPosition();
        if (pos > 0) {
            // skip to position on startup
            seekTo(pos);
        }
    }

    /**
     * Position and pause state are read before cleanupMediaPlayer, which sets the player they
     * depend on to null. A passed state object is filled in and returned; null creates a new one.
     */
    public ContentPlayer.ContentPlayerState suspend(ContentPlayerState state) {
        // create new state object on demand
        if (state == null) {
            state = new ContentPlayerState();
        }
        // store playback position
        state.setPaused(isPaused())
                .setPosition(getPosition());

        // clean up media player resources
        cleanupMediaPlayer();
        return state;
    }

    /**
     * Subclasses return the view that renders the media; a VideoSurface gets the player's output
     * bound in displayInited.
     */
    protected abstract View createDisplay();

    /**
     * Mirrors the MediaPlayer lifecycle states, plus NONE for when no player exists.
     */
    protected enum PlayerState {
        NONE,
        IDLE,
        INITIALIZED,
        PREPARED,
        STARTED,
        PAUSED,
        STOPPED,
        PLAYBACK_COMPLETED,
        ERROR,
        END
    }

    /**
     * Runs on its own thread while the state is STARTED or PAUSED, posting the position to the
     * overlay every 500 ms except during a seek. It reads the player under the widget's lock
     * because cleanupMediaPlayer releases it and sets it to null under the same lock; an interrupt
     * ends it.
     */
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // abort when media player instance has been released
            if (mediaPlayer == null) return;

            int posVideo = 0;

            while (mediaPlayer != null &&
                    (currentState == PlayerState.STARTED
                            || currentState == PlayerState.PAUSED)) {
                try {
                    if (currentState == PlayerState.STARTED) {
                        if (!isSeeking) {
                            int posCurrent;
                            synchronized (MediaWidget.this) {
                                if (mediaPlayer == null) return;
                                posCurrent = mediaPlayer.getCurrentPosition();
                            }
                            int diff = posCurrent - posVideo;
                            // reset to a time diff within a second while skipping
                            if (diff >= 1000) {
                                // The last whole second becomes the new base. For example, a
                                // jump to 5300 ms sets posVideo to 5000.
                                posVideo = posCurrent - posCurrent % 1000;
                            }
                            // With steady playback the flag is also set about once a second: from
                            // a base of 5000, a read of 5800 passes false, while a read of 6300
                            // (diff 1300) passes true and moves the base to 6000.
                            overlay.updateProgress(posCurrent, diff >= 1000);
                        }
                    }
                    Thread.sleep(500);
                } catch (InterruptedException ex) {
                    return;
                }
            }
        }
    };
}
