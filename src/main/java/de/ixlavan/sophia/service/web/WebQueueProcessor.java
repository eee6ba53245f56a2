/*
 * Sends queued web requests one at a time, on the worker looper's thread, to a server whose base
 * URL is set beforehand. addRequest and reconnects post a single draining runnable. It takes the
 * head of the queue, builds a URL from the action and parameters, and runs a blocking OkHttp call.
 * On success it hands the response's config object to the request. Failures wait and retry, or are
 * dropped and reported. The runnable, processQueue and setConnectionAvailable share the isRunning
 * and networkConnected flags. When a pass ends with the queue empty, the listener is told.
 */
package de.ixlavan.sophia.service.web;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.util.concurrent.LinkedBlockingQueue;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

class WebQueueProcessor extends Handler
{
    private static final String LOG_TAG = "WebQueueProcessor";

    private static final MediaType JSON_MEDIA =
            MediaType.parse("application/json; charset=utf-8");

    private static final String CONFIG_CHUNK = "SAPPConfig";
    private static final String SEPARATOR = "/";


    private String serverBaseUrl;
    private volatile boolean isRunning = false;
    private volatile boolean networkConnected = false;
    private final LinkedBlockingQueue<WebRequest> requestQueue = new LinkedBlockingQueue<WebRequest>();
    /**
     * One pass drains the queue in order, and only the head request is ever worked on. A pass ends
     * when the queue is empty, when stopProcessing clears isRunning, or when the network is
     * reported down. Requests left over after a stop wait for the next processQueue.
     */
    private final Runnable queueProcessor = new Runnable() {
        @Override
        public void run() {
            while(true) {
                WebRequest r;
                synchronized (WebQueueProcessor.this) {
                    r = isRunning && networkConnected ? requestQueue.peek() : null;
                    if(r==null) {
                        // Cleared here, under the lock of processQueue, so that a later addRequest
                        // or reconnect posts the runnable again.
                        isRunning = false;
                        break;
                    }
                }

                // The head is removed only after it has succeeded, so a request being retried
                // stays first and keeps the queue order.
                if(processWebRequest(r)) {
                    requestQueue.poll();
                }
                else if (r.shouldRetry()) {
                    try {
                        synchronized (this) {
                            wait(10000);
                        }
                    } catch (InterruptedException e) {
                        // retry the request right away
                    }
                }
                else {
                    // The request is dropped without retry. A canceled request gets no fail
                    // callback.
                    requestQueue.poll();
                    if (!r.isCanceled()) {
                        r.dispatchFail();
                    }
                }
            }

            // Runs only when the pass ends with nothing left. A stop or disconnect with requests
            // still pending gives no completion call.
            if (requestQueue.isEmpty() && queueListener != null) {
                queueListener.onRequestQueueComplete();
            }
        }
    };

    private final OkHttpClient httpClient = new OkHttpClient();
    private final WebRequestQueueCompleteListener queueListener;

    public WebQueueProcessor(final Looper workerLooper, WebRequestQueueCompleteListener queueListener) {
        super(workerLooper);

        this.queueListener=queueListener;
    }

    public void setServerUrl(String serverUrl) {
        this.serverBaseUrl=serverUrl;
    }


    /**
     * Offering never blocks, since the queue has no capacity bound. processQueue then starts a
     * pass only if none is running.
     */
    public void addRequest(WebRequest request) {
        requestQueue.offer(request);

        processQueue();
    }


    /**
     * The isRunning check keeps the runnable from being posted twice while a pass is still active.
     * The check and the set hold the same lock as the worker's decision to stop.
     */
    private synchronized void processQueue() {
        if (!isRunning) {
            isRunning = true;
            post(queueProcessor);
        }
    }

    void stopProcessing() {
        isRunning = false;
    }

    /**
     * Returns true only when a 200 response holds a JSON object without an "error" key and the
     * result was dispatched. Every other path returns false, and the caller then checks
     * shouldRetry.
     */
    private boolean processWebRequest(WebRequest r) {
        if(r.isCanceled() || !r.hasHandler()) {
            return false;
        }

        // The URL always ends in a separator. For example, base "B", action "get" and params
        // {"x","y"} give "B/get/x/y/", while no params give "B/get/".
        StringBuilder sb = new StringBuilder(serverBaseUrl);
        sb.append(SEPARATOR);
        sb.append(r.action);
        sb.append(SEPARATOR);

        if(r.params!=null && r.params.length>0) {
            final int length = r.params.length;
            for(int i=0;i<length;i++) {
                String param = r.params[i];

                // Strip debug suffixes from the parameters
                if (param.endsWith(".debug")) {
                    // replace removes every occurrence, not only the suffix, so "a.debug.b.debug"
                    // becomes "a.b".
                    param = param.replace(".debug", "");
                }
                else if (param.endsWith("-debug")) {
                    param = param.replace("-debug","");
                }

                sb.append(param);
                sb.append(SEPARATOR);
            }
        }

        try {

            Request.Builder requestBuilder = new Request.Builder().url(sb.toString());
            // Only POST requests carry a body, which is the request's JSON serialized to a string.
            // Other types are sent as the builder's default GET.
            if(r.type== WebRequest.Type.POST) {
                requestBuilder.addHeader("Content-Type", "application/json")
                        .post(RequestBody.create(JSON_MEDIA, r.jsonBody.toString()));
            }

            // Synchronous call, so the worker thread waits for the server until the response or an
            // IOException.
            Response response = httpClient.newCall(requestBuilder.build()).execute();


            if(response.code()==200) {
                // If the handler has gone by now, the body is not read and false is returned
                // without any fail call.
                if (r.hasHandler()) {
                    JSONTokener tokenizer = new JSONTokener(response.body().string());
                    try {
                        Object value = tokenizer.nextValue();
                        if (value instanceof JSONObject) {
                            JSONObject jsonObject = (JSONObject) value;

                            if(jsonObject.has("error")) {
                                // server app error
                                Log.e(LOG_TAG, "Sever responded with an error: " + jsonObject.getString("error"));
                                r.fail();
                            } else {

                                // Throws JSONException when the key is missing or is not an
                                // object, which ends in the catch below and failOnce.
                                JSONObject configJson = jsonObject.getJSONObject(CONFIG_CHUNK);
                                r.dispatchResult(configJson);

                                return true;
                            }

                        } else {
                            Log.e(LOG_TAG, "Cannot handle sever response: " + value);
                            r.failOnce();
                        }
                    }
                    catch(JSONException e) {
                        Log.e(LOG_TAG, "Failed to parse server response", e);
                        r.failOnce();
                    }
                }
            }
            else {
                // A non-200 status and a server "error" field both call fail, while parse problems
                // and network errors call failOnce.
                r.fail();
                response.close();

                Log.w(LOG_TAG, "Web request failed with code " + response.code());
            }
        }
        catch(IOException e) {
            Log.w(LOG_TAG, "Web server request failed.", e);
            // Covers connection failures and errors reading the body.
            r.failOnce();
        }
        return false;
    }

    /**
     * Going online with an empty queue also goes through stopProcessing. Going offline lets a
     * running pass end at its next head check, after the current request.
     */
    public void setConnectionAvailable(boolean available) {
        this.networkConnected=available;

        if(available && requestQueue.size()!=0) {
            processQueue();
        }
        else {
            stopProcessing();
        }
    }

    @Deprecated
    public void onDestroy() {
    }


    interface WebRequestQueueCompleteListener {
        /**
         * Called when the current set of requests has been processed.
         */
        void onRequestQueueComplete();
    }
}
