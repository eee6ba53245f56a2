package de.ixlavan.sophia.content;

/**
 * Shows an item of a content package, as named by a sophiacontent:// link.
 */
public interface ContentItemViewer {
    /**
     * document is the package name and item the id within it, both as text from the link.
     */
    void displayContentItem(String document, String item);
}
