/*
 * Parses a presentation's overlay JSON into immutable settings for navigation, volume, controls,
 * follow-up and a list of labels. The constructor reads each part as an optional object. A present
 * object, even an empty one, becomes a config in which each missing key takes the default set in
 * its constructor. An absent part stays null, so callers must check each part for null before
 * using it.
 */
package de.ixlavan.sophia.util;

import android.graphics.Color;
import android.support.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Which parts a player overlay shows and how, read from a presentation's "overlay" object. A part
 * that the object leaves out is null; without an object every part shows with its defaults.
 */
public class OverlayConfig {

    /**
     * A lenient JSON literal with unquoted keys that names every part with empty settings, so each
     * part gets its defaults and the label list stays empty.
     */
    private static final String ALL_PARTS = "{navigation: {}, volume: {}, controls: {}, followUp: {}, labels: []}";

    public enum ControlsButtonSetting {VISIBLE, HIDDEN}

    public enum ControlsSeekbarSetting {ENABLED, DISABLED, HIDDEN}

    public enum FollowUpType {SIMPLE, POPUP}

    public enum LabelSize {MINI, NORMAL, LARGE, JUMBO}

    public static class NavigationConfig {
        public final String titleProperty;
        public final boolean autoHide;

        NavigationConfig(JSONObject json) {
            // The entity property shown as the navigation title, name by default.
            titleProperty = json.optString("titleProperty", "name");
            autoHide = json.optBoolean("autoHide", true);
        }
    }

    public static class VolumeConfig {
        public final boolean autoHide;

        VolumeConfig(JSONObject json) {
            autoHide = json.optBoolean("autoHide", true);
        }
    }

    public static class ControlsConfig {
        public final ControlsButtonSetting buttonSetting;
        public final ControlsSeekbarSetting seekbarSetting;
        public final boolean autoHide;

        ControlsConfig(JSONObject json) {
            // Enum names must match exactly; any other string throws IllegalArgumentException, and
            // the same holds for the other enum settings.
            buttonSetting = ControlsButtonSetting.valueOf(json.optString("buttonSetting", "VISIBLE"));
            seekbarSetting = ControlsSeekbarSetting.valueOf(json.optString("seekbarSetting", "ENABLED"));
            autoHide = json.optBoolean("autoHide", true);
        }
    }

    public static class FollowUpConfig {
        public final FollowUpType type;
        public final boolean autoHide;
        public final boolean autoShow;

        FollowUpConfig(JSONObject json) {
            // Follow-up defaults differ from the other parts: it shows automatically and does not
            // hide.
            type = FollowUpType.valueOf(json.optString("type", "POPUP"));
            autoHide = json.optBoolean("autoHide", false);
            autoShow = json.optBoolean("autoShow", true);
        }
    }

    public static class OverlayLabelConfig {
        public final String attributeName;
        public final LabelSize size;
        public final int color;
        public final int maxLines;
        public final boolean autoHide;

        OverlayLabelConfig(JSONObject json) {
            attributeName = json.optString("attributeName", "name");
            size = LabelSize.valueOf(json.optString("size", "NORMAL"));
            // White unless set; a colour string that parseColor cannot read throws.
            color = Color.parseColor(json.optString("color", "#FFFFFF"));
            // optInt also accepts a numeric string; a non-numeric value falls back to 1.
            maxLines = json.optInt("maxLines", 1);
            autoHide = json.optBoolean("autoHide", true);
        }
    }

    public final NavigationConfig navigation;
    public final VolumeConfig volume;
    public final ControlsConfig controls;
    public final FollowUpConfig followUp;
    /**
     * Empty, not null, when there are no labels.
     */
    public final List<OverlayLabelConfig> labels = new ArrayList<>();

    public OverlayConfig(@Nullable JSONObject json) {
        try {
            if (json == null) {
                // ALL_PARTS is a constant, so a JSONException here could only mean the constant
                // itself fails to parse, and it is reported as an illegal state.
                json = new JSONObject(ALL_PARTS);
            }
        } catch (JSONException ex) {
            throw new IllegalStateException(ex);
        }
        JSONObject part = json.optJSONObject("navigation");
        // optJSONObject gives null both for a missing key and for a value that is not an object,
        // so a part set to true or null counts as absent.
        navigation = part != null ? new NavigationConfig(part) : null;
        part = json.optJSONObject("volume");
        volume = part != null ? new VolumeConfig(part) : null;
        part = json.optJSONObject("controls");
        controls = part != null ? new ControlsConfig(part) : null;
        part = json.optJSONObject("followUp");
        followUp = part != null ? new FollowUpConfig(part) : null;
        JSONArray array = json.optJSONArray("labels");
        // A missing or non-array labels value leaves the list empty.
        for (int i = 0; array != null && i < array.length(); i++) {
            labels.add(new OverlayLabelConfig(array.optJSONObject(i)));
        }
    }
}
