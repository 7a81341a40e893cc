/*
 * Runs the VPN connection on a background AsyncTask and reports its progress to whatever UI
 * context is bound. A client binds, stores its context with ServiceBinder.setContext, then calls
 * startConnect; ConnectTask builds a TunnelClient that uses this service to protect sockets and to
 * create the VPN builder, and it retries the connection while passes remain. While the device is
 * offline the loop waits on networkLock until NetworkReceiver, registered in onStartCommand, sees
 * a connected network. The static byte counters are fed by the tunnel's traffic callbacks and
 * pushed to the context by a 1.5-second timer. onDestroy, onRevoke and stopService all call
 * ServiceBinder.disconnect.
 */
package net.galmelin.galmelin;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.VpnService;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Parcel;
import android.os.RemoteException;
import android.util.Log;
import android.widget.Toast;

import com.inddev.gulfvpn.free.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Timer;
import java.util.TimerTask;

public class GalmeLinService extends VpnService implements Handler.Callback, VpnBuilderProvider, SocketProtector {

    /* Public And Private Identifier */
    public ServiceBinder binder = new ServiceBinder();
    /**
     * startConnect replaces this once it has finished, and disconnect sets it to null.
     */
    private ConnectTask connectTask;
    private Handler handler;
    private NetworkReceiver networkReceiver;
    private Object contextLock = new Object();
    /**
     * Must implement VpnCallback whenever the task publishes progress, since handleProgress casts
     * it without checking; it also backs the ProgressDialog and the toasts.
     */
    private Context uiContext;
    /**
     * Picks LENGTH_LONG over LENGTH_SHORT in handleMessage, and only for messages that carry a
     * string.
     */
    public volatile boolean longToast = false;
    /**
     * Static, so the totals outlive a single ConnectTask; onDestroy sets both back to zero.
     */
    private static long inBytes = 0;
    private static long outBytes = 0;
    /**
     * connectLoop waits on this monitor while offline; NetworkReceiver calls notifyAll on it when
     * a connected network appears.
     */
    public static final Object networkLock = new Object();
    /**
     * Filled lazily by connectLoop; if hashing fails it stays empty and the next connectLoop tries
     * again.
     */
    public static String apkHash = "";

    /* Start Network Receiver Method */
    private void registerNetworkReceiver() {
        // Each call creates a new receiver and overwrites the field, so onStartCommand unregisters
        // the old one first.
        networkReceiver = new NetworkReceiver();
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(networkReceiver, filter);
    }

    /* End Network Receiver Method */

    /* Start Un-Register Network Receiver Method */
    private void unregisterNetworkReceiver() {
        try {
            if (networkReceiver != null)
                unregisterReceiver(networkReceiver);
        } catch (Exception ignored) {
        }
    }

    /* End Un-Register Network Receiver Method */

    /* Start Istance Vpn Builder Method */
    @Override
    public Builder createBuilder() {
        return new Builder();
    }

    /* End Istance Vpn Builder Method */

    /* Start Show Notification Method */
    @SuppressWarnings("deprecation")
    protected void showNotification(int resId) {

        Intent notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

        Notification notification = new Notification.Builder(this)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setTicker(getString(resId))
                .setWhen(System.currentTimeMillis())
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(resId))
                .setContentIntent(pendingIntent)
                .setOngoing(true)
                .getNotification();

