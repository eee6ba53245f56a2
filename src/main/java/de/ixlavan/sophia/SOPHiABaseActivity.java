/*
 * Binds ContentService in onCreate, creating it if needed, and unbinds in onDestroy. On connection
 * the service is stored, the activity's own onServiceConnected hook runs first, and then each
 * attached BaseDocumentFragment gets the same service. Fragments added later fetch it through
 * getContentService. A disconnection clears the reference until the next connection. Permission
 * results are also passed on to every attached fragment.
 */
package de.ixlavan.sophia;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import de.ixlavan.sophia.fragment.BaseDocumentFragment;
import de.ixlavan.sophia.service.ContentService;

/**
 * Binds the ContentService and tells this activity and its document fragments once it is
 * connected.
 */
public class SOPHiABaseActivity extends FragmentActivity {

    /**
     * Intent extra with a language code, which SOPHiADocumentActivity activates on connection.
     */
    public static final String DOCUMENT_LANGUAGE = "SOPHiABaseActivity.documentLanguage";

    private ContentService contentService;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is the service's LocalBinder, so the service object is used directly in
            // this process.
            contentService = ((ContentService.LocalBinder) binder).getService();
            // The activity runs before the fragments, so state it sets up, such as the active
            // language, is in place when they read the document.
            SOPHiABaseActivity.this.onServiceConnected(contentService);
            for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                // instanceof also skips null entries in the fragment list.
                if (fragment instanceof BaseDocumentFragment) {
                    ((BaseDocumentFragment) fragment).onServiceConnected(contentService);
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            contentService = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bindService(new Intent(this, ContentService.class), connection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        unbindService(connection);
        super.onDestroy();
    }

    /**
     * Null until the service is connected.
     */
    public ContentService getContentService() {
        return contentService;
    }

    /**
     * Hook for subclasses. It runs on every connection, so it can run more than once in an
     * activity's life.
     */
    protected void onServiceConnected(ContentService contentService) {
    }

    /**
     * Results of requests that this activity made for its fragments (see
     * TabActivityPermissionsWorkaround) go on to the fragments.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment != null) {
                // Each fragment gets every result and must ignore request codes that are not its
                // own.
                fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }
}
