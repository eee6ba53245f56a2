package de.ixlavan.sophia.util;

import android.os.StatFs;

import de.ixlavan.sophia.document.Document;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * File and zip helpers for installing content packages.
 */
public class ResourceUtil {

    public interface ZipExtractProgressListener {
        void onProgress(long maxProgress, long progress);
    }

    public interface ZipExtractInterruptor {
        boolean interrupt();
    }

    /**
     * Deletes the folder's contents, and the folder itself when deleteRoot is set.
     */
    public static void deleteDir(File dir, boolean deleteRoot) {
        // listFiles returns null for a missing or unreadable folder, which then has nothing to
        // delete.
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory()) {
                    // Subfolders are emptied first, since a folder must be empty before it can be
                    // deleted.
                    deleteDir(child, true);
                } else {
                    child.delete();
                }
            }
        }
        if (deleteRoot) {
            dir.delete();
        }
    }

    /**
     * Writes the stream to the file, leaving the stream open.
     */
    public static void saveStream(InputStream in, File file) throws IOException {
        // Creates any missing parent folders first.
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            // Copies in 8 KiB chunks until read reports the end of the stream.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        }
    }

    /**
     * The size of all entries once extracted.
     */
    public static long getZipExtractedSize(File zipFile) throws IOException {
        long size = 0;
        try (ZipFile zip = new ZipFile(zipFile)) {
            for (Enumeration<? extends ZipEntry> entries = zip.entries(); entries.hasMoreElements(); ) {
                // An entry of unknown size reports -1 and counts as 0.
                size += Math.max(0, entries.nextElement().getSize());
            }
        }
        return size;
    }

    public static boolean isStorageSpaceAvailable(String path, long bytes) {
        // Compares against the bytes available to the app on the file system that holds path.
        return new StatFs(path).getAvailableBytes() >= bytes;
    }

    /**
     * Extracts the zip into the folder, reporting the extracted bytes after each entry. Stops
     * before the next entry once the interruptor says so.
     */
    public static void zipExtract(File zipFile, File targetDir, ZipExtractProgressListener listener,
                                  ZipExtractInterruptor interruptor) throws IOException {
        // The zip is read once to get the total before extracting. The listener then gets (total,
        // bytes so far), e.g. (1000, 250) after a 250-byte entry.
        long total = getZipExtractedSize(zipFile);
        long done = 0;
        try (ZipFile zip = new ZipFile(zipFile)) {
            for (Enumeration<? extends ZipEntry> entries = zip.entries(); entries.hasMoreElements(); ) {
                // Checked before each entry. An interrupt keeps the entries already extracted and
                // returns without an error.
                if (interruptor.interrupt()) {
                    return;
                }
                ZipEntry entry = entries.nextElement();
                File target = new File(targetDir, entry.getName());
                // Folder entries only create the folder and report no progress.
                if (entry.isDirectory()) {
                    target.mkdirs();
                } else {
                    try (InputStream in = zip.getInputStream(entry)) {
                        saveStream(in, target);
                    }
                    done += entry.getSize();
                    listener.onProgress(total, done);
                }
            }
        }
    }

    /**
     * The folder that holds the document: the folder itself, or its single top folder.
     */
    public static File findContentSubdir(File dir) {
        File[] children = dir.listFiles();
        // Handles a zip whose content sits inside one top folder. That folder is used only when
        // the document file is not at the root.
        if (!new File(dir, Document.FILE_NAME).exists() && children != null
                && children.length == 1 && children[0].isDirectory()) {
            return children[0];
        }
        return dir;
    }

    /**
     * Moves the folder's contents into the target folder, copying where a rename can't.
     */
    public static void moveDir(File sourceDir, File targetDir) throws IOException {
        targetDir.mkdirs();
        File[] children = sourceDir.listFiles();
        // A missing or unreadable source has nothing to move. The target folder exists anyway.
        if (children == null) {
            return;
        }
        for (File child : children) {
            File target = new File(targetDir, child.getName());
            if (child.isDirectory()) {
                moveDir(child, target);
            } else if (!child.renameTo(target)) {
                try (InputStream in = new FileInputStream(child)) {
                    saveStream(in, target);
                }
                child.delete();
            }
        }
    }
}
