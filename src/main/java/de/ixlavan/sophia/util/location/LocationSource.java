package de.ixlavan.sophia.util.location;

/**
 * Something that location tracking can be switched on and off for.
 */
public interface LocationSource {
    /**
     * true starts tracking and false stops it.
     */
    void setLocationTrackingEnabled(boolean enable);
}
