/*
 * Drives the reconnect loop against StubServer, whose hellos and sessions counters record what the
 * client did. Each test changes server behaviour mid-run: a full server, a pushed restart, dropped
 * sessions with short or long validSeconds, or no server at first. It then waits on the
 * notification or the status text. Together they pin down when the client asks the server again,
 * when it reuses an earlier answer and when the loop gives up.
 */
package net.galmelin.galmelin;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.inddev.gulfvpn.free.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/** Jobs 8 and 9: server full, restart request, the load balancer's cache, reconnects, the network. */
@RunWith(RobolectricTestRunner.class)
public class ReconnectTest {

    @Test
    public void serverFullAsksTheBalancerAgain() throws Exception {
        try (StubServer server = new StubServer(); AndroidHost host = new AndroidHost()) {
            // A full server makes the client ask again: hellos reaches 2 while sessions stays at
            // 1.
            server.full = true;
            host.connect();
            host.waitFor(() -> server.hellos.get() == 2);
            assertEquals(1, server.sessions.get());
        }
    }

    @Test
    public void restartRequestEndsTheLoop() throws Exception {
        try (StubServer server = new StubServer(); AndroidHost host = new AndroidHost()) {
            host.connected();
            // A type-15 restart message followed by a drop ends the loop instead of starting
            // another session.
            server.push(15, "restart");
            server.drop();
            host.waitFor(() -> !host.binder.isConnecting() && host.text(R.id.status).equals("Disconnected"));
            assertEquals(1, server.sessions.get());
        }
    }

    @Test
    public void droppedSessionsReconnectFivePassesReusingTheBalancerAnswerUntilItExpires() throws Exception {
        try (StubServer server = new StubServer(); AndroidHost host = new AndroidHost()) {
            // The first answer holds for 1 s and every later one for 60 s.
            server.validSeconds = 1;
            host.connected();
            server.validSeconds = 60;
            // Passes 2 to 5 each drop the session, and the session count must then equal the pass
            // number: 2, 3, 4, 5.
            for (int pass = 2; pass <= 5; pass++) {
                server.drop();
                host.waitFor(() -> host.notification().equals("Reconnecting"));
                int sessions = pass;
                host.waitFor(() -> server.sessions.get() == sessions);
                // The first answer held for 1 s and was asked anew; the second, for 60 s, is reused.
                assertEquals(2, server.hellos.get());
            }
            // The fifth drop ends the loop, so sessions stays at 5 and no sixth starts.
            server.drop();
            host.waitFor(() -> !host.binder.isConnecting() && host.text(R.id.status).equals("Disconnected"));
            assertEquals(5, server.sessions.get());
        }
    }

    @Test
    public void waitsForTheNetworkThenConnects() throws Exception {
        try (StubServer server = new StubServer(); AndroidHost host = new AndroidHost()) {
            ConnectivityManager connectivity = host.service.getSystemService(ConnectivityManager.class);
            // No active network, so the service waits instead of dialling.
            shadowOf(connectivity).setActiveNetworkInfo(null);
            host.connect();
            host.waitFor(() -> host.notification().equals("Waiting for network"));
            // A connected Wi-Fi network plus the CONNECTIVITY_ACTION broadcast lets the waiting
            // service go on and connect.
            shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                    ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
            host.service.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            host.waitFor(() -> host.text(R.id.status).equals("Connected"));
        }
    }

    @Test
    public void unreachableBalancerFailsTheAttemptAndTheNextPassConnects() throws Exception {
        try (AndroidHost host = new AndroidHost()) {
            // No server is listening yet, so the first attempt fails with a Connection Failed
            // toast.
            host.connect();
            host.waitFor(() -> "Connection Failed".equals(ShadowToast.getTextOfLatestToast()));
            // The server starts only after that failure, and the next pass must reach Connected.
            try (StubServer server = new StubServer()) {
                host.waitFor(() -> host.text(R.id.status).equals("Connected"));
            }
        }
    }
}
