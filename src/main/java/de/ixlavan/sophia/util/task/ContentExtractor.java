/*
 * Unpacks a series of zip archives, taken from app assets or file paths, into target directories
 * and reports progress to a weakly held listener. extractEntries runs synchronously over the
 * entries. For each one it copies an asset zip into the external cache, checks that the target
 * directory exists and has room, unzips into a cache directory named after the target, then moves
 * the returned content subdirectory into place. Temp files from one entry are deleted when the
 * next entry starts and again after the loop. cancel sets a volatile flag that stops the unzip
 * through the interruptor and ends the loop.
 */
package de.ixlavan.sophia.util.task;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;

import de.ixlavan.sophia.content.ContentIdentifier;
import de.ixlavan.sophia.util.ResourceUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;

public class ContentExtractor {
    private static final String LOG_TAG = "ContentExtractor";
    private final File tempPath;
    /**
     * Weak references keep the extractor from holding the listener or context alive. Once they are
     * collected, progress is silently dropped and asset zips can no longer be opened.
     */
    private final WeakReference<ContentExtractorListener> listenerRef;
    private final WeakReference<Context> contextRef;
    private volatile boolean isCancelled = false;
    private boolean running = false;
    /**
     * Shared with the unzip progress callback. currentEntry is 1-based while an entry is
     * processed.
     */
    int entryCount;
    int currentEntry;
    float totalProgress;

    public interface ContentExtractorListener {
        void onEntryExtractProgress(ContentExtractor.ContentExtractionProgress progress);
        void onExtractionCancelled();
    }

    public static class ContentExtractionProgress {
        public final ContentEntry entry;
        public final long totalBytes;
        public final long extractedBytes;
        public final float totalProgress;
        public final int totalEntries;
        public final int entryIndex;

        private ContentExtractionProgress(ContentEntry entry, int totalEntries, int entryIndex, long totalBytes, long extractedBytes, float totalProgress) {
            this.entry = entry;
            this.totalBytes = totalBytes;
            this.extractedBytes = extractedBytes;
            this.totalProgress = totalProgress;
            this.totalEntries = totalEntries;
            this.entryIndex = entryIndex;
        }

        /**
         * The in-progress callback caps extractedBytes at one below the total, so only the final
         * publish for an entry makes this true. For example, progress 1000 of 1000 is reported as
         * 999.
         */
        public boolean isEntryExtracted() {
            return (entry.error == ContentEntry.ExtractError.NONE && totalBytes == extractedBytes);
        }

        public boolean isExtractionComplete() {
            // Also true when the last entry fails, because entryIndex is 1-based: with 3 entries,
            // a failing third entry has index 3, which equals totalEntries.
            return isEntryExtracted() || (entry.error != ContentEntry.ExtractError.NONE && entryIndex == totalEntries);
        }
    }

    public static class ContentEntry {
        protected ExtractError error;

        public final String zipPath;
        public final File targetDir;
        public final ContentIdentifier identifier;

        public ContentEntry(String zipPath, File targetDir, ContentIdentifier identifier) {
            this.zipPath = zipPath;
            this.targetDir = targetDir;
            this.identifier = identifier;
            this.error = ExtractError.NONE;
        }

        public enum ExtractError {
            NONE,
            IO_FAILED,
            NOT_ENOUGH_SPACE,
        }

        public ExtractError getError() {
            return error;
        }

        public boolean hasError() {
            return error != ExtractError.NONE;
        }
    }

    public ContentExtractor(Context context, ContentExtractorListener listener) {
        contextRef = new WeakReference<>(context);
        listenerRef = new WeakReference<>(listener);
        tempPath = context.getExternalCacheDir();
    }