        // With a fixed id, each call replaces the one foreground notification, so the connected,
        // reconnecting and waiting states overwrite one another.
        startForeground(48998, notification);
    }

    /* End Show Notification Method */

    /* Start Network Connected Method */
    public boolean isNetworkConnected() {

        // Returns true only when an active network exists and reports itself connected;
        // connectLoop uses this to decide whether to wait on networkLock.
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();

        if (networkInfo != null && networkInfo.isConnected()) {
            return true;
        }

        return false;
    }

    /* End Network Connected Method */

    /* Start APK Hash Method */
    final String computeApkHash() throws IOException, NoSuchAlgorithmException {
        // Reads the whole installed APK into memory in 64 KiB chunks, then hashes it with SHA-1
        // and returns the 20-byte digest as 40 uppercase hex characters.
        File apkFile = new File(getApplicationContext().getPackageCodePath());
        FileInputStream fis = new FileInputStream(apkFile);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024 * 64];
        int len = 0;
        while ((len = fis.read(buffer)) > 0) {
            bos.write(buffer, 0, len);
        }
        fis.close();
        bos.close();
        buffer = bos.toByteArray();
        MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
        sha1.update(buffer, 0, buffer.length);
        byte[] digest = sha1.digest();
        StringBuilder sb = new StringBuilder();
        for (byte b : digest) {
            // %02X on a byte prints its unsigned value padded to two digits, so byte 10 gives "0A"
            // and byte -1 gives "FF".
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }

    /* End APK Hash Method */

    /* Start Handle Message Method */
    @Override
    public boolean handleMessage(Message msg) {
        // A null obj means what holds a string resource id, which Toast.makeText resolves;
        // otherwise obj must be a String.
        if (msg == null)
            return true;

        if (msg.obj == null) {
            Toast.makeText(this, msg.what, Toast.LENGTH_SHORT).show();
        } else if (longToast) {
            Toast.makeText(this, (String) msg.obj, Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(this, (String) msg.obj, Toast.LENGTH_SHORT).show();
        }

        return true;
    }

    /* End Handle Message Method */

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /* Start On Create Method */
    @Override
    public void onCreate() {
        super.onCreate();

        // onCreate runs on the main thread, so the handler posts there; onMessage relies on it to
        // publish from that thread.
        if (handler == null)
            handler = new Handler(this);
    }

    /* End On Create Method */

    /* Start On Destroy Method */
    @Override
    public void onDestroy() {
        // Teardown tells the bound context, if any, through VpnCallback before the counters are
        // reset and the receiver removed.
        super.onDestroy();

        binder.disconnect();
        if (binder.getContext() != null)
            ((VpnCallback) binder.getContext()).onClosed();

        // The counters are static, so without this reset the next instance would report the
        // previous session's totals.
        outBytes = 0;
        inBytes = 0;

        unregisterNetworkReceiver();

        stopForeground(true);
    }

    /* End On Destroy Method */

    /* Start On Revoke Method */
    @Override
    public void onRevoke() {
        // Stops the task and reports closed, but leaves the service itself running; the binder's
        // custom transaction also lands here.
        super.onRevoke();

        binder.disconnect();
        if (binder.getContext() != null)
            ((VpnCallback) binder.getContext()).onClosed();
    }

    /* End On Revoke Method */

    /* Start On Start Command Method */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The receiver of an earlier start command is removed before a new one is registered.
        unregisterNetworkReceiver();
        registerNetworkReceiver();

        // START_STICKY lets the system recreate a killed service and call this again, which
        // registers a fresh receiver.
        return START_STICKY;
    }

    /* End On Start Command Method */

    /* Start On Task Removed Method */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /* End On Task Removed Method */

    /* Start Network Broadcast Receiver Class Method */
    public class NetworkReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case ConnectivityManager.CONNECTIVITY_ACTION:
                    try {

                        ConnectivityManager connectivityManager =
                                (ConnectivityManager) GalmeLinService.this.getSystemService(Context.CONNECTIVITY_SERVICE);
                        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

                        // Broadcasts for lost or connecting networks are ignored; only the
                        // CONNECTED state releases connectLoop.
                        if (networkInfo != null)
                            if (networkInfo.getState() == NetworkInfo.State.CONNECTED) {
                                synchronized (networkLock) {
                                    networkLock.notifyAll();
                                }
                            }

                    } catch (Exception e) {
                        Log.d("ERROR", "NETWORK_OBJECT", e);
                    }
                    break;
            }
        }
    }

    /* End Network Broadcast Receiver Class Method */

    /* Start Connect Task Class */
    private class ConnectTask extends AsyncTask implements TrafficListener, LifecycleListener, MessageListener {
        /**
         * Cleared by stopTask; connectLoop checks it before each pass.
         */
        boolean running = true;
        /**
         * Each pass of connectLoop uses one, so there are at most five passes: 5, 4, 3, 2, 1, and
         * 0 ends the loop. stopTask sets it to 0 to end the loop early.
         */
        int retriesLeft = 5;
        /**
         * Pause after every pass, whether connect threw or returned.
         */
        final int retryDelayMs = 5000;
        /**
         * Starts true and turns false only in onStart; while it is true, handleProgress shows
         * message toasts and onStop shows the disconnected notification.
         */
        volatile boolean stopped = true;
        /**
         * Set by the byte callbacks and cleared after a report, so timer ticks with no new traffic
         * send nothing.
         */
        volatile boolean statsPending = false;
        Object statsLock = new Object();
        ProgressDialog progressDialog;
        private boolean disconnected = false;
        /**
         * A TimerTask cannot be scheduled twice and a cancelled Timer takes no tasks; onStart
         * ignores the resulting IllegalStateException, so a second onStart leaves the first
         * schedule running.
         */
        Timer statsTimer = new Timer();
        /**
         * Starting from onStart, fires every 1500 ms with a stats-only update; handleProgress
         * turns it into onUpload and onDownload calls when statsPending is set.
         */
        TimerTask statsTask = new TimerTask() {
            @Override
            public void run() {
                StatusUpdate update = new StatusUpdate();
                update.statsOnly = true;

                publishProgress(new StatusUpdate[]{update});
            }
        };
        /**
         * Null until connectLoop creates it, which is why stopTask catches NullPointerException.
         */
        TunnelClient tunnel;

        /**
         * Runs on the background thread. Each pass waits for a network if needed, calls
         * tunnel.connect, clears the server cache on socket failures, uses up a retry and sleeps 5
         * s. Every exit publishes a failed update, then cancel(true) makes AsyncTask run
         * onCancelled instead of onPostExecute.
         */
        protected String connectLoop(VpnConfig... configs) {
            /* START LOOP */
            if (apkHash.equals(""))
                try {
                    apkHash = computeApkHash();
                } catch (Exception ignored) {
                }

            try {

                tunnel = new TunnelClient();
                tunnel.setProtector(GalmeLinService.this);
                tunnel.setBuilderFactory(GalmeLinService.this);
                tunnel.setTrafficListener(this);
                tunnel.setStateListener(this);
                tunnel.setMessageListener(this);


                while (running && retriesLeft > 0 && !tunnel.restartRequested) {
                    if (!isNetworkConnected()) {
                        showNotification(R.string.waiting_network);
                        synchronized (networkLock) {
                            // Waits with no timeout: only NetworkReceiver's notifyAll or an
                            // interrupt from cancel(true) releases it, and an interrupt leaves
                            // through the outer catch.
                            networkLock.wait();
                        }
                    }

                    try {
                        tunnel.connect(configs[0]);
                    } catch (Exception e) {
                        // SocketTimeoutException extends InterruptedIOException, not
                        // SocketException, so at most one of these two branches runs.
                        if (e instanceof SocketTimeoutException) {
                            onMessage("Connection Timeout");
                            TunnelClient.serverSelector.clearCache();
                        }
                        if (e instanceof SocketException) {
                            onMessage("Connection Failed");
                            TunnelClient.serverSelector.clearCache();
                        }
                        e.printStackTrace(System.out);

                        // The loop only runs with retriesLeft above 0, so this holds only if
                        // stopTask zeroed it while connect was running; the rethrow leaves through
                        // the outer catch.
                        if (retriesLeft <= 0) {
                            running = false;
                            tunnel.closeTunnel();
                            stopped = true;
                            throw e;
                        }
                    }

                    retriesLeft--;

                    if (running && retriesLeft > 0 && !tunnel.restartRequested)
                        showNotification(R.string.reconnecting);

                    Thread.sleep(retryDelayMs);
                }
				/* END LOOP */
            } catch (Exception e) {
                e.printStackTrace(System.out);
            } finally {

                // Every way out of the loop reaches this, and the failed flag makes handleProgress
                // call onClosed.
                stopped = true;

                try {
                    StatusUpdate update = new StatusUpdate();
                    update.failed = true;

                    publishProgress(new StatusUpdate[]{update});
                } catch (Exception ignored) {
                }
            }

            cancel(true);

            return "string";
        }

        /**
         * Tunnel state callback: clears stopped, starts the stats timer, swaps the notification,
         * dismisses the dialog and publishes a connected update.
         */
        @Override
        public void onStart() {
            stopped = false;

            try {
                statsTimer.schedule(statsTask, 0, 1500L);
            } catch (IllegalStateException ignored) {
            }

            showNotification(R.string.connected);

            progressDialog.dismiss();
            onMessage("Connected!");

            StatusUpdate update = new StatusUpdate();
            update.connected = true;

            publishProgress(new StatusUpdate[]{update});
        }

        @Override
        public void onUploadBytes(long bytes) {
            // Upload bytes are added to outBytes and download bytes to inBytes; handleProgress
            // reports outBytes through onUpload and inBytes through onDownload.
            outBytes += bytes;
            synchronized (statsLock) {
                statsPending = true;
            }
        }

        /**
         * Defers publishing to the main-thread handler; the text appears as a toast only while
         * stopped is true.
         */
        @Override
        public void onMessage(final String message) {

            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        StatusUpdate update = new StatusUpdate();
                        update.message = message;

                        publishProgress(new StatusUpdate[]{update});
                    } catch (Exception ignored) {
                    }
                }
            });
        }

        /**
         * Runs on the main thread through onProgressUpdate and checks every flag, so one update
         * could trigger several callbacks. Example: a timer tick with statsPending true reports
         * both counters and clears the flag, while a tick with no new traffic does nothing.
         */
        protected synchronized void handleProgress(StatusUpdate... update) {
            super.onProgressUpdate(update);

            if (update[0].statsOnly && statsPending) {
                synchronized (statsLock) {
                    ((VpnCallback) binder.getContext()).onUpload(outBytes);

                    ((VpnCallback) binder.getContext()).onDownload(inBytes);
                    statsPending = false;
                }
            }

            if (update[0].connected) {
                ((VpnCallback) binder.getContext()).onConnected();

                // Ads load only when the context is a MainActivity; the ClassCastException from
                // any other context is swallowed.
                try {
                    ((MainActivity) binder.getContext()).loadBannerAd();
                    ((MainActivity) binder.getContext()).loadInterstitialAd();
                } catch (Exception ignored) {
                }
            }

            if (update[0].failed) {
                ((VpnCallback) binder.getContext()).onClosed();
            }

            String message = update[0].message;
            if (!message.equals("")) {
                if (stopped)
                    Toast.makeText(binder.getContext(), message, Toast.LENGTH_SHORT).show();
            }
        }

        /**
         * Stops the stats timer only if a stop was already requested, then reports a failure,
         * which handleProgress turns into onClosed.
         */
        @Override
        public void onFail() {
            if (!running)
                statsTimer.cancel();
            onMessage("Connection Failed!");
            StatusUpdate update = new StatusUpdate();
            update.failed = true;

            publishProgress(new StatusUpdate[]{update});
        }

        @Override
        public void onDownloadBytes(long bytes) {
            inBytes += bytes;
            synchronized (statsLock) {
                statsPending = true;
            }
        }

        /**
         * A failure in the callback, such as one caused by a null context, is ignored.
         */
        protected void finishConnect(String result) {
            super.onPostExecute(result);
            if (progressDialog.isShowing())
                progressDialog.dismiss();
            try {
                ((VpnCallback) binder.getContext()).onClosed();
            } catch (Exception ignored) {
            }
        }

        /**
         * Marks the update failed only after a stop request, so onStop while still running
         * publishes nothing beyond its message.
         */
        @Override
        public void onStop() {
            if (!running)
                statsTimer.cancel();
            if (stopped) {
                showNotification(R.string.disconnected);
            }
            onMessage("Disconnected!");
            StatusUpdate update = new StatusUpdate();
            if (!running)
                update.failed = true;

            publishProgress(new StatusUpdate[]{update});
            // onCancelled clears this flag before disconnect so it can tell whether the disconnect
            // already led to onStop.
            disconnected = true;
        }

        /**
         * startConnect passes a VpnConfig[] to executeOnExecutor, so this cast holds; connectLoop
         * uses only the first element.
         */
        @Override
        protected Object doInBackground(Object[] params) {
            return connectLoop((VpnConfig[]) params);
        }

        /**
         * Runs on the main thread after cancel. stopped is set first so that the onStop that
         * follows shows the disconnected notification, and stopTask(false) clears the loop flags
         * without cancelling again.
         */
        @Override
        protected void onCancelled() {
            stopped = true;
            statsTimer.cancel();

            binder.stopTask(false);
            if (tunnel != null) {
                disconnected = false;
                tunnel.disconnect();
                tunnel.stopped = true;

                // Makes sure the UI gets exactly one disconnected report when the tunnel's
                // disconnect did not trigger one.
                if (!disconnected) {
                    onStop();
                }
            }
            if (progressDialog.isShowing())
                progressDialog.dismiss();
        }

        @Override
        protected void onPostExecute(Object result) {
            finishConnect((String) result);
        }

        /**
         * Runs on the main thread before connectLoop; the dialog ignores back presses, so its
         * Cancel button, which stops and cancels the task, is the way out.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressDialog = new ProgressDialog(binder.getContext());
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setCancelable(false);
            progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    binder.stopTask(true);

                    if (progressDialog.isShowing())
                        progressDialog.dismiss();
                }
            });
            progressDialog.setMessage("Connecting...");
            progressDialog.show();
        }

        @Override
        protected void onProgressUpdate(Object[] updates) {
            handleProgress((StatusUpdate[]) updates);
        }
    }

    /* End Connect Task Class */

    public static class StatusUpdate {
        /**
         * Each non-default field drives one branch of handleProgress; the empty message means no
         * toast.
         */
        String message = "";
        boolean connected = false;
        boolean failed = false;
        boolean statsOnly = false;
    }

    /* Start Binder Object Class */
    public class ServiceBinder extends Binder {
        /**
         * Sets every flag connectLoop checks so the loop ends at its next check, and disconnects
         * the tunnel if one exists. onCancelled passes false because the task is already
         * cancelled.
         */
        private void stopTask(boolean cancelTask) {
            if (connectTask != null) {
                connectTask.stopped = true;
                connectTask.running = false;
                connectTask.retriesLeft = 0;

                try {
                    connectTask.tunnel.restartRequested = true;
                    connectTask.tunnel.stopped = true;
                    connectTask.tunnel.disconnect();
                } catch (NullPointerException ignored) {
                }

                if (cancelTask)
                    connectTask.cancel(true);
            }
        }

        public Context getContext() {
            synchronized (contextLock) {
                return uiContext;
            }
        }

        public void setContext(Context context) {
            synchronized (contextLock) {
                uiContext = context;
            }
        }

        /**
         * Starts a task only when none is in progress. Trace: the first call creates a PENDING
         * task, runs it and returns true; a call while it runs sees RUNNING and returns false;
         * once FINISHED, the task is replaced and the call returns true.
         */
        public boolean startConnect(VpnConfig... configs) {

            if (connectTask != null && connectTask.getStatus() == AsyncTask.Status.FINISHED) {
                connectTask = null;
            }

            if (connectTask == null) {
                connectTask = new ConnectTask();
            }

            if (connectTask.getStatus() == AsyncTask.Status.PENDING) {
                // THREAD_POOL_EXECUTOR runs the task beside other AsyncTasks instead of queuing it
                // on the serial default.
                connectTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, configs);

                return true;
            }

            return false;
        }

        public long getInBytes() {
            return inBytes;
        }

        public long getOutBytes() {
            return outBytes;
        }

        public boolean isConnecting() {
            // True while pending or running, including after the tunnel has connected.
            if (connectTask != null && connectTask.getStatus() != AsyncTask.Status.FINISHED) {
                return true;
            }

            return false;
        }

        public void disconnect() {

            // After cancelling, calls onStop directly for the disconnected notification and
            // report, then drops the reference; with no task, the NullPointerException is ignored.
            stopTask(true);

            try {
                connectTask.onStop();
                connectTask = null;
            } catch (NullPointerException ignored) {

            }
        }

        public void stopService() {
            // When onDestroy later calls disconnect again, connectTask is already null and that
            // call does nothing.
            disconnect();
            stopSelf();
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // A custom transaction code revokes the VPN
                case 0xffffff:
                    onRevoke();
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }
    /* End Binder Object Class */
}
