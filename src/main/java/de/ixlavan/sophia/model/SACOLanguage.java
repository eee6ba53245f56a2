/*
 * A language entity, matched by its code in activateLanguageByCode. Both string maps are rebuilt
 * from the JSON on each call and are empty when the attribute is missing.
 */
package de.ixlavan.sophia.model;

import de.ixlavan.sophia.document.Document;

import org.json.JSONObject;

import java.util.Map;

/**
 * A document language with its UI strings and its content strings.
 */
public class SACOLanguage extends SACOEntity {

    public SACOLanguage(Document document, JSONObject json) {
        super(document, json);
    }

    public String getCode() {
        return getString("code");
    }

    public Map<String, String> getUIStrings() {
        return getStringMap("uiStrings");
    }

    public Map<String, String> getStrings() {
        // Document.getString looks up its keys in this map for the active language.
        return getStringMap("strings");
    }
}
