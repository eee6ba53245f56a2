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
        return json.optInt("id");
    }

    public SACOExhibit getExhibit() {
        return exhibit;
    }

    /**
     * The preview image named by the presentation, or null.
     */
    public SACOAStandardImage getImage() {
        return getDocument().findFirst(SACOAStandardImage.class, "identifier", getString("image"));
    }

    public JSONObject getOverlay() {
        return json.optJSONObject("overlay");
    }
}
