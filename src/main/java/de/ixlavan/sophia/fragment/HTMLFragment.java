/*
 * Hosts a WebView that shows either an HTML string or a URI taken from the arguments, and routes
 * every link through LinkHandler. onCreate creates a LocationModule. onCreateView configures the
 * WebView and wires the LinkHandler to that module, to an app URI handler and to the hosting
 * activity if it implements ContentItemViewer or HistoryChangedListener. It then restores saved
 * WebView state or loads content from the arguments. The location module follows the fragment's
 * pause, resume, state saving and permission results, and passes positions into the page through a
 * JavascriptLocationConsumer. LinkHandler decides for each URL whether to act on a custom scheme,
 * hand the URL to another app, or let the WebView load it.
 */
package de.ixlavan.sophia.fragment;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import de.ixlavan.sophia.AdminAuthenticationActivity;
import de.ixlavan.sophia.StoreSettingsActivity;
import de.ixlavan.sophia.app.AppConfig;
import de.ixlavan.sophia.app.AppState;
import de.ixlavan.sophia.content.ContentItemViewer;
import de.ixlavan.sophia.uri.SophiaAppUriHandler;
import de.ixlavan.sophia.uri.UriHandler;
import de.ixlavan.sophia.util.location.JavascriptLocationConsumer;
import de.ixlavan.sophia.util.location.LocationModule;
import de.ixlavan.sophia.util.location.LocationSource;

import java.lang.reflect.Method;
import java.util.LinkedList;
import java.util.List;

import timber.log.Timber;

public class HTMLFragment extends Fragment {

    /**
     * Argument key for a URL to load; it is used only when HTML_TEXT is absent.
     */
    public static final String HTML_URI = "HTMLFragment.htmlURI";

    /**
     * Argument key for raw HTML; it takes precedence over HTML_URI.
     */
    public static final String HTML_TEXT = "HTMLFragment.htmlText";

    /**
     * Argument key holding the name of an AppConfig.HTMLLinkBehaviour constant; a missing or
     * unknown name falls back to EXTERNAL.
     */
    public static final String HTML_LINK_BEHAVIOUR = "HTMLFragment.htmlLinkHandling";

    private static final String LOG_TAG = "HTMLFragment";

    private WebView webView;

    private LinkHandler linkHandler;

