/*
 * Checks the exhibit screen: opening it from a home page link, its banner of image, title and
 * details, the order of its presentation list, and the first presentation's removal from that
 * list. That removal happens only when an exhibit both auto-starts its first presentation and sets
 * hideFirstPresentation. Exhibits come from the bundled sample, opened by id through
 * ExhibitFragment.EXHIBIT_ID, or from a document written by Host.installDocument. The banner is
 * the first child of the app's own ListView widget, with its image at child 0 and a group of title
 * and details at child 1.
 */
package de.ixlavan.sophia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import de.ixlavan.sophia.fragment.ExhibitFragment;
import de.ixlavan.sophia.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ExhibitTest {

    @Before
    public void setUp() {
        Host.bindContentService();
    }

    @Test
    @Config(qualifiers = "w480dp-h400dp")
    public void homePageLinkOpensExhibitWithBannerAndSortedPresentations() {
        HTMLActivity home = Host.openHome(0);
        assertTrue(Host.follow(home, "sophiacontent://sample/exhibit/1"));
        ExhibitActivity exhibit = Host.startNext(home, ExhibitActivity.class);
        // the globe auto-starts its first presentation on top of the list
        assertEquals(11, shadowOf(exhibit).getNextStartedActivity().getIntExtra(PresentationActivity.PRESENTATION_ID, 0));

        assertEquals("Globe", exhibit.getTitle());
        // Both text colours are compared as full ARGB ints from getCurrentTextColor, so the alpha
        // must match too.
        assertBanner(exhibit, "exhibit_globe.png", "The Great Globe", Color.WHITE, "Johann Example", 0xFFFFD54F);
        // auto-start and hiding drop the first presentation; the banner gives way to three rows
        android.widget.ListView list = Host.list(exhibit);
        assertEquals(3, list.getChildCount());
        assertEquals("Making of the globe", Host.rowText(list, 0));
        assertEquals("The oceans", Host.rowText(list, 1));
        assertEquals("Restoration", Host.rowText(list, 2));
        // The third row's bottom edge lies within the list's height, so every row is laid out on
        // screen.
        assertTrue(list.getChildAt(2).getBottom() <= list.getHeight());

        // Row 0 now holds the second presentation, so clicking it starts presentation 12, not the
        // auto-started 11.
        shadowOf(list).performItemClick(0);
        Intent intent = shadowOf(exhibit).getNextStartedActivity();
        assertEquals(PresentationActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(12, intent.getIntExtra(PresentationActivity.PRESENTATION_ID, 0));
    }

    @Test
    public void namedBannerImageWithShortNameAndDescription() {
        ExhibitActivity exhibit = open(2);
        // Exhibit 2 does not auto-start, so no activity has been asked for.
        assertNull(shadowOf(exhibit).getNextStartedActivity());
        assertBanner(exhibit, "exhibit_clock_banner.png", "Clock", Color.WHITE, "A longcase clock", Color.LTGRAY);
        android.widget.ListView list = Host.list(exhibit);
        assertEquals("The clockmaker", Host.rowText(list, 0));
        assertEquals("How it works", Host.rowText(list, 1));
    }

    @Test
    public void firstPresentationStaysUnlessAutoStartAndHidingAreBothSet() throws Exception {
        // The positions 1 and 2 put 'first' ahead of 'second' in the list.
        String presentations = "presentations: [{id: 1, name: 'first', position: 1}, {id: 2, name: 'second', position: 2}]";
        // Exhibit 1 sets only auto-start, exhibit 2 only hideFirstPresentation as a string
        // property, and exhibit 3 sets both but has no presentations.
        Intent intent = Host.installDocument("flags", "{exhibits: ["
                + "{id: 1, autoStartFirstPresentation: true, " + presentations + "},"
                + "{id: 2, properties: {hideFirstPresentation: 'true'}, " + presentations + "},"
                + "{id: 3, autoStartFirstPresentation: true, properties: {hideFirstPresentation: 'true'}, presentations: []}]}", ExhibitActivity.class);
        // With only one of the two flags set, 'first' stays at row 0 for both exhibits.
        for (int id = 1; id <= 2; id++) {
            ExhibitActivity exhibit = Robolectric.buildActivity(ExhibitActivity.class,
                    new Intent(intent).putExtra(ExhibitFragment.EXHIBIT_ID, id)).setup().get();
            assertEquals("first", Host.rowText(Host.list(exhibit), 0));
            // no image: no banner
            assertEquals(View.GONE, banner(exhibit).getVisibility());
        }
        // Both flags on an empty presentation list must still give an empty list rather than fail.
        ExhibitActivity empty = Robolectric.buildActivity(ExhibitActivity.class,
                new Intent(intent).putExtra(ExhibitFragment.EXHIBIT_ID, 3)).setup().get();
        // getCount counts the adapter's items, so it stays 0 even though the list is laid out.
        assertEquals(0, Host.list(empty).getCount());
    }

    private static ExhibitActivity open(int id) {
        return Robolectric.buildActivity(ExhibitActivity.class, new Intent().putExtra(ExhibitFragment.EXHIBIT_ID, id)).setup().get();
    }

    private static ViewGroup banner(ExhibitActivity exhibit) {
        // Host.find searches depth first and returns the first view of the app's ListView class.
        return (ViewGroup) Host.find(exhibit.getWindow().getDecorView(), ListView.class).getChildAt(0);
    }

    private static void assertBanner(ExhibitActivity exhibit, String image, String title, int titleColor, String details, int detailColor) {
        ViewGroup banner = banner(exhibit);
        assertEquals(View.VISIBLE, banner.getVisibility());
        BitmapDrawable drawable = (BitmapDrawable) ((ImageView) banner.getChildAt(0)).getDrawable();
        // Matches only the end of the path the bitmap was decoded from, so the folder the image
        // was read from does not matter.
        assertTrue(shadowOf(drawable.getBitmap()).getCreatedFromPath().endsWith("/" + image));
        TextView titleView = (TextView) ((ViewGroup) banner.getChildAt(1)).getChildAt(0);
        TextView detailView = (TextView) ((ViewGroup) banner.getChildAt(1)).getChildAt(1);
        assertEquals(title, titleView.getText().toString());
        assertEquals(titleColor, titleView.getCurrentTextColor());
        assertEquals(details, detailView.getText().toString());
        assertEquals(detailColor, detailView.getCurrentTextColor());
    }
}