    public boolean extractEntries(ContentEntry... entries) {
        running = true;
        entryCount = entries.length;
        currentEntry = 0;
        boolean success = true;
        File tmpZipFile = null;
        File tmpOutputDir = null;

        for (ContentEntry entry : entries) {
            // Progress at the start of an entry is the share of entries already done, e.g. 0.5
            // when starting the third of four.
            totalProgress = (float)currentEntry / entryCount;
            currentEntry++;

            // cleanup from last extraction
            if (tmpZipFile != null) {
                tmpZipFile.delete();
                tmpZipFile = null;
            }
            if (tmpOutputDir != null) {
                ResourceUtil.deleteDir(tmpOutputDir, true);
                tmpOutputDir = null;
            }

            long contentSize = 0;

            try {
                File zipFile;
                if (entry.zipPath.startsWith("file:///android_asset/")) {
                    InputStream is = openAssetStream(entry.zipPath);

                    // assets are no longer reachable, stop extracting
                    if (is == null) {
                        // Breaking skips all remaining entries without publishing any progress for
                        // them.
                        success = false;
                        break;
                    }

                    // unzipping from assets needs copying to a temp file first
                    tmpZipFile = new File(tempPath, new File(entry.zipPath).getName());
                    zipFile = tmpZipFile;
                    try {
                        ResourceUtil.saveStream(is, tmpZipFile);
                    } finally {
                        // Closing in finally releases the asset stream even if copying it fails.
                        is.close();
                    }
                } else {
                    zipFile = new File(entry.zipPath);
                }

                // get necessary tmp space for zip file contents
                contentSize = ResourceUtil.getZipExtractedSize(zipFile);

                // check if space is available on target directory
                if (!entry.targetDir.exists() && !entry.targetDir.mkdirs()) {
                    // continue moves on to the next entry without reaching the cancel check at the
                    // bottom of the loop.
                    entry.error = ContentEntry.ExtractError.IO_FAILED;
                    publishProgress(new ContentExtractionProgress(entry, entryCount, currentEntry, contentSize, 0, totalProgress));
                    success = false;
                    continue;
                } else if (!ResourceUtil.isStorageSpaceAvailable(entry.targetDir.getAbsolutePath(), contentSize)) {
                    entry.error = ContentEntry.ExtractError.NOT_ENOUGH_SPACE;
                    publishProgress(new ContentExtractionProgress(entry, entryCount, currentEntry, contentSize, 0, totalProgress));
                    success = false;
                    continue;
                }

                // make sure we have a temp output dir, with the same name as the requested output directory
                tmpOutputDir = new File(this.tempPath, entry.targetDir.getName());

                // The callback needs final copies because totalProgress keeps changing.
                final float baseProgress = totalProgress;
                final ContentEntry capturedEntry = entry;

                // notify the listener about the beginning of extraction
                publishProgress(new ContentExtractionProgress(entry, entryCount, currentEntry, contentSize, 0, totalProgress));

                // extract entry
                ResourceUtil.zipExtract(zipFile, tmpOutputDir, new ResourceUtil.ZipExtractProgressListener() {
                    @Override
                    public void onProgress(long maxProgress, long progress) {
                        // Each entry owns a 1/entryCount slice of the total. With four entries and
                        // base 0.25, progress 500 of 1000 gives 0.25 + 0.25 * 0.5 = 0.375.
                        totalProgress = baseProgress + (1.0f / entryCount) * progress / maxProgress;
                        // we do not want progress with maxProgress reached until the transfer is complete
                        publishProgress(new ContentExtractionProgress(capturedEntry, entryCount, currentEntry, maxProgress,
                                maxProgress == progress ? progress - 1 : progress, totalProgress));
                    }
                }, new ResourceUtil.ZipExtractInterruptor() {
                    @Override
                    public boolean interrupt() {
                        // Reads the volatile flag, so a cancel call is seen by the unzip.
                        return isCancelled;
                    }
                });

                // move content files from temp location to final one
                if (!isCancelled) {
                    File contentRoot = ResourceUtil.findContentSubdir(tmpOutputDir);
                    ResourceUtil.moveDir(contentRoot, entry.targetDir);

                    // mark the entry finished extracting with contentSize progress
                    totalProgress = (float) currentEntry / entryCount;
                    publishProgress(new ContentExtractionProgress(entry, entryCount, currentEntry, contentSize, contentSize, totalProgress));
                }
            } catch (IOException ex) {
                // Any IOException from opening, copying, sizing, unzipping or moving marks the
                // entry IO_FAILED, and the loop continues with the next entry unless cancelled.
                Log.e(LOG_TAG, "Failed to extract zip file " + entry.zipPath, ex);

                entry.error = ContentEntry.ExtractError.IO_FAILED;
                publishProgress(new ContentExtractionProgress(entry, entryCount, currentEntry, contentSize, 0, totalProgress));
                success = false;

            }

            // if we canceled the job, exit the loop
            if (isCancelled()) {
                success = false;
                break;
            }
        }

        // Removes the last entry's temp files, including after a break.
        if (tmpZipFile != null) {
            tmpZipFile.delete();
        }

        if (tmpOutputDir != null) {
            ResourceUtil.deleteDir(tmpOutputDir, true);
        }

        running = false;
        return success;
    }

    /**
     * Calls the listener synchronously on the extracting thread and forwards only the first value;
     * every caller in this class passes exactly one.
     */
    public void publishProgress(ContentExtractionProgress... values) {
        ContentExtractorListener listener = listenerRef.get();

        if (listener != null) {
            listener.onEntryExtractProgress(values[0]);
        }
    }

    /**
     * The listener is told at once, before the running extraction has actually stopped.
     */
    public void cancel() {
        isCancelled = true;
        ContentExtractorListener listener = listenerRef.get();

        if (listener != null) {
            listener.onExtractionCancelled();
        }
    }

    @SuppressLint("DefaultLocale")
    private InputStream openAssetStream(String zipPath) throws IOException {
        // Returns null when the context has been collected; otherwise strips the asset URL prefix
        // to get the asset-relative path.
        InputStream is = null;
        Context context = contextRef.get();

        if (context != null) {
            is = context.getAssets().open(zipPath.replaceFirst("file:///android_asset/", ""));
        }

        return is;
    }

    public ContentExtractorListener getExtractorListener() {
        return listenerRef.get();
    }

    public boolean isCancelled() {
        return isCancelled;
    }

    /**
     * True only while extractEntries is executing.
     */
    public boolean isRunning() {
        return running;
    }

}
