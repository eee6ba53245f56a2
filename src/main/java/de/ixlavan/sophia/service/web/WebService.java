/*
 * Fetches the app config from the server and stores the JSON result through AppConfig. onCreate
 * starts a HandlerThread and a WebQueueProcessor on its looper, and registers a connectivity
 * receiver that keeps the processor told whether a network is up. Each start command refreshes
 * that flag and queues one config request. When the processor reports its queue complete, the
 * service stops itself. onDestroy then unregisters the receiver, stops the processor and quits the
 * thread, in that order.
 */
package de.ixlavan.sophia.service.web;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.HandlerThread;
import android.os.IBinder;
import android.util.Log;

import de.ixlavan.sophia.R;
import de.ixlavan.sophia.app.AppConfig;

import org.json.JSONObject;

/**
 * Asks the server for the app's config and keeps it in AppConfig. Requests run one at a time on a
 * worker thread while the network is connected; the service stops once its queue is done.
 */
public class WebService extends Service implements WebQueueProcessor.WebRequestQueueCompleteListener {

    private static final String LOG_TAG = "WebService";

    private HandlerThread workerThread;

    private WebQueueProcessor processor;

    /**
     * Registered only at the end of onCreate, after processor exists, so processor is set whenever
     * a broadcast arrives.
     */
    private final BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            processor.setConnectionAvailable(isConnected());
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        workerThread = new HandlerThread(LOG_TAG);
        workerThread.start();
        processor = new WebQueueProcessor(workerThread.getLooper(), this);
        // The URL is set here, before onStartCommand can queue any request.
        processor.setServerUrl(getString(R.string.server_url));
        registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Refreshed on every start, because no broadcast may have arrived yet for the current
        // network state.
        processor.setConnectionAvailable(isConnected());
        processor.addRequest(createConfigRequest());
        // Not sticky: if the process is killed, the system does not recreate the service until
        // something starts it again.
        return START_NOT_STICKY;
    }

    private WebRequest createConfigRequest() {
        String versionName;
        try {
            // The request path carries the app's package name and version name as its two params
            // after the config action.
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException ex) {
            // The lookup is for the app's own package, so a failure is reported as an illegal
            // state rather than handled.
            throw new IllegalStateException(ex);
        }
        return new WebRequest("config", new String[]{getPackageName(), versionName}, WebRequest.Type.GET, null,
                new WebRequest.ResultHandler() {
                    @Override
                    public void onResult(JSONObject result) {
                        AppConfig.setAppConfig(WebService.this, result);
                    }

                    @Override
                    public void onFail() {
                        Log.w(LOG_TAG, "Failed to get the app config");
                    }
                });
    }

    private boolean isConnected() {
        NetworkInfo network = ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return network != null && network.isConnected();
    }

    @Override
    public void onRequestQueueComplete() {
        stopSelf();
    }

    @Override
    public void onDestroy() {
        // Unregistered first so that no connectivity broadcast reaches the processor after it has
        // been stopped.
        unregisterReceiver(connectivityReceiver);
        processor.stopProcessing();
        workerThread.quit();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound, so it offers no binder.
        return null;
    }
}
