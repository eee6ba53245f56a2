package de.ixlavan.sophia.service.web;

import org.json.JSONObject;

/**
 * One request to the web server: its action and parameters make the URL path. A request has a few
 * tries; it is retried until they are spent, it is canceled, or it has no handler.
 */
public class WebRequest {

    /**
     * Every request starts with three tries. failOnce takes one of them and fail takes them all.
     */
    private static final int TRIES = 3;

    public enum Type {
        GET, POST
    }

    public interface ResultHandler {
        void onResult(JSONObject result);

        void onFail();
    }

    final String action;

    final String[] params;

    final Type type;

    final JSONObject jsonBody;

    private final ResultHandler handler;

    private int triesLeft = TRIES;

    /**
     * Volatile so that a cancel from another thread is seen by the thread that checks shouldRetry.
     */
    private volatile boolean canceled;

    public WebRequest(String action, String[] params, Type type, JSONObject jsonBody, ResultHandler handler) {
        this.action = action;
        this.params = params;
        this.type = type;
        this.jsonBody = jsonBody;
        this.handler = handler;
    }

    public void cancel() {
        canceled = true;
    }

    public boolean isCanceled() {
        return canceled;
    }

    public boolean hasHandler() {
        return handler != null;
    }

    /**
     * A request without a handler is never retried, since nothing would receive its result.
     */
    public boolean shouldRetry() {
        return triesLeft > 0 && !canceled && handler != null;
    }

    /**
     * Uses up one try.
     */
    public void failOnce() {
        triesLeft--;
    }

    /**
     * Uses up all tries.
     */
    public void fail() {
        triesLeft = 0;
    }

    /**
     * Requires a handler, so hasHandler() must be true before calling this.
     */
    public void dispatchResult(JSONObject result) {
        handler.onResult(result);
    }

    public void dispatchFail() {
        if (handler != null) {
            handler.onFail();
        }
    }
}
