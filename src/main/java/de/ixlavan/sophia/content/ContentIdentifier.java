package de.ixlavan.sophia.content;

import android.os.Bundle;

/**
 * Names one content package: the name of its folder and of its bundled zip.
 */
public class ContentIdentifier {

    /**
     * Bundle key; getBundle() and the Bundle constructor must use the same one.
     */
    private static final String NAME = "ContentIdentifier.name";

    private final String name;

    public ContentIdentifier(String name) {
        this.name = name;
    }

    public ContentIdentifier(Bundle bundle) {
        // A bundle without the key gives a null name.
        this(bundle.getString(NAME));
    }

    public String getName() {
        return name;
    }

    public Bundle getBundle() {
        Bundle bundle = new Bundle();
        bundle.putString(NAME, name);
        return bundle;
    }
}
