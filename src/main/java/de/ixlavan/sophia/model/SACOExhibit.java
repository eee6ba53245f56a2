/*
 * Wraps one exhibit's JSON object. Its presentations are built once, in the constructor, from the
 * presentations array, and each is linked back to this exhibit. The other getters read the JSON on
 * each call.
 */
package de.ixlavan.sophia.model;

import de.ixlavan.sophia.document.Document;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * An exhibit with its presentations, image and display properties.
 */
public class SACOExhibit extends SACOEntity {

    private final List<SACOStandardPresentation> presentations = new ArrayList<>();

    public SACOExhibit(Document document, JSONObject json) {
        super(document, json);
        JSONArray array = json.optJSONArray("presentations");
        // A missing presentations array leaves the exhibit with no presentations.
        for (int i = 0; array != null && i < array.length(); i++) {
            presentations.add(new SACOStandardPresentation(document, array.optJSONObject(i), this));
        }
    }

    public List<SACOStandardPresentation> getPresentations() {
        // This is the live list, not a copy, so callers that sort it must copy it first, as
        // PresentationActivity does.
        return presentations;
    }

    public boolean getAutoStartFirstPresentation() {
        // False when the attribute is missing.
        return json.optBoolean("autoStartFirstPresentation");
    }

    public String getShortDescriptionText() {
        return getString("shortDescription");
    }

    public Map<String, String> getProperties() {
        // A new map on each call, empty when there are no properties.
        return getStringMap("properties");
    }
}
