package de.ixlavan.sophia.model;

import de.ixlavan.sophia.document.Document;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Base of all content entities: one JSON object of a document, read through its attributes.
 */
public class SACOEntity {

    private final Document document;

    protected final JSONObject json;

    public SACOEntity(Document document, JSONObject json) {
        this.document = document;
        this.json = json;
    }

    public Document getDocument() {
        return document;
    }

    /**
     * The attribute's value, or null when the entity has none.
     */
    public Object getAttribute(String name) {
        // Missing gives null; an explicit JSON null comes back as JSONObject.NULL, not null.
        return json.opt(name);
    }

    public String getString(String name) {
        // Null for a missing or JSON-null value; numbers and booleans come back as text.
        return json.isNull(name) ? null : json.optString(name);
    }

    public String getDisplayName() {
        return getString("name");
    }

    /**
     * The image named by the entity, or null.
     */
    public SACOAStandardImage getImage() {
        // Matches the image whose "identifier" equals this entity's "image"; null when the entity
        // names none.
        return document.findFirst(SACOAStandardImage.class, "identifier", getString("image"));
    }

    public int getPosition() {
        // 0 when missing or not a number.
        return json.optInt("position");
    }

    /**
     * A JSON object of string values as a map; empty when the attribute is missing.
     */
    protected Map<String, String> getStringMap(String name) {
        Map<String, String> map = new HashMap<>();
        JSONObject object = json.optJSONObject(name);
        if (object != null) {
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                // Values that are not strings are converted to text.
                map.put(key, object.optString(key));
            }
        }
        return map;
    }
}
