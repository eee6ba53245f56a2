package de.ixlavan.sophia.audio;

import android.content.Context;
import android.media.AudioManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Sets one audio stream's volume. Listeners hear of changes made outside the controller, such as
 * by the volume keys.
 */
public class VolumeController {

    public interface VolumeChangeListener {
        /**
         * The return value is not used by this class.
         */
        boolean onVolumeChanged(int volume);
    }

    private final AudioManager audioManager;

    private final int stream;

    private final List<VolumeChangeListener> listeners = new ArrayList<>();

    /**
     * Zero until mute() runs, so unmute() without an earlier mute() silences the stream.
     */
    private int mutedVolume;

    public VolumeController(Context context, int stream) {
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        this.stream = stream;
    }

    public int getMaxVolume() {
        return audioManager.getStreamMaxVolume(stream);
    }

    public int getVolume() {
        return audioManager.getStreamVolume(stream);
    }

    public void setVolume(int volume) {
        // Flags 0: no volume panel and no sound on change.
        audioManager.setStreamVolume(stream, volume, 0);
    }

    /**
     * Silences the stream until unmute() gives back its volume.
     */
    public void mute() {
        // Calling mute() twice stores 0, and unmute() then stays silent.
        mutedVolume = getVolume();
        setVolume(0);
    }

    public void unmute() {
        setVolume(mutedVolume);
    }

    /**
     * Raises or lowers the volume by one step, as a volume key does, and tells the listeners.
     */
    public void adjustVolume(int direction) {
        // FLAG_SHOW_UI shows the system volume panel.
        audioManager.adjustStreamVolume(stream, direction, AudioManager.FLAG_SHOW_UI);
        // Listeners are told only here, not by setVolume, mute or unmute.
        for (VolumeChangeListener listener : listeners) {
            listener.onVolumeChanged(getVolume());
        }
    }

    public void addVolumeChangeListener(VolumeChangeListener listener) {
        listeners.add(listener);
    }

    public void removeVolumeChangeListener(VolumeChangeListener listener) {
        listeners.remove(listener);
    }
}
