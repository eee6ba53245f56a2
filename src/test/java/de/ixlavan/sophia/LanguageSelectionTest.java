/*
 * Checks the launcher that lists the content's languages, plus the admin authentication and store
 * settings screens reached from it. The bundled sample supplies three languages. Documents written
 * by Host.installDocument supply one language or none, each built from the LANGUAGE template.
 * Museum mode, set through AppState, adds a second child to each row as an info mark for that
 * language's imprint. It also lets a double tap on the banner open admin authentication.
 */
package de.ixlavan.sophia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Switch;

import de.ixlavan.sophia.app.AppState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LanguageSelectionTest {

    /**
     * String.format fills the first two placeholders with code and name, and also replaces the
     * %1$s inside the home page string with the code. With "it" and "Italiano", the home page
     * becomes exactly "Home it".
     */
    private static final String LANGUAGE = "{code: '%s', name: '%s', strings: {'home.content.html': 'Home %1$s'}}";

    @Before
    public void setUp() {
        Host.bindContentService();
    }

    @Test
    public void launcherListsLanguagesInOrderUnderBannerAndOpensHomePageInChosenOne() {
        LanguageSelectionActivity launcher = Robolectric.setupActivity(LanguageSelectionActivity.class);
        android.widget.ListView list = Host.list(launcher);
        assertEquals(3, list.getChildCount());
        assertEquals("English", Host.rowText(list, 0));
        assertEquals("Deutsch", Host.rowText(list, 1));
        assertEquals("Français", Host.rowText(list, 2));
        // The banner is the first child of the app's ListView widget, above the language rows.
        assertEquals(View.VISIBLE, banner(launcher).getVisibility());
        // no info marks outside museum mode
        assertEquals(1, ((ViewGroup) list.getChildAt(0)).getChildCount());

        shadowOf(list).performItemClick(1);
        HTMLActivity home = Host.startNext(launcher, HTMLActivity.class);
        // Row 1 is Deutsch, so the home page is the German one.
        assertTrue(shadowOf(Host.webView(home)).getLastLoadDataWithBaseURL().data.contains("Willkommen"));
        // After a choice from the list, the launcher stays open behind the home page.
        assertFalse(launcher.isFinishing());
    }

    @Test
    public void singleLanguageGoesStraightOnAndNoLanguageCloses() throws Exception {
        Intent single = Host.installDocument("single", "{languages: [" + String.format(LANGUAGE, "it", "Italiano") + "]}",
                LanguageSelectionActivity.class);
        LanguageSelectionActivity launcher = Robolectric.buildActivity(LanguageSelectionActivity.class, single).setup().get();
        // With a single language, the list is skipped: the home page starts at once and the
        // launcher finishes.
        HTMLActivity home = Host.startNext(launcher, HTMLActivity.class);
        assertEquals("Home it", shadowOf(Host.webView(home)).getLastLoadDataWithBaseURL().data);
        assertTrue(launcher.isFinishing());

        Intent none = Host.installDocument("none", "{languages: []}", LanguageSelectionActivity.class);
        launcher = Robolectric.buildActivity(LanguageSelectionActivity.class, none).setup().get();
        // With no language, the launcher finishes without starting anything.
        assertTrue(launcher.isFinishing());
        assertNull(shadowOf(launcher).getNextStartedActivity());
    }

    @Test
    public void museumModeInfoMarkOpensImprintOfThatLanguageOnly() {
        AppState.setMuseumMode(RuntimeEnvironment.getApplication(), true);
        LanguageSelectionActivity launcher = Robolectric.setupActivity(LanguageSelectionActivity.class);
        android.widget.ListView list = Host.list(launcher);

        // Row 1, German, has an imprint, so its info mark opens ImprintActivity.
        infoMark(list, 1).performClick();
        ImprintActivity imprint = Host.startNext(launcher, ImprintActivity.class);
        assertTrue(shadowOf(Host.webView(imprint)).getLastLoadDataWithBaseURL().data.contains("Impressum"));

        // French has no imprint
        infoMark(list, 2).performClick();
        assertNull(shadowOf(launcher).getNextStartedActivity());
    }

    @Test
    public void bannerDoubleTapOpensAdminAuthenticationOnlyInMuseumMode() {
        LanguageSelectionActivity launcher = Robolectric.setupActivity(LanguageSelectionActivity.class);
        // Outside museum mode, a double tap on the banner starts nothing.
        doubleTap(banner(launcher));
        assertNull(shadowOf(launcher).getNextStartedActivity());

        AppState.setMuseumMode(RuntimeEnvironment.getApplication(), true);
        // A fresh launcher is set up after museum mode is switched on.
        launcher = Robolectric.setupActivity(LanguageSelectionActivity.class);
        doubleTap(banner(launcher));
        Host.startNext(launcher, AdminAuthenticationActivity.class);
    }

    @Test
    public void adminAuthenticationRefusesEmptyAndWrongCodeAndOpensSettingsForRightOne() {
        AdminAuthenticationActivity admin = Robolectric.setupActivity(AdminAuthenticationActivity.class);
        EditText code = Host.find(admin.getWindow().getDecorView(), EditText.class);
        Button ok = Host.find(admin.getWindow().getDecorView(), Button.class);

        // An empty code gets the same refusal toast as a wrong one.
        ok.performClick();
        assertEquals("Wrong admin code", ShadowToast.getTextOfLatestToast());
        code.setText("1234");
        ok.performClick();
        // Two toasts so far: one for the empty code and one for 1234.
        assertEquals(2, ShadowToast.shownToastCount());
        assertFalse(admin.isFinishing());

        // The accepted code is the app's admin_code string resource; on success this screen
        // finishes and opens the store settings.
        code.setText(admin.getString(R.string.admin_code));
        ok.performClick();
        assertTrue(admin.isFinishing());
        StoreSettingsActivity settings = Host.startNext(admin, StoreSettingsActivity.class);
        // Clicking the first Switch on the settings screen leaves museum mode on.
        Host.find(settings.getWindow().getDecorView(), Switch.class).performClick();
        assertTrue(AppState.inMuseumMode(settings));
    }

    private static View banner(LanguageSelectionActivity launcher) {
        return ((ViewGroup) Host.find(launcher.getWindow().getDecorView(), de.ixlavan.sophia.widget.ListView.class)).getChildAt(0);
    }

    private static View infoMark(android.widget.ListView list, int row) {
        return ((ViewGroup) list.getChildAt(row)).getChildAt(1);
    }

    private static void doubleTap(View view) {
        long time = SystemClock.uptimeMillis();
        // Two taps 100 ms apart, each a down and an up 10 ms later at the same point, so they
        // count as one double tap.
        for (long tap : new long[]{time, time + 100}) {
            view.dispatchTouchEvent(MotionEvent.obtain(tap, tap, MotionEvent.ACTION_DOWN, 10, 10, 0));
            view.dispatchTouchEvent(MotionEvent.obtain(tap, tap + 10, MotionEvent.ACTION_UP, 10, 10, 0));
        }
    }
}
