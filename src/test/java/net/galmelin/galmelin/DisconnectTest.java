/*
 * Checks each way a session ends: the Disconnect button, cancelling the progress dialog, the
 * revoke transaction, stopService and destroy. It also checks how the service turns messages into
 * toasts. Session tests wait until the screen says Disconnected and server.open drops to zero,
 * then check the counters, the tun channel or the absence of a later session. Teardown tests also
 * require that no receiver for CONNECTIVITY_ACTION stays registered.
 */
package net.galmelin.galmelin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Message;
import android.os.Parcel;
import android.widget.TextView;
import android.widget.Toast;

import com.inddev.gulfvpn.free.R;

import java.nio.ByteBuffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 10 and 11: every way a session ends, and the service's messages. */
@RunWith(RobolectricTestRunner.class)
public class DisconnectTest {

    @Test
    public void disconnectEndsTheSessionWithoutReconnecting() throws Exception {
        try (StubServer server = new StubServer(); AndroidHost host = new AndroidHost()) {
            host.connected();
            host.tap(R.id.disconnect);
            // Both conditions are needed: the screen can say Disconnected before the server has
            // seen its connection close.
            host.waitFor(() -> host.text(R.id.status).equals("Disconnected") && server.open.get() == 0);
            ShadowVpnBuilder.phone.configureBlocking(false);
            // A non-blocking read returning -1 means the app's end of the tun channel is closed,
            // not merely empty.
            assertEquals(-1, ShadowVpnBuilder.phone.read(ByteBuffer.allocate(10)));
            // Waits six seconds past the disconnect. A session count still at one afterwards shows
            // no reconnect started in that window.
            long after = System.currentTimeMillis() + 6000;
            host.waitFor(() -> System.currentTimeMillis() > after);
            assertEquals(1, server.sessions.get());
        }
    }

    @Test
    public void cancelWhileConnectingEndsTheTask() throws Exception {
        try (StubServer server = new StubServer(); AndroidHost host = new AndroidHost()) {
            // A silent server never answers, so the attempt stays in progress with its progress
            // dialog showing.
            server.silent = true;
            // Uses connect rather than connected, because this server never completes a session.
            host.connect();
            ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            ((TextView) host.activity.findViewById(R.id.status)).setText("");
            // The negative button is the dialog's cancel.
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            host.waitFor(() -> !host.binder.isConnecting() && host.text(R.id.status).equals("Disconnected"));
            assertFalse(dialog.isShowing());
        }
    }

    @Test
    public void revokeTransactionEndsTheSession() throws Exception {
        try (StubServer server = new StubServer(); AndroidHost host = new AndroidHost()) {
            host.connected();
            // 0xffffff equals IBinder.LAST_CALL_TRANSACTION, the code VpnService's own binder
            // treats as a revoke. transact must report it handled.
            assertTrue(host.binder.transact(0xffffff, Parcel.obtain(), Parcel.obtain(), 0));
            host.waitFor(() -> host.text(R.id.status).equals("Disconnected") && server.open.get() == 0);
        }
    }

    @Test
    public void stopServiceEndsTheSessionAndDestroyClearsUp() throws Exception {
        try (StubServer server = new StubServer(); AndroidHost host = new AndroidHost()) {
            host.connected();
            host.binder.stopService();
            host.waitFor(() -> host.text(R.id.status).equals("Disconnected") && server.open.get() == 0);
            // The service stopped itself rather than being stopped by the controller.
            assertTrue(shadowOf(host.service).isStoppedBySelf());
            // The counters survive stopService. Only the destroy below resets them.
            assertTrue(host.binder.getInBytes() > 0);

            host.serviceController.destroy();
            // After destroy, the inbound and outbound counts add up to zero.
            assertEquals(0, host.binder.getInBytes() + host.binder.getOutBytes());
            assertTrue(shadowOf(RuntimeEnvironment.getApplication())
                    .getReceiversForIntent(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)).isEmpty());
        }
    }

    @Test
    public void revokeAndDestroyWithNoScreenBoundClearUp() {
        // A created and started service with no activity bound. flags 0 and startId 1 run
        // onStartCommand, which registers the network receiver.
        ServiceController<GalmeLinService> controller = Robolectric.buildService(GalmeLinService.class).create().startCommand(0, 1);
        // Revoking with no screen and no session must still let destroy unregister the receiver.
        controller.get().onRevoke();
        controller.destroy();
        assertTrue(shadowOf(RuntimeEnvironment.getApplication())
                .getReceiversForIntent(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)).isEmpty());
    }

    @Test
    public void messagesShowAsToasts() {
        GalmeLinService service = Robolectric.buildService(GalmeLinService.class).create().get();
        // A message whose what is a string resource id and whose obj is null shows that resource's
        // text.
        service.handleMessage(Message.obtain(null, R.string.reconnecting));
        assertEquals("Reconnecting", ShadowToast.getTextOfLatestToast());

        // With what 0 and a string obj, the string is shown as is, at short length by default.
        service.handleMessage(Message.obtain(null, 0, "Server Full."));
        assertEquals("Server Full.", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_SHORT, ShadowToast.getLatestToast().getDuration());

        // Setting longToast switches later toasts to Toast.LENGTH_LONG.
        service.longToast = true;
        service.handleMessage(Message.obtain(null, 0, "Server Full."));
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
    }
}
