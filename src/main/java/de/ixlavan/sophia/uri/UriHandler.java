package de.ixlavan.sophia.uri;

import android.support.annotation.NonNull;

/**
 * An object that is able to handle URIs.
 */
public interface UriHandler {

    /**
     * Checks if this implementation can handle the provided URI.
     * @param uri a non-null URI string
     * @return true if the URI can be handled. False otherwise.
     */
    boolean supportsUri(@NonNull String uri);

    /**
     * Invoked when handling the provided URI.
     * @param uri a non-null URI string
     */
    void handleUri(@NonNull String uri);

}
