package de.ixlavan.sophia;

import android.content.Intent;
import android.os.Bundle;

import de.ixlavan.sophia.document.Document;
import de.ixlavan.sophia.fragment.LanguageSelectionFragment;
import de.ixlavan.sophia.model.SACOLanguage;
import de.ixlavan.sophia.service.web.WebService;

/**
 * The app's start: asks for the app config and lets the user choose the document's language,
 * then opens the document's home page in it (HTMLActivity activates the language it is given).
 */
public class LanguageSelectionActivity extends SOPHiADocumentActivity
        implements LanguageSelectionFragment.LanguageSelectionListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Started, not bound, so the web service is not tied to this screen's lifetime.
        startService(new Intent(this, WebService.class));
        // On recreation the fragment is restored by the fragment manager.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, new LanguageSelectionFragment()).commit();
        }
    }

    @Override
    public void onLanguageSelected(Document document, SACOLanguage language) {
        Intent intent = new Intent(this, HTMLActivity.class);
        // Passes on this activity's document so the home page shows the same one.
        intent.putExtra(DOCUMENT_IDENTIFIER, getDocumentIdentifier().getBundle());
        // The home page activates this code once its service connects.
        intent.putExtra(DOCUMENT_LANGUAGE, language.getCode());
        startActivity(intent);
    }
}
