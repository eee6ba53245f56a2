/*
 * Runs WebQueueProcessor on its own HandlerThread against a MockWebServer. Each result, failure
 * and queue completion is logged as text to a shared list that the test thread checks. setUp
 * starts the server and the worker before building the processor, because the processor needs the
 * worker's looper and the server's URL. Tests cover request order and form, error and retry
 * handling, cancellation and holding the queue while offline. await polls that list and interrupts
 * the worker's retry waits.
 */
package de.ixlavan.sophia.service.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.HandlerThread;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class WebQueueProcessorTest {

    private final MockWebServer server = new MockWebServer();

    private final HandlerThread worker = new HandlerThread("worker");

    /**
     * A copy-on-write list lets the worker append while the test thread reads, sizes and prints
     * it.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();

    private WebQueueProcessor processor;

    @Before
    public void setUp() throws Exception {
        server.start();
        worker.start();
        // The completion callback logs "complete", so each test expects it after every result or
        // failure.
        processor = new WebQueueProcessor(worker.getLooper(), () -> events.add("complete"));
        processor.setServerUrl(server.url("/api").toString());
        processor.setConnectionAvailable(true);
    }

    @After
    public void tearDown() throws Exception {
        worker.quit();
        server.shutdown();
    }

    @Test
    public void requestsGoOneAtATimeInOrderAndCompletionFollowsTheEmptiedQueue() throws Exception {
        server.enqueue(new MockResponse().setBody("{SAPPConfig: {n: 1}}"));
        server.enqueue(new MockResponse().setBody("{SAPPConfig: {n: 2}}"));
        processor.addRequest(request("first", WebRequest.Type.GET, "app.debug", "1.0-debug"));
        processor.addRequest(request("second", WebRequest.Type.POST, "x"));
        await(2);

        // Per this path, the ".debug" and "-debug" suffixes are dropped from the parameters before
        // they go into the URL.
        assertEquals("/api/first/app/1.0/", server.takeRequest().getPath());
        RecordedRequest post = server.takeRequest();
        assertEquals("/api/second/x/", post.getPath());
        // A POST sends the request's JSON object as its body.
        assertEquals("{\"body\":\"second\"}", post.getBody().readUtf8());
        // Replies use unquoted keys, and each handler gets only the SAPPConfig object,
        // reserialised as {"n":1}.
        assertEquals("[first {\"n\":1}, second {\"n\":2}, complete]", events.toString());
    }

    @Test
    public void serverErrorsFailAtOnceWhileBadRepliesAndLostConnectionsAreRetried() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(500));
        server.enqueue(new MockResponse().setBody("{error: 'no such app'}"));
        for (int i = 0; i < 3; i++) {
            server.enqueue(new MockResponse().setBody("{other: 1}"));
        }
        processor.addRequest(request("a", WebRequest.Type.GET));
        processor.addRequest(request("b", WebRequest.Type.GET));
        processor.addRequest(request("c", WebRequest.Type.GET));
        await(3);
        assertEquals("[a failed, b failed, c failed, complete]", events.toString());
        // Five requests fit this trace: a fails on the 500 and b on the error reply, one request
        // each, and c tries three times on replies that lack SAPPConfig.
        assertEquals(5, server.getRequestCount());

        // With the server shut down the connection fails, so d goes through retries until it
        // fails; await cuts short the waits between them.
        server.shutdown();
        events.clear();
        processor.addRequest(request("d", WebRequest.Type.GET));
        await(1);
        assertEquals("[d failed, complete]", events.toString());
    }

    @Test
    public void canceledRequestIsDroppedWithoutFailAndLostNetworkHoldsTheQueue() throws Exception {
        WebRequest canceled = request("canceled", WebRequest.Type.GET);
        // Cancelled before it is queued, so it ends with neither onResult nor onFail, and only
        // "complete" is logged.
        canceled.cancel();
        processor.addRequest(canceled);
        await(0);
        assertEquals("[complete]", events.toString());

        events.clear();
        processor.setConnectionAvailable(false);
        server.enqueue(new MockResponse().setBody("{SAPPConfig: {}}"));
        processor.addRequest(request("held", WebRequest.Type.GET));
        // With the connection marked unavailable, no request reaches the server within 300 ms;
        // setting it available again releases the held request.
        assertNull(server.takeRequest(300, TimeUnit.MILLISECONDS));
        processor.setConnectionAvailable(true);
        await(1);
        assertEquals("[held {}, complete]", events.toString());
    }

    private WebRequest request(String action, WebRequest.Type type, String... params) throws Exception {
        // Each request's JSON body is {"body": action}, and its handler logs the action with the
        // result or with "failed".
        return new WebRequest(action, params, type, new JSONObject().put("body", action), new WebRequest.ResultHandler() {
            @Override
            public void onResult(JSONObject result) {
                events.add(action + " " + result);
            }

            @Override
            public void onFail() {
                events.add(action + " failed");
            }
        });
    }

    /**
     * Waits for the given number of requests to end and the queue to complete, cutting short each
     * ten-second wait before a retry by interrupting the worker while it waits there.
     */
    private void await(int requests) throws InterruptedException {
        // Stops when every request has logged an event and "complete" has followed, or after 1000
        // × 20 ms = 20 seconds.
        for (int i = 0; i < 1000 && events.size() < requests + 1; i++) {
            StackTraceElement[] stack = worker.getStackTrace();
            // Matches a worker parked in Object.wait that was called from WebQueueProcessor,
            // possibly through a nested class or one frame deeper. The length check keeps stack[2]
            // in range.
            if (stack.length > 2 && stack[0].getClassName().equals("java.lang.Object")
                    && (stack[1].getClassName().startsWith(WebQueueProcessor.class.getName())
                    || stack[2].getClassName().startsWith(WebQueueProcessor.class.getName()))) {
                worker.interrupt();
            }
            Thread.sleep(20);
        }
    }
}
