/*
 * Checks how content packages get installed: the launcher's first-run install of the bundled
 * sample, and ContentExtractor unpacking zip entries into their target folders. The test class is
 * itself the extractor's listener. Every progress report therefore lands in the progress list, and
 * a cancel can be issued from inside a progress callback. Before each test, setUp binds the
 * ContentService through Host, which also registers ample free space on the files directory, and
 * then builds a fresh extractor.
 */
package de.ixlavan.sophia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import de.ixlavan.sophia.util.task.ContentExtractor;
import de.ixlavan.sophia.util.task.ContentExtractor.ContentEntry;
import de.ixlavan.sophia.util.task.ContentExtractor.ContentEntry.ExtractError;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ContentInstallTest implements ContentExtractor.ContentExtractorListener {

    /**
     * The Robolectric application whose cache directory holds the test zips and whose files
     * directory receives the installed content.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Every totalProgress value in callback order; the checks read its first and last values and
     * require that it never decreases.
     */
    private final List<Float> progress = new ArrayList<>();

    /**
     * When set, the first progress report that has extracted bytes cancels the extractor from
     * inside the callback.
     */
    private boolean cancelAtProgress;

    private boolean cancelled;

    private ContentExtractor extractor;

    @Before
    public void setUp() {
        // Host registers 100,000 free blocks on the files directory here; the low-space test
        // overrides this for its own target folder.
        Host.bindContentService();
        extractor = new ContentExtractor(app, this);
    }

    @Test
    public void launcherInstallsBundledPackageOnceAndThenUsesIt() throws IOException {
        LanguageSelectionActivity launcher = Robolectric.setupActivity(LanguageSelectionActivity.class);
        assertEquals("English", Host.rowText(Host.list(launcher), 0));
        // The launcher is expected to have unpacked the bundled sample into files/content/sample,
        // its media file included.
        File document = new File(app.getFilesDir(), "content/sample/document.json");
        assertTrue(new File(app.getFilesDir(), "content/sample/media/tone.wav").exists());

        String installed = new String(Files.readAllBytes(document.toPath()), "UTF-8");
        // Relabels the installed document so the second start shows which copy it reads: a fresh
        // install from the bundle would show English again, while reusing the installed copy shows
        // English (installed).
        Files.write(document.toPath(), installed.replace("\"English\"", "\"English (installed)\"").getBytes("UTF-8"));
        Host.bindContentService();
        launcher = Robolectric.setupActivity(LanguageSelectionActivity.class);
        assertEquals("English (installed)", Host.rowText(Host.list(launcher), 0));
    }

    @Test
    public void entriesLandInTheirFoldersWithProgressFromZeroToOneAndBrokenZipFailsAlone() throws IOException {
        // All of wrapped's entries sit under one top folder, pkg, and the check below shows that
        // folder is dropped: pkg/b/c.txt lands at b/c.txt. Plain has no shared folder, so x.txt
        // lands directly in its target.
        ContentEntry wrapped = entry(zip("wrapped.zip", "pkg/a.txt", "pkg/b/c.txt"), "one");
        File broken = new File(app.getCacheDir(), "broken.zip");
        // Plain text under a .zip name, so extracting this entry fails with IO_FAILED.
        Files.write(broken.toPath(), "no zip".getBytes("UTF-8"));
        ContentEntry failing = entry(broken, "two");
        ContentEntry plain = entry(zip("plain.zip", "x.txt", "y.txt"), "three");

        // Returns false because one entry failed, yet the entries on both sides of it are still
        // extracted.
        assertFalse(extractor.extractEntries(wrapped, failing, plain));
        assertEquals("pkg/b/c.txt", read(new File(wrapped.targetDir, "b/c.txt")));
        assertEquals(ExtractError.IO_FAILED, failing.getError());
        assertEquals("x.txt", read(new File(plain.targetDir, "x.txt")));
        assertFalse(plain.hasError());
        // Across all three entries, progress starts at exactly 0 and ends at exactly 1, even
        // though the middle entry failed.
        assertEquals(0f, progress.get(0), 0);
        assertEquals(1f, progress.get(progress.size() - 1), 0);
        for (int i = 1; i < progress.size(); i++) {
            assertTrue(progress.get(i) >= progress.get(i - 1));
        }
    }

    @Test
    public void tooLittleSpaceMarksEntryAndCancelLeavesTargetUntouched() throws IOException {
        ContentEntry full = entry(zip("full.zip", "a.txt"), "full");
        full.targetDir.mkdirs();
        // Reports 100 blocks in total and 0 free or available for the target folder, so the space
        // check finds no room.
        ShadowStatFs.registerStats(full.targetDir, 100, 0, 0);
        assertFalse(extractor.extractEntries(full));
        assertEquals(ExtractError.NOT_ENOUGH_SPACE, full.getError());

        ContentEntry first = entry(zip("first.zip", "a.txt", "b.txt"), "first");
        ContentEntry second = entry(zip("second.zip", "c.txt"), "second");
        progress.clear();
        // The cancel fires once the first entry reports extracted bytes. After that, the first
        // entry's folder must be empty and the second entry's folder must never have been created.
        cancelAtProgress = true;
        assertFalse(extractor.extractEntries(first, second));
        assertTrue(cancelled);
        assertEquals(0, first.targetDir.list().length);
        assertFalse(second.targetDir.exists());
    }

    @Override
    public void onEntryExtractProgress(ContentExtractor.ContentExtractionProgress value) {
        progress.add(value.totalProgress);
        if (cancelAtProgress && value.extractedBytes > 0) {
            extractor.cancel();
        }
    }

    @Override
    public void onExtractionCancelled() {
        cancelled = true;
    }

    private ContentEntry entry(File zip, String target) {
        return new ContentEntry(zip.getPath(), new File(app.getFilesDir(), "content/" + target), null);
    }

    /**
     * A zip whose entries hold their own names.
     */
    private File zip(String name, String... entries) throws IOException {
        // Each entry's content is its own name, so reading a file back tells which entry it came
        // from.
        File file = new File(app.getCacheDir(), name);
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            for (String entry : entries) {
                out.putNextEntry(new ZipEntry(entry));
                out.write(entry.getBytes("UTF-8"));
            }
        }
        return file;
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }
}
