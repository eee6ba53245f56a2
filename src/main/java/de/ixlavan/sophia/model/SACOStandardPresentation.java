/*
 * A presentation entity that keeps a reference to its owning exhibit, set by SACOExhibit as it
 * reads its presentations array.
 */
package de.ixlavan.sophia.model;

import de.ixlavan.sophia.document.Document;

import org.json.JSONObject;

/**
 * A media presentation of an exhibit.
 */
public class SACOStandardPresentation extends SACOEntity {

    private final SACOExhibit exhibit;

    public SACOStandardPresentation(Document document, JSONObject json, SACOExhibit exhibit) {
        super(document, json);
        this.exhibit = exhibit;
    }

    public int getId() {
        // 0 when the attribute is missing or not a number.
        return json.optInt("id");
    }

    public SACOExhibit getExhibit() {
        return exhibit;
    }

    public JSONObject getOverlay() {
        // Null when the presentation has no overlay object.
        return json.optJSONObject("overlay");
    }
}
