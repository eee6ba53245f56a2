/*
 * On first creation, adds an ExhibitFragment for the exhibit id in the intent, which is 0 when the
 * extra is missing. autoStartPending is set only in that case. When the content service connects,
 * the same exhibit is looked up. If its autoStartFirstPresentation flag is set and it has
 * presentations, the one that sorts lowest is opened above the list. A recreated activity keeps
 * its restored fragment and does not auto-start again.
 */
package de.ixlavan.sophia;

import android.os.Bundle;

import de.ixlavan.sophia.fragment.ExhibitFragment;
import de.ixlavan.sophia.model.SACOExhibit;
import de.ixlavan.sophia.service.ContentService;
import de.ixlavan.sophia.util.ModelUtil;
import de.ixlavan.sophia.util.RoutingUtils;

import java.util.Collections;

/**
 * Shows the presentations of the exhibit named in its intent. When the exhibit is first shown and
 * auto-starts, its first presentation opens on top of the list.
 */
public class ExhibitActivity extends SOPHiADocumentActivity {

    /**
     * True only from a fresh onCreate to the first service connection. It is not saved with the
     * instance state, so it is false after recreation.
     */
    private boolean autoStartPending;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            autoStartPending = true;
            Bundle args = new Bundle();
            args.putInt(ExhibitFragment.EXHIBIT_ID, getIntent().getIntExtra(ExhibitFragment.EXHIBIT_ID, 0));
            ExhibitFragment fragment = new ExhibitFragment();
            fragment.setArguments(args);
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
        }
    }

    @Override
    protected void onServiceConnected(ContentService contentService) {
        super.onServiceConnected(contentService);
        if (autoStartPending) {
            // Cleared before the lookup, so a later reconnection does not open the presentation a
            // second time.
            autoStartPending = false;
            SACOExhibit exhibit = contentService.getDocument(getDocumentIdentifier())
                    .findFirst(SACOExhibit.class, "id", getIntent().getIntExtra(ExhibitFragment.EXHIBIT_ID, 0));
            if (exhibit.getAutoStartFirstPresentation() && !exhibit.getPresentations().isEmpty()) {
                // Collections.min picks the first presentation in DEFAULT_ENTITY_COMPARATOR order,
                // which need not be the exhibit's list order.
                RoutingUtils.displayPresentation(this, getDocumentIdentifier(),
                        Collections.min(exhibit.getPresentations(), ModelUtil.DEFAULT_ENTITY_COMPARATOR));
            }
        }
    }
}
