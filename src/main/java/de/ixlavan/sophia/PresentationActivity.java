/*
 * Makes a VideoWidget the whole screen and a VolumeController for the voice-call or music stream,
 * as a resource flag chooses. When the content service connects, it finds the presentation by the
 * intent id and works out the next one of its exhibit in comparator order. It then gives the
 * player the media file, the overlay config and the volume controller. Playback state passes
 * through playerState: onPause suspends into it and onResume restores from it. The resumed flag
 * lets a connection that arrives after onResume start playback too.
 */
package de.ixlavan.sophia;

import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;

import de.ixlavan.sophia.audio.VolumeController;
import de.ixlavan.sophia.document.Document;
import de.ixlavan.sophia.model.SACOAStandardImage;
import de.ixlavan.sophia.model.SACOStandardPresentation;
import de.ixlavan.sophia.presentation.PlaybackStateListener;
import de.ixlavan.sophia.service.ContentService;
import de.ixlavan.sophia.util.ModelUtil;
import de.ixlavan.sophia.util.RoutingUtils;
import de.ixlavan.sophia.widget.ContentPlayer;
import de.ixlavan.sophia.widget.PlayerOverlay;
import de.ixlavan.sophia.widget.VideoWidget;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Plays one presentation with its overlay. The follow-up is the next presentation of the same
 * exhibit. Playback is suspended while the screen is paused and restored when it comes back.
 */
public class PresentationActivity extends SOPHiADocumentActivity
        implements PlaybackStateListener, PlayerOverlay.OverlayAttributeProvider {

    /**
     * Intent extra with the presentation id; when it is missing, 0 is looked up.
     */
    public static final String PRESENTATION_ID = "PresentationActivity.presentationId";

    private static final String LOG_TAG = "PresentationActivity";

    private VideoWidget player;

    private VolumeController volumeController;

    private SACOStandardPresentation presentation;

    private SACOStandardPresentation nextPresentation;

    /**
     * Starts empty, is replaced by the result of each suspend, and is passed to every restore.
     */
    private ContentPlayer.ContentPlayerState playerState = new ContentPlayer.ContentPlayerState();

    /**
     * True from onResume to onPause. onResume can run before the service connects, when
     * presentation is still null and restore is skipped, so onServiceConnected must then restore
     * itself.
     */
    private boolean resumed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This choice decides which stream both the volume keys and the overlay's controls change.
        int stream = getResources().getBoolean(R.bool.use_earpiece_for_audio) ? AudioManager.STREAM_VOICE_CALL : AudioManager.STREAM_MUSIC;
        volumeController = new VolumeController(this, stream);
        player = new VideoWidget(this);
        player.setPlaybackStateListener(this);
        setContentView(player);
    }

    @Override
    protected void onServiceConnected(ContentService contentService) {
        super.onServiceConnected(contentService);
        Document document = contentService.getDocument(getDocumentIdentifier());
        presentation = document.findFirst(SACOStandardPresentation.class, "id", getIntent().getIntExtra(PRESENTATION_ID, 0));

        // The exhibit's list is copied before sorting because getPresentations returns its live
        // list.
        List<SACOStandardPresentation> presentations = new ArrayList<>(presentation.getExhibit().getPresentations());
        Collections.sort(presentations, ModelUtil.DEFAULT_ENTITY_COMPARATOR);
        // Example: sorted [A, B, C] with this presentation B gives indexOf 1, so next is 2 and the
        // follow-up is C. For C, next is 3, which equals the size, so there is no follow-up.
        int next = presentations.indexOf(presentation) + 1;
        nextPresentation = next < presentations.size() ? presentations.get(next) : null;

        player.setMediaSource(Uri.fromFile(document.getPath(presentation)));
        player.getPlayerOverlay().setConfiguration(ModelUtil.getOverlayConfig(presentation), this);
        player.getPlayerOverlay().setVolumeController(volumeController);
        // Only when onResume already ran; otherwise the coming onResume restores.
        if (resumed) {
            player.restore(playerState);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        // While presentation is null the service has not connected and the player has no source;
        // onServiceConnected restores instead.
        if (presentation != null) {
            player.restore(playerState);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
        if (presentation != null) {
            // Storing the result lets the next restore continue from where playback stopped.
            playerState = player.suspend(playerState);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Volume keys change the controller's stream and its listeners hear of it. Returning true
        // keeps the system from also handling the key.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            volumeController.adjustVolume(keyCode == KeyEvent.KEYCODE_VOLUME_UP ? AudioManager.ADJUST_RAISE : AudioManager.ADJUST_LOWER);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public String getOverlayAttribute(String key) {
        return presentation.getString(key);
    }

    @Override
    public File getFollowUpImagePath() {
        // Null when there is no next presentation or it names no image.
        SACOAStandardImage image = nextPresentation != null ? nextPresentation.getImage() : null;
        return image != null ? image.getDocument().getPath(image) : null;
    }

    @Override
    public String getFollowUpTitle() {
        return nextPresentation != null ? nextPresentation.getDisplayName() : null;
    }

    @Override
    public void onPlaybackStarted() {
    }

    @Override
    public void onPlaybackComplete() {
    }

    /**
     * Opens the next presentation, if there is one, in place of this one.
     */
    @Override
    public void onPlaybackSkipped() {
        // The next presentation starts before this screen finishes, so it takes this one's place.
        // Without a next one, skipping just closes the screen.
        if (nextPresentation != null) {
            RoutingUtils.displayPresentation(this, getDocumentIdentifier(), nextPresentation);
        }
        finish();
    }

    @Override
    public void onPlaybackCanceled() {
        finish();
    }

    @Override
    public void onPlaybackError() {
        Log.e(LOG_TAG, "Failed to play presentation " + presentation.getId());
    }
}
