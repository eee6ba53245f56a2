package de.ixlavan.sophia.widget;

/**
 * How list rows look.
 */
public enum ListItemStyle {
    /**
     * Names must match the listItemStyle values that ModelUtil passes to valueOf.
     */
    CLASSIC
}
