package de.ixlavan.sophia;

/**
 * Shows the document's imprint in the language of its intent.
 */
public class ImprintActivity extends HTMLActivity {

    @Override
    protected String getContentKey() {
        // Same screen as the home page, fed from the imprint string.
        return "imprint.content.html";
    }
}
