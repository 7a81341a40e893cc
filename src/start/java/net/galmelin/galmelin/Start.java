package net.galmelin.galmelin;

import com.inddev.gulfvpn.free.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: MainActivity in Robolectric (the host) against the stand-in servers. It taps
 * Connect, prints the screen once connected, taps Disconnect and prints it again.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void run() throws Exception {
        try (StubServer server = new StubServer(); AndroidHost host = new AndroidHost()) {
            host.connected();
            // The download counter leaving zero means bytes came back through the tunnel.
            host.waitFor(() -> !host.text(R.id.download).endsWith(" 0 bytes"));
            System.out.println(host.screen());
            host.tap(R.id.disconnect);
            // Printed only once the status shows the session really ended.
            host.waitFor(() -> host.text(R.id.status).equals("Disconnected"));
            System.out.println(host.screen());
        }
    }
}