    private LocationModule locationModule;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        locationModule = new LocationModule();
        // Created here, before onCreateView, because onCreateView hands it to the link handler and
        // the JavaScript consumer; it is given savedInstanceState for its own state.
        locationModule.attachTo(this, savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        locationModule.detach();
        locationModule = null;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // The module reports whether it consumed the result, and only results it did not consume
        // reach the superclass.
        if (!locationModule.onRequestPermissionsResult(requestCode, grantResults)) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        webView = new WebView(getActivity());

        // Transparent background
        webView.setBackgroundColor(Color.TRANSPARENT);


        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        webView.setScrollbarFadingEnabled(true);

        Bundle args = getArguments();
        // With no arguments at all, links default to EXTERNAL.
        linkHandler = new LinkHandler(args != null ? getLinkBehaviour(args.getString(HTML_LINK_BEHAVIOUR)) : AppConfig.HTMLLinkBehaviour.EXTERNAL);

        linkHandler.setLocationTracker(locationModule);
        // Registered handlers are checked before any built-in scheme for every URL in
        // shouldOverrideUrlLoading.
        linkHandler.addUriHandler(new SophiaAppUriHandler(container.getContext()));

        locationModule.setLocationConsumer(new JavascriptLocationConsumer(webView));

        FragmentActivity activity = getActivity();
        // Both activity callbacks are optional; without them, sophiacontent links are only logged
        // and history changes are not reported.
        if (activity instanceof ContentItemViewer) {
            linkHandler.setContentItemViewer((ContentItemViewer) activity);
        }

        if (activity instanceof HistoryChangedListener) {
            linkHandler.setHistoryChangedListener((HistoryChangedListener) getActivity());
        }

        webView.setWebViewClient(linkHandler);

        WebSettings settings = webView.getSettings();
        settings.setAllowFileAccess(true);
        settings.setJavaScriptEnabled(true);
        settings.setBuiltInZoomControls(true);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setGeolocationEnabled(true);

        // Set by reflection on JELLY_BEAN and later: universal access from file URLs is turned
        // off, while access to other file URLs is turned on. Any failure is logged and the view is
        // still returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            try {
                Method universal = settings.getClass().getMethod("setAllowUniversalAccessFromFileURLs", boolean.class);
                universal.invoke(settings, false);
                Method fileAccess = settings.getClass().getMethod("setAllowFileAccessFromFileURLs", boolean.class);
                fileAccess.invoke(settings, true);
            } catch (Exception ex) {
                Log.e(LOG_TAG, "Failed to configure access to local file URLs", ex);
            }
        }

        // On recreation the saved WebView state is restored; the arguments are loaded only on a
        // fresh creation.
        if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
        } else {
            initFromArguments();
        }

        return webView;
    }

    /**
     * Loads HTML_TEXT if it is set, otherwise HTML_URI, and also rereads the link behaviour. It
     * does nothing when neither key is present, and it needs webView and linkHandler from
     * onCreateView.
     */
    public void initFromArguments() {
        Bundle args = getArguments();
        if (args != null && (args.containsKey(HTML_URI) || args.containsKey(HTML_TEXT))) {
            webView.clearCache(true);

            String html = args.getString(HTML_TEXT);
            if (html != null) {
                // With a null base URL, relative links in the text are not resolved against any
                // file location.
                webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
            } else {
                String uri = args.getString(HTML_URI);

                if (uri != null) {
                    webView.loadUrl(uri);
                }
            }

            linkHandler.linkBehaviour = getLinkBehaviour(getArguments().getString(HTML_LINK_BEHAVIOUR));
        }
    }

    /**
     * Replaces the shown page with the given HTML and ignores null; it can only be used once the
     * view exists.
     */
    public void setHtmlText(String html) {
        if (html != null) {
            webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
        }
    }

    /**
     * Returns true when the WebView stepped back in its own history, so a caller can fall back to
     * its own back handling on false.
     */
    public boolean navigateBack() {
        boolean handled = webView.canGoBack();
        if (handled) {
            webView.goBack();
        }
        return handled;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        webView.saveState(outState);
        locationModule.saveStateTo(outState);
    }

    @Override
    public void onPause() {
        super.onPause();

        locationModule.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        locationModule.onResume();
    }

    /**
     * Maps a constant name to the enum. Because valueOf throws on unknown names and is
     * case-sensitive, "INTERNAL" gives INTERNAL while "internal" or null gives EXTERNAL.
     */
    private static AppConfig.HTMLLinkBehaviour getLinkBehaviour(String link) {
        AppConfig.HTMLLinkBehaviour result = AppConfig.HTMLLinkBehaviour.EXTERNAL;
        if (link != null) {
            try {
                result = Enum.valueOf(AppConfig.HTMLLinkBehaviour.class, link);
            } catch (RuntimeException ex) {
                result = AppConfig.HTMLLinkBehaviour.EXTERNAL;
            }
        }

        return result;
    }

    @SuppressLint("DefaultLocale")
    public static class LinkHandler extends WebViewClient {
        protected AppConfig.HTMLLinkBehaviour linkBehaviour;

        /**
         * Last canGoBack value reported, so the listener fires only on a change; it starts false,
         * so the first report comes when going back first becomes possible.
         */
        private boolean couldPreviouslyGoBack;

        private HistoryChangedListener historyChangedListener;

        private LocationSource tracker;

        private ContentItemViewer contentItemViewer;

        private List<UriHandler> uriHandlers = new LinkedList<>();

        /*
        Sophia Actions
         */

        private static final String SCHEMA_SCREEN = "sophiascreen://";

        private static final String SCHEMA_CONTENT = "sophiacontent://";

        private static final String SCHEMA_SETTINGS = "sophiasettings://";

        private static final String SCHEME_SOPHIA_ACTION = "sa://";

        private static final String SCHEME_EXTERNAL_HTTPS = "exthttps://";
        private static final String SCHEME_EXTERNAL_HTTP = "exthttp://";

        private static final String SCHEME_HTTP = "http://";
        private static final String SCHEME_HTTPS = "https://";

        private static final String SETTING_ENABLE_LOCATION = "startLocationMonitoring";

        private static final String SETTING_DISABLE_LOCATION = "stopLocationMonitoring";

        private static final String HISTORY_CHANGED = "historyChanged";

        public LinkHandler(AppConfig.HTMLLinkBehaviour linkBehaviour) {
            this.linkBehaviour = linkBehaviour;
        }

        public void setLocationTracker(@Nullable LocationSource tracker) {
            this.tracker = tracker;
        }

        public void setContentItemViewer(@Nullable ContentItemViewer contentItemViewer) {
            this.contentItemViewer = contentItemViewer;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // The first handler that supports the URL handles it, and later handlers and schemes
            // are not tried.
            for (UriHandler uriHandler : uriHandlers) {
                if (uriHandler.supportsUri(url)) {
                    uriHandler.handleUri(url);
                    return true;
                }
            }

            if (url.startsWith(SCHEME_SOPHIA_ACTION)) {
                String actionID = url.replaceFirst(SCHEME_SOPHIA_ACTION, "");
                if (HISTORY_CHANGED.equals(actionID)) {
                    onHistoryChanged(view);
                }

                return true;
            }
            if (url.startsWith(SCHEME_EXTERNAL_HTTP)) {
                url = url.replaceFirst(SCHEME_EXTERNAL_HTTP, SCHEME_HTTP);
                openExternalUrl(view, url);
                return true;
            }
            if (url.startsWith(SCHEME_EXTERNAL_HTTPS)) {
                url = url.replaceFirst(SCHEME_EXTERNAL_HTTPS, SCHEME_HTTPS);
                openExternalUrl(view, url);
                return true;
            }
            if (url.startsWith(SCHEMA_CONTENT)) {
                // The rest of the URL must be three slash-separated segments, which openContentUrl
                // checks.
                String contentPath = url.replaceFirst(SCHEMA_CONTENT, "");
                openContentUrl(contentPath);
                return true;
            }
            if (url.startsWith(SCHEMA_SCREEN)) {
                String managementScreen = url.replaceFirst(SCHEMA_SCREEN, "");

                switch (managementScreen) {
                    case "settings":
                        Context context = view.getContext();
                        // In museum mode AdminAuthenticationActivity is opened instead of
                        // StoreSettingsActivity.
                        Class<?> settingsActivityClass = AppState.inMuseumMode(context) ? AdminAuthenticationActivity.class : StoreSettingsActivity.class;
                        Intent settingsScreenIntent = new Intent(context, settingsActivityClass);
                        context.startActivity(settingsScreenIntent);
                        break;

                    default:
                        Timber.w("Unsupported screen name: %s", managementScreen);
                }

                return true;
            }
            if (url.startsWith(SCHEMA_SETTINGS)) {
                String setting = url.replaceFirst(SCHEMA_SETTINGS, "");
                // An unknown setting name matches neither case and is consumed without a log.
                switch (setting) {
                    case SETTING_ENABLE_LOCATION:
                        if (tracker != null) {
                            tracker.setLocationTrackingEnabled(true);
                        } else {
                            Timber.e("Location tracker is not configured.");
                        }
                        break;

                    case SETTING_DISABLE_LOCATION:
                        if (tracker != null) {
                            tracker.setLocationTrackingEnabled(false);
                        } else {
                            Timber.e("Location tracker is not configured.");
                        }
                        break;
                }
                return true;
            }

            // Reached only for URLs that match no custom scheme. OFF blocks the load. INTERNAL
            // lets the WebView load it, except mailto:, tel: and geo:0,0?q= links, which are
            // matched case-insensitively and opened externally. Any other behaviour, EXTERNAL
            // included, opens every URL externally.
            switch (linkBehaviour) {
                case OFF:
                    return true;

                case INTERNAL:
                    String lower = url.toLowerCase();
                    if (lower.startsWith("mailto:") || lower.startsWith("tel:") || lower.startsWith("geo:0,0?q=")) {
                        openExternalUrl(view, url);
                        return true;
                    }
                    return false;



                default:
                    openExternalUrl(view, url);
                    return true;
            }
        }

        private void openContentUrl(String contentPath) {
            // For "a/b/c" the parts are a, b and c, and displayContentItem gets "a" and "c", so
            // the middle segment is ignored. Any other segment count, such as "a/c", is only
            // logged.
            String[] pathParts = TextUtils.split(contentPath, "/");
            if(pathParts.length != 3) {
                Timber.e("Failed to resolve content path: %s", contentPath);
            } else if(contentItemViewer != null) {
                contentItemViewer.displayContentItem(pathParts[0], pathParts[2]);
            } else {
                Timber.e("No content item viewer was configured.");
            }
        }

        private void openExternalUrl(View view, String url) {
            // A URL that no installed activity can handle is logged and dropped.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            try {
                view.getContext().startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Timber.w("No app can open %s", url);
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            // Location tracking is switched off after each page load, so every page has to request
            // it again through sophiasettings.
            if (tracker != null) {
                // Tracking is turned off after each page load, so a page has to switch it on again
                // through sophiasettings.
                tracker.setLocationTrackingEnabled(false);
            }
            onHistoryChanged(view);
        }

        private void onHistoryChanged(WebView view) {
            if (historyChangedListener != null) {
                // Android gives no history change callback, so compare with the last known state.
                boolean canGoBack = view.canGoBack();
                if (canGoBack != this.couldPreviouslyGoBack) {
                    historyChangedListener.onHistoryChanged(canGoBack);
                    this.couldPreviouslyGoBack = canGoBack;
                }
            }
        }

        public void setHistoryChangedListener(HistoryChangedListener listener) {
            this.historyChangedListener = listener;
        }

        public void addUriHandler(@NonNull UriHandler handler) {
            this.uriHandlers.add(handler);
        }
    }

    /**
     * Lets the hosting activity learn when going back inside the page becomes possible or
     * impossible.
     */
    public interface HistoryChangedListener {
        void onHistoryChanged(boolean canGoBack);
    }
}
