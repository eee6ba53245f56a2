/*
 * Lets the user pick one of the document's languages and reports the pick to the hosting activity,
 * which must implement LanguageSelectionListener. As in ExhibitFragment, the list is filled in
 * onCreateView when the content service is already available, otherwise in onServiceConnected
 * while the list exists. With no languages the activity is closed. With exactly one language it is
 * picked automatically and the activity is closed. Otherwise the languages are sorted and listed,
 * styled by the first language's UI strings, under a banner. In museum mode, classic-style rows
 * get an info decoration that opens that language's imprint, and a double tap on the banner opens
 * AdminAuthenticationActivity.
 */
package de.ixlavan.sophia.fragment;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.ixlavan.sophia.AdminAuthenticationActivity;
import de.ixlavan.sophia.ImprintActivity;
import de.ixlavan.sophia.R;
import de.ixlavan.sophia.SOPHiABaseActivity;
import de.ixlavan.sophia.SOPHiADocumentActivity;
import de.ixlavan.sophia.app.AppState;
import de.ixlavan.sophia.document.Document;
import de.ixlavan.sophia.model.SACOAStandardImage;
import de.ixlavan.sophia.model.SACOLanguage;
import de.ixlavan.sophia.service.ContentService;
import de.ixlavan.sophia.util.ModelUtil;
import de.ixlavan.sophia.widget.DoubleTapListener;
import de.ixlavan.sophia.widget.ListItemStyle;
import de.ixlavan.sophia.widget.ListView;
import de.ixlavan.sophia.widget.adapter.LanguageAdapter;
import de.ixlavan.sophia.widget.adapter.StyledListAdapter;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class LanguageSelectionFragment extends BaseDocumentFragment {

    private LanguageSelectionListener selectionListener;

    private ListView<SACOLanguage> list;

    public interface LanguageSelectionListener {
        void onLanguageSelected(Document document, SACOLanguage language);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast below requires the activity to implement LanguageSelectionListener.
        checkActivityInterface(activity, LanguageSelectionListener.class);

        this.selectionListener = (LanguageSelectionListener) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FragmentActivity activity = getActivity();
        list = new ListView<>(activity);
        list.setMinimumVisibleRows(2);

        if (isContentServiceAvailable()) {
            setupViewData(getContentService());
        }
        return list;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        list = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cleared only in onDestroy, so it stays usable while the view is recreated.
        selectionListener = null;
    }

    @Override
    public void onServiceConnected(ContentService contentService) {
        super.onServiceConnected(contentService);

        if (list != null) {
            setupViewData(contentService);
        }
    }

    private void setupViewData(ContentService contentService) {
        Activity activity = getActivity();
        Document document = contentService.getDocument(getDocumentIdentifier());
        List<SACOLanguage> languages = document.getLanguages();
        // With no languages there is nothing to choose, and the activity is closed without calling
        // the listener.
        if (languages.isEmpty()) {
            activity.finish();
            return;
        }

        // The listener is called before finish, so the choice is reported before the activity
        // closes.
        if (languages.size() == 1) {
            this.selectionListener.onLanguageSelected(document, languages.get(0));
            activity.finish();
            return;
        }

        // After sorting, the first language supplies the UI strings that decide the row style and
        // the banner.
        Collections.sort(languages, ModelUtil.LANGUAGE_COMPARATOR);
        SACOLanguage firstLanguage = languages.get(0);
        Map<String, String> uiStrings = ModelUtil.getUIStrings(firstLanguage);
        StyledListAdapter.ListItemTemplate listItemTemplate = ModelUtil.createListItemTemplate(uiStrings);
        LanguageAdapter adapter = new LanguageAdapter(activity, languages);


        // The decoration is added only in museum mode with the classic style. Its click handler
        // casts the clicked view's tag to a String and uses it as the language code.
        if (AppState.inMuseumMode(activity) && listItemTemplate.style == ListItemStyle.CLASSIC) {
            listItemTemplate.enableDecoration = true;
            listItemTemplate.decorationResourceID = R.drawable.list_item_decoration_info;
            adapter.setDecorationClickListener(view -> displayLanguageImprint((String) view.getTag()));

        }


        adapter.setListItemTemplate(listItemTemplate);
        list.setAdapter(adapter);
        // Unlike the single-language case, a tap only reports the language and does not finish the
        // activity.
        list.setOnItemClickListener(language -> selectionListener.onLanguageSelected(document, language));


        // Taken from the first language's UI strings, with "languageSelectionBanner" as the
        // default. If no image has that identifier, neither the banner nor the double-tap listener
        // is set.
        String bannerIdentifier = uiStrings.get("bannerImageIdentifier");
        if (bannerIdentifier == null) {
            bannerIdentifier = "languageSelectionBanner";
        }
        SACOAStandardImage image = document.findFirst(SACOAStandardImage.class, "identifier", bannerIdentifier);
        if (image != null) {
            list.setImageBanner(Uri.fromFile(document.getPath(image)));

            if (AppState.inMuseumMode(activity)) {
                list.setBannerDoubleTapListener(new DoubleTapListener(activity) {
                    @Override
                    public boolean onDoubleTap() {
                            LanguageSelectionFragment.this.startActivity( new Intent(activity, AdminAuthenticationActivity.class));

                        return true;
                    }
                });
            }
        }
    }

    /**
     * Activates the tapped language on the document before checking for "imprint.content.html".
     * When that string is missing, nothing is opened. Otherwise ImprintActivity receives the
     * document identifier bundle and the language code.
     */
    void displayLanguageImprint(String languageCode) {
        ContentService contentService = getContentService();
        Document document = contentService.getDocument(getDocumentIdentifier());
        document.activateLanguageByCode(languageCode);

        if (document.hasString("imprint.content.html")) {
            Intent intent = new Intent(getActivity(), ImprintActivity.class);
            intent.putExtra(SOPHiADocumentActivity.DOCUMENT_IDENTIFIER, getDocumentIdentifier().getBundle());
            intent.putExtra(SOPHiABaseActivity.DOCUMENT_LANGUAGE, languageCode);
            startActivity(intent);
        }
    }
}
