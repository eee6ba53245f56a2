/*
 * Caches one Document per content name and, on a cache miss, starts installing the bundled zip
 * asset into the app's files folder when the document file is not there yet. Clients bind locally
 * and call getDocument. The extractor reports progress and cancellation back through the listener
 * callbacks, and those callbacks only log.
 */
package de.ixlavan.sophia.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import de.ixlavan.sophia.content.ContentIdentifier;
import de.ixlavan.sophia.document.Document;
import de.ixlavan.sophia.util.task.ContentExtractor;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Hands out one shared Document per content package. A package is installed from the app's
 * bundled assets the first time it is asked for.
 */
public class ContentService extends Service implements ContentExtractor.ContentExtractorListener {

    private static final String LOG_TAG = "ContentService";

    /**
     * Returned to every binding client; its getService hands out this same service instance, so
     * callers use the service in-process.
     */
    private final IBinder binder = new LocalBinder();

    /**
     * Keyed by the identifier's name, so two identifiers with the same name share one Document;
     * the shown code never removes entries.
     */
    private final Map<String, Document> documents = new HashMap<>();

    public class LocalBinder extends Binder {
        public ContentService getService() {
            return ContentService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public Document getDocument(ContentIdentifier identifier) {
        String name = identifier.getName();
        Document document = documents.get(name);
        if (document == null) {
            // Each package lives in files/content/<name>, and the presence of Document.FILE_NAME
            // there counts as installed, so an installed package is not extracted again.
            File dir = new File(getFilesDir(), "content/" + name);
            if (!new File(dir, Document.FILE_NAME).exists()) {
                new ContentExtractor(this, this).extractEntries(new ContentExtractor.ContentEntry(
                        "file:///android_asset/content/" + name + ".zip", dir, identifier));
            }
            document = new Document(dir);
            documents.put(name, document);
        }
        return document;
    }

    @Override
    public void onEntryExtractProgress(ContentExtractor.ContentExtractionProgress progress) {
        // totalProgress is a fraction, so 0.5 logs as 50%.
        Log.i(LOG_TAG, String.format("Installing %s: %.0f%% %s", progress.entry.identifier.getName(),
                progress.totalProgress * 100, progress.entry.getError()));
    }

    @Override
    public void onExtractionCancelled() {
        Log.i(LOG_TAG, "Content installation cancelled");
    }
}
