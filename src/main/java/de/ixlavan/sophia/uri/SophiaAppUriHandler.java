/*
 * Handles URIs whose scheme is "sophia-" plus a package name with dashes for dots. The package
 * name is taken from the text between the prefix and "://", and every dash is turned into a dot.
 * handleUri then builds an ACTION_VIEW intent for the whole URI through an AppLauncher. It starts
 * that intent when some activity resolves it, and otherwise opens the package's Play Store page.
 * The AppLauncher interface separates these Android calls from the parsing. The nested launcher
 * does them through the given Context.
 */
package de.ixlavan.sophia.uri;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.regex.Pattern;

import timber.log.Timber;

/**
 * A URI handler for URIs of the form <em>sophia-&lt;appId&gt;://</em>, where {@code <appId>} is the
 * package name of the target app with every '.' replaced by '-'.
 * If the target app is installed it is started, otherwise its Play Store page is opened.
 */
public class SophiaAppUriHandler implements UriHandler {

    private static final String URI_SCHEMA_PREFIX = "sophia-";
    private static final String URI_SCHEMA_END = "://";

    private final Pattern uriSchemaMatcher = Pattern.compile("^"+URI_SCHEMA_PREFIX+"([a-zA-Z]+[0-9a-zA-Z]?-*)++"+URI_SCHEMA_END+".*$");

    private final AppLauncher appLauncher;

    public SophiaAppUriHandler(Context context) {
        appLauncher=new SophiaAppLauncher(context);
    }

    @Override
    public boolean supportsUri(@NonNull String uri) {
        return uriSchemaMatcher.matcher(uri).matches();
    }

    @Override
    public void handleUri(@NonNull String uri) {
        // handleUri does not call supportsUri itself, so a URI it gets is only checked for the
        // presence of the prefix and the "://" marker.
        String appPackageName = extractPackageNameFromSchema(uri);

        if (appPackageName == null) {
            // No package name could be resolved, nothing to launch.
            Timber.w("Failed to resolve package name for URI %s", uri);
            return;
        }

        // The intent carries the full original URI, so the target app receives the path and query
        // too.
        Intent startIntent = appLauncher.createAppLauncherIntent(Uri.parse(uri));

        // Start the app if it is installed, otherwise open its store page.
        if(appLauncher.isAppInstalled(startIntent)) {
            appLauncher.startApp(startIntent);
        }
        else {
            appLauncher.openAppInStore(appPackageName);
        }
    }

    @Nullable
    private String extractPackageNameFromSchema(@NonNull String uri) {
        String appInfo = extractAppInformationFromSchema(uri);

        if (appInfo == null) {
            Timber.w("Failed to extract the app information from %s", uri);
            return null;
        }

        return convertExtractedAppInfoToPackageName(appInfo);
    }

    @Nullable
    private String extractAppInformationFromSchema(@NonNull String uri) {
        int prefixIndex = uri.indexOf(URI_SCHEMA_PREFIX);
        if(prefixIndex<0) {
            return null;
        }

        int appNameIndex = prefixIndex + URI_SCHEMA_PREFIX.length();
        int appNameEnd = uri.indexOf(URI_SCHEMA_END);
        if(appNameEnd < 0) {
            return null;
        }

        return uri.substring(appNameIndex, appNameEnd);
    }

    private String convertExtractedAppInfoToPackageName(@NonNull String appInfo) {
        // Every dash becomes a dot, so "com-foo-bar" gives "com.foo.bar". A name containing real
        // dashes cannot be expressed this way.
        return appInfo.replaceAll("-",".");
    }

    public interface AppLauncher {
        boolean isAppInstalled(@NonNull Intent startIntent);

        Intent createAppLauncherIntent(@NonNull Uri data);

        void startApp(@NonNull Intent startIntent);

        void openAppInStore(@NonNull String appPackageName);
    }

    private static class SophiaAppLauncher implements AppLauncher {
        private final Context context;

        SophiaAppLauncher(@NonNull Context context) {
            this.context=context;
        }

        @Override
        public boolean isAppInstalled(@NonNull Intent startIntent) {
            PackageManager packageManager = context.getPackageManager();
            // Installed here means that at least one activity resolves the view intent for this
            // URI, not a direct lookup of the package.
            return packageManager.queryIntentActivities(startIntent, 0).size() > 0;
        }

        @Override
        public Intent createAppLauncherIntent(@NonNull Uri data) {
            return new Intent(Intent.ACTION_VIEW, data);
        }

        @Override
        public void startApp(@NonNull Intent startIntent) {
            context.startActivity(startIntent);
        }

        @Override
        public void openAppInStore(@NonNull String appPackageName) {
            Uri googlePlayUri = getPlayStoreUri(appPackageName);

            // Open the app's page in the Play Store.
            context.startActivity(new Intent(Intent.ACTION_VIEW, googlePlayUri));
        }

        private Uri getPlayStoreUri(@NonNull String appPackageName) {
            // The package name is appended unescaped as the id query parameter.
            return Uri.parse("https://play.google.com/store/apps/details?id="+appPackageName);
        }
    }
}
