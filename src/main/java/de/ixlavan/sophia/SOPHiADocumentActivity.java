package de.ixlavan.sophia;

import android.os.Bundle;

import de.ixlavan.sophia.content.ContentIdentifier;
import de.ixlavan.sophia.service.ContentService;

/**
 * An activity that shows one document: the one in its intent, else the bundled one. A language in
 * the intent is activated once the content service is connected.
 */
public class SOPHiADocumentActivity extends SOPHiABaseActivity {

    public static final String DOCUMENT_IDENTIFIER = "SOPHiADocumentActivity.documentIdentifier";

    public ContentIdentifier getDocumentIdentifier() {
        Bundle bundle = getIntent().getBundleExtra(DOCUMENT_IDENTIFIER);
        // Without the extra, the bundled document named by a string resource.
        return bundle != null ? new ContentIdentifier(bundle) : new ContentIdentifier(getString(R.string.bundled_document));
    }

    @Override
    protected void onServiceConnected(ContentService contentService) {
        String language = getIntent().getStringExtra(DOCUMENT_LANGUAGE);
        // Runs on each connection; an unknown code leaves the active language as it is.
        if (language != null) {
            contentService.getDocument(getDocumentIdentifier()).activateLanguageByCode(language);
        }
    }
}
