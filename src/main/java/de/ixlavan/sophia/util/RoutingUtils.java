/*
 * Opens PresentationActivity for one presentation. It puts the document identifier's bundle and
 * the presentation's id into the intent as extras, under keys that the activity classes define,
 * and starts the activity from the calling one.
 */
package de.ixlavan.sophia.util;

import android.app.Activity;
import android.content.Intent;

import de.ixlavan.sophia.PresentationActivity;
import de.ixlavan.sophia.SOPHiADocumentActivity;
import de.ixlavan.sophia.content.ContentIdentifier;
import de.ixlavan.sophia.model.SACOStandardPresentation;

/**
 * Opens the app's screens for content entities.
 */
public class RoutingUtils {

    public static void displayPresentation(Activity activity, ContentIdentifier document, SACOStandardPresentation presentation) {
        Intent intent = new Intent(activity, PresentationActivity.class);
        intent.putExtra(SOPHiADocumentActivity.DOCUMENT_IDENTIFIER, document.getBundle());
        intent.putExtra(PresentationActivity.PRESENTATION_ID, presentation.getId());
        activity.startActivity(intent);
    }
}
