/*
 * Once the content service connects, adds an HTMLFragment holding the active language's string
 * under getContentKey() and the link behaviour from the app config. Subclasses change the page
 * only by overriding getContentKey. The fragment reports changes to its history, and these toggle
 * the action bar's up arrow. Up and back both ask the fragment to step back in its history, and
 * only when it cannot does the activity handle back itself. Content links arrive at
 * displayContentItem, which opens ExhibitActivity for the document named in the link.
 */
package de.ixlavan.sophia;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.MenuItem;

import de.ixlavan.sophia.app.AppConfig;
import de.ixlavan.sophia.content.ContentIdentifier;
import de.ixlavan.sophia.content.ContentItemViewer;
import de.ixlavan.sophia.fragment.ExhibitFragment;
import de.ixlavan.sophia.fragment.HTMLFragment;
import de.ixlavan.sophia.service.ContentService;

/**
 * Shows the document's home page. Content links open exhibits, and back goes through the page
 * history first.
 */
public class HTMLActivity extends SOPHiADocumentActivity
        implements ContentItemViewer, HTMLFragment.HistoryChangedListener {

    /**
     * The document string that holds this screen's HTML.
     */
    protected String getContentKey() {
        return "home.content.html";
    }

    @Override
    protected void onServiceConnected(ContentService contentService) {
        // Calling super first matters: SOPHiADocumentActivity activates the intent's language
        // there, so the string read below is in that language.
        super.onServiceConnected(contentService);
        // The check stops a second fragment being added when the service reconnects or the
        // fragment was restored with the activity.
        if (getHTMLFragment() == null) {
            Bundle args = new Bundle();
            args.putString(HTMLFragment.HTML_TEXT, contentService.getDocument(getDocumentIdentifier()).getString(getContentKey()));
            // Without a setting in the app config this is EXTERNAL.
            args.putString(HTMLFragment.HTML_LINK_BEHAVIOUR, AppConfig.getHTMLLinkBehaviour(this));
            HTMLFragment fragment = new HTMLFragment();
            fragment.setArguments(args);
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
        }
    }

    private HTMLFragment getHTMLFragment() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(android.R.id.content);
        return fragment instanceof HTMLFragment ? (HTMLFragment) fragment : null;
    }

    /**
     * Opens the exhibit of a sophiacontent://&lt;document&gt;/exhibit/&lt;id&gt; link.
     */
    @Override
    public void displayContentItem(String document, String item) {
        Intent intent = new Intent(this, ExhibitActivity.class);
        intent.putExtra(DOCUMENT_IDENTIFIER, new ContentIdentifier(document).getBundle());
        // Integer.parseInt throws NumberFormatException when the item is not a decimal number.
        intent.putExtra(ExhibitFragment.EXHIBIT_ID, Integer.parseInt(item));
        startActivity(intent);
    }

    @Override
    public void onHistoryChanged(boolean canGoBack) {
        getActionBar().setDisplayHomeAsUpEnabled(canGoBack);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up goes through onBackPressed, so up and back step through the page history the same
            // way.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        HTMLFragment fragment = getHTMLFragment();
        // A false result, or no fragment yet, falls back to the default back handling, which
        // finishes the activity.
        if (fragment == null || !fragment.navigateBack()) {
            super.onBackPressed();
        }
    }
}
