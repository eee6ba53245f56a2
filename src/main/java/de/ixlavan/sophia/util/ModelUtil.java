/*
 * Turns an exhibit's string property map into typed display settings, falling back to defaults
 * where a property is absent. A present value is parsed strictly, so a malformed one throws
 * instead of falling back. Also supplies the position ordering shared by entities and languages,
 * and builds overlay configs from a presentation's overlay JSON.
 */
package de.ixlavan.sophia.util;

import android.graphics.Color;

import de.ixlavan.sophia.model.SACOEntity;
import de.ixlavan.sophia.model.SACOExhibit;
import de.ixlavan.sophia.model.SACOLanguage;
import de.ixlavan.sophia.model.SACOStandardPresentation;
import de.ixlavan.sophia.widget.ListItemStyle;
import de.ixlavan.sophia.widget.adapter.StyledListAdapter;

import java.util.Comparator;
import java.util.Map;

/**
 * Reads display settings from content entities. An exhibit's settings are string properties named
 * like the getters.
 */
public class ModelUtil {

    /**
     * Ascending by position; Integer.compare cannot overflow the way subtracting positions could,
     * and positions 2 and 5 sort 2 first.
     */
    public static final Comparator<SACOEntity> DEFAULT_ENTITY_COMPARATOR =
            (a, b) -> Integer.compare(a.getPosition(), b.getPosition());

    /**
     * Languages are ordered by the same position rule as other entities.
     */
    public static final Comparator<SACOEntity> LANGUAGE_COMPARATOR = DEFAULT_ENTITY_COMPARATOR;

    public static Map<String, String> getUIStrings(SACOLanguage language) {
        return language.getUIStrings();
    }

    /**
     * The template named by the "listItemStyle" value, CLASSIC when there is none.
     */
    public static StyledListAdapter.ListItemTemplate createListItemTemplate(Map<String, String> values) {
        StyledListAdapter.ListItemTemplate template = new StyledListAdapter.ListItemTemplate();
        String style = values.get("listItemStyle");
        // valueOf is case-sensitive and throws IllegalArgumentException for a name that is no
        // ListItemStyle constant; the rest of the template keeps its defaults, with decoration
        // off.
        template.style = style != null ? ListItemStyle.valueOf(style) : ListItemStyle.CLASSIC;
        return template;
    }

    public static StyledListAdapter.ListItemTemplate getListItemTemplate(SACOExhibit exhibit) {
        return createListItemTemplate(exhibit.getProperties());
    }

    public static boolean getHideFirstPresentation(SACOExhibit exhibit) {
        // parseBoolean gives true only for "true" in any letter case; a missing property or any
        // other text gives false.
        return Boolean.parseBoolean(exhibit.getProperties().get("hideFirstPresentation"));
    }

    public static int getMinimumListRows(SACOExhibit exhibit, int defaultRows) {
        String rows = exhibit.getProperties().get("minimumListRows");
        // A value that is present but not a whole number throws NumberFormatException instead of
        // falling back to defaultRows.
        return rows != null ? Integer.parseInt(rows) : defaultRows;
    }

    public static String getBannerImageIdentifier(SACOExhibit exhibit) {
        // Null when the exhibit sets no banner image; the name getters below likewise return null
        // for unset properties.
        return exhibit.getProperties().get("bannerImageIdentifier");
    }

    public static String getLongDisplayName(SACOExhibit exhibit) {
        return exhibit.getProperties().get("longDisplayName");
    }

    public static String getArtistName(SACOExhibit exhibit) {
        return exhibit.getProperties().get("artistName");
    }

    /**
     * The banner's title and detail colours, white and light grey unless the exhibit sets them.
     */
    public static ColorPair getTextColors(SACOExhibit exhibit) {
        Map<String, String> properties = exhibit.getProperties();
        String title = properties.get("bannerTitleColor");
        String detail = properties.get("bannerDetailColor");
        // parseColor accepts forms such as #RRGGBB or #AARRGGBB and throws
        // IllegalArgumentException on text it cannot parse.
        return new ColorPair(title != null ? Color.parseColor(title) : Color.WHITE,
                detail != null ? Color.parseColor(detail) : Color.LTGRAY);
    }

    public static OverlayConfig getOverlayConfig(SACOStandardPresentation presentation) {
        // If getOverlay yields null, OverlayConfig falls back to showing every part with its
        // defaults.
        return new OverlayConfig(presentation.getOverlay());
    }
}
