package net.galmelin.galmelin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.inddev.gulfvpn.free.R;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowVpnService;

/**
 * Robolectric doing Android's part for MainActivity: it creates GalmeLinService, delivers the
 * start command the activity asked for, binds the two, and answers the VPN permission request.
 */
public class AndroidHost implements AutoCloseable {
    interface Condition {
        boolean met() throws Exception;
    }

    final ServiceController<GalmeLinService> serviceController = Robolectric.buildService(GalmeLinService.class).create();
    final GalmeLinService service = serviceController.get();
    final GalmeLinService.ServiceBinder binder = service.binder;
    final MainActivity activity;

    AndroidHost() throws Exception {
        // The load balancer's answer is cached across tasks; each run starts without it.
        TunnelClient.serverSelector.clearCache();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), GalmeLinService.class), binder);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        serviceController.withIntent(shadowOf(activity).getNextStartedService()).startCommand(0, 1);
        waitFor(() -> true);
    }

    /** Sets a key of the profile's connection settings. */
    void set(String key, Object value) throws Exception {
        activity.profile.json = new JSONObject(activity.profile.json).put(key, value).toString();
    }

    /** Points the profile at the proxy stand-in. */
    void viaProxy() throws Exception {
        set("proxy_host", StubProxy.HOST);
        set("proxy_port", StubServer.PORT);
    }

    /** Taps Connect and grants the VPN permission it asks for. */
    void connect() throws Exception {
        ShadowVpnService.setPrepareResult(new Intent("android.net.vpn.PREPARE"));
        tap(R.id.connect);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
    }

    void tap(int id) {
        activity.findViewById(id).performClick();
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    String screen() {
        return text(R.id.status) + " | " + text(R.id.upload) + " | " + text(R.id.download);
    }

    /** The text of the service's foreground notification, "" before there is one. */
    String notification() {
        Notification notification = shadowOf(service).getLastForegroundNotification();
        return notification == null ? "" : shadowOf(notification).getContentText().toString();
    }

    /** Runs the main looper until the condition holds, for 30 s at the most. */
    void waitFor(Condition condition) throws Exception {
        waitFor(30, condition);
    }

    void waitFor(int seconds, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + seconds * 1000L;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.met())
                return;
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        throw new AssertionError("timed out; the screen shows " + screen());
    }

    void connected() throws Exception {
        connect();
        waitFor(() -> text(R.id.status).equals("Connected"));
    }

    @Override
    public void close() throws Exception {
        serviceController.destroy();
        waitFor(() -> true);
    }
}
