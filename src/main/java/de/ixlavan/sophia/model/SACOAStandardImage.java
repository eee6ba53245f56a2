package de.ixlavan.sophia.model;

import de.ixlavan.sophia.document.Document;

import org.json.JSONObject;

/**
 * An image file of a document, found by its identifier.
 */
public class SACOAStandardImage extends SACOEntity {

    public SACOAStandardImage(Document document, JSONObject json) {
        // Found by its "identifier" attribute, as SACOEntity.getImage() does.
        super(document, json);
    }
}
