/*
 * Shows one exhibit's presentations as a list with an optional image banner, and opens a
 * presentation when a row is tapped. onCreateView builds the list view, and setupView fills it.
 * setupView runs at once if the content service is already available, otherwise later from
 * onServiceConnected. The null check on listView keeps a connection that arrives with no view from
 * filling anything. setupView reads the exhibit id from the arguments, looks the exhibit up in the
 * current document, then sets up the sorted presentations, the adapter, the banner and the minimum
 * row count.
 */
package de.ixlavan.sophia.fragment;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.ixlavan.sophia.model.SACOAStandardImage;
import de.ixlavan.sophia.model.SACOExhibit;
import de.ixlavan.sophia.model.SACOStandardPresentation;
import de.ixlavan.sophia.service.ContentService;
import de.ixlavan.sophia.util.ColorPair;
import de.ixlavan.sophia.util.ModelUtil;
import de.ixlavan.sophia.util.RoutingUtils;
import de.ixlavan.sophia.widget.ListView;
import de.ixlavan.sophia.widget.adapter.EntityAdapter;

import java.io.File;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class ExhibitFragment extends BaseDocumentFragment {

    /**
     * Argument key for the exhibit id, read with getInt, which yields 0 when the key is missing.
     */
    public static final String EXHIBIT_ID = "ExhibitFragment.exhibitId";

    private ListView<SACOStandardPresentation> listView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        listView = new ListView<>(getActivity());
        // Each tap passes the tapped presentation, together with the document identifier, to the
        // router.
        listView.setOnItemClickListener(item -> RoutingUtils.displayPresentation(getActivity(), getDocumentIdentifier(), item));

        if (isContentServiceAvailable()) {
            setupView(getContentService());
        }

        return listView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cleared so that a later onServiceConnected sees there is no view and skips setupView.
        listView = null;
    }

    @Override
    public void onServiceConnected(ContentService contentService) {
        super.onServiceConnected(contentService);
        // The service may connect before onCreateView or after onDestroyView, and in both cases
        // there is no list to fill.
        if (listView != null) {
            setupView(contentService);
        }
    }

    private void setupView(ContentService contentService) {
        int exhibitId = getArguments().getInt(EXHIBIT_ID);
        // The result is used without a null check, so the id in the arguments must match an
        // exhibit in the document.
        SACOExhibit exhibit = contentService.getDocument(getDocumentIdentifier()).findFirst(SACOExhibit.class, "id", exhibitId);

        Activity activity = getActivity();
        activity.setTitle(exhibit.getDisplayName());

        // Copied into a new list so the sort and the removal below leave the exhibit's own
        // collection untouched.
        List<SACOStandardPresentation> presentations = new LinkedList<>(exhibit.getPresentations());
        Collections.sort(presentations, ModelUtil.DEFAULT_ENTITY_COMPARATOR);
        // The first presentation after sorting is the one that starts automatically, so it is
        // dropped only when auto-start and hiding are both set, and the list has one.
        if (exhibit.getAutoStartFirstPresentation() && ModelUtil.getHideFirstPresentation(exhibit) && !presentations.isEmpty()) {
            presentations.remove(0);
        }

        EntityAdapter<SACOStandardPresentation> adapter = new EntityAdapter<>(activity, presentations);
        adapter.setListItemTemplate(ModelUtil.getListItemTemplate(exhibit));

        int minimumListRows = ModelUtil.getMinimumListRows(exhibit, 2);

        String bannerImageIdentifier = ModelUtil.getBannerImageIdentifier(exhibit);
        SACOAStandardImage bannerImage;
        // With no banner identifier configured, the exhibit's own image is used; otherwise the
        // image is looked up by identifier in the exhibit's document, and a failed lookup means no
        // banner.
        if (bannerImageIdentifier == null) {
            bannerImage = exhibit.getImage();
        } else {
            bannerImage = exhibit.getDocument().findFirst(SACOAStandardImage.class, "identifier", bannerImageIdentifier);
        }

        // Without a banner image, the title colours, title and details are all skipped; only the
        // row count and adapter are set.
        if (bannerImage != null) {
            File imagePath = bannerImage.getDocument().getPath(bannerImage);
            listView.setImageBanner(Uri.fromFile(imagePath));

            ColorPair bannerTextColors = ModelUtil.getTextColors(exhibit);
            listView.setBannerTitleColors(bannerTextColors.first, bannerTextColors.second);

            String exhibitDisplayName = ModelUtil.getLongDisplayName(exhibit);
            // The title falls back from the long display name to the plain display name, and stays
            // unset if both are null.
            if (exhibitDisplayName == null) {
                exhibitDisplayName = exhibit.getDisplayName();
            }
            if (exhibitDisplayName != null) {
                listView.setBannerTitle(exhibitDisplayName);
            }

            String artistName = ModelUtil.getArtistName(exhibit);
            // The details line falls back from the artist name to the short description text, and
            // stays unset if both are null.
            if (artistName == null) {
                artistName = exhibit.getShortDescriptionText();
            }
            if (artistName != null) {
                listView.setBannerDetails(artistName);
            }
        }
        // Set whether or not a banner was configured.
        listView.setMinimumVisibleRows(minimumListRows);
        listView.setAdapter(adapter);
    }

}
