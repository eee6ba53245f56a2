package de.ixlavan.sophia.fragment;

import android.app.Activity;
import android.support.v4.app.Fragment;

import de.ixlavan.sophia.SOPHiABaseActivity;
import de.ixlavan.sophia.SOPHiADocumentActivity;
import de.ixlavan.sophia.content.ContentIdentifier;
import de.ixlavan.sophia.service.ContentService;

/**
 * A fragment that shows the document of its SOPHiADocumentActivity through the content service.
 */
public abstract class BaseDocumentFragment extends Fragment {

    private ContentService contentService;

    /**
     * Called by the host activity once the content service is connected.
     */
    public void onServiceConnected(ContentService contentService) {
        // Pushed by the host activity when it connects.
        this.contentService = contentService;
    }

    protected ContentService getContentService() {
        // Fragments created after the connection pull the service from the activity; still null
        // before it connects.
        if (contentService == null && getActivity() instanceof SOPHiABaseActivity) {
            contentService = ((SOPHiABaseActivity) getActivity()).getContentService();
        }
        return contentService;
    }

    protected boolean isContentServiceAvailable() {
        return getContentService() != null;
    }

    protected ContentIdentifier getDocumentIdentifier() {
        // Only valid inside a SOPHiADocumentActivity; any other host throws ClassCastException.
        return ((SOPHiADocumentActivity) getActivity()).getDocumentIdentifier();
    }

    /**
     * Throws when the activity does not implement the interface that this fragment calls it through.
     */
    protected void checkActivityInterface(Activity activity, Class<?> activityInterface) {
        if (!activityInterface.isInstance(activity)) {
            // Fails at the check rather than at the fragment's first call through the interface.
            throw new ClassCastException(activity + " must implement " + activityInterface.getName());
        }
    }
}
