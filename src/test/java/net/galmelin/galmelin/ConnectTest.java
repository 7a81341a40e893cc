/*
 * Runs MainActivity inside an AndroidHost under Robolectric. It checks that Connect waits for the
 * VPN permission result and that a first plain-TCP session reaches StubServer and the tun. The
 * permission test makes prepare return an intent, then replays cancelled and granted results. The
 * session tests compare what the server, ShadowVpnBuilder and AdService recorded.
 */
package net.galmelin.galmelin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.ads.stub.AdService;
import com.inddev.gulfvpn.free.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVpnService;

import android.content.Intent;

/** Jobs 1 and 2: the app opens, asks the VPN permission, and connects over plain TCP. */
@RunWith(RobolectricTestRunner.class)
public class ConnectTest {

    @Test
    public void opensAndConnectsOnlyOnceThePermissionIsGranted() throws Exception {
        try (AndroidHost host = new AndroidHost()) {
            assertEquals("Disconnected | Upload: 0 bytes | Download: 0 bytes", host.screen());
            // A non-null prepare result makes onClick start the permission activity instead of
            // connecting at once.
            ShadowVpnService.setPrepareResult(new Intent("android.net.vpn.PREPARE"));
            host.tap(R.id.connect);
            Intent asked = shadowOf(host.activity).getNextStartedActivityForResult().intent;
            assertEquals("android.net.vpn.PREPARE", asked.getAction());
            assertFalse(host.binder.isConnecting());

            // A cancelled result is dropped by onActivityResult, so nothing starts.
            shadowOf(host.activity).receiveResult(asked, Activity.RESULT_CANCELED, null);
            assertFalse(host.binder.isConnecting());

            // The tap re-issues the request. The OK result now makes the activity hand itself and
            // the profile to the binder.
            host.tap(R.id.connect);
            shadowOf(host.activity).receiveResult(asked, Activity.RESULT_OK, null);
            assertTrue(host.binder.isConnecting());
            assertSame(host.activity, host.binder.getContext());
            host.binder.disconnect();
        }
    }

    @Test
    public void connectsOverTcpAndSetsTheTunUp() throws Exception {
        // AdService.requests is static and shared by every test in the run, so it is emptied first
        // for the index 0 and 1 check to hold.
        AdService.requests.clear();
        try (StubServer server = new StubServer(); AndroidHost host = new AndroidHost()) {
            host.connected();
            // The whole session line the server read must match, ending with the service's
            // apkHash.
            assertEquals("galmelin-1 token-1 8 " + GalmeLinService.apkHash, server.sessionInfo);
            String tun = ShadowVpnBuilder.config;
            assertNotNull(tun);
            // Each fragment only has to appear somewhere in the builder config. The config itself
            // is the failure message, so a miss prints it.
            for (String part : new String[]{"session=stub", "mtu=1400", "10.8.0.2/24", "10.8.0.1", "0.0.0.0/0"})
                assertTrue(tun, tun.contains(part));
            assertEquals("Connected", host.notification());
            // Only the first two requests are compared, so later ad loads don't break the test.
            assertEquals("[banner, interstitial]", AdService.requests.subList(0, 2).toString());
        }
    }

    @Test
    public void aGreetingBlockSendsTheNotesAsTheHost() throws Exception {
        try (StubServer server = new StubServer(); AndroidHost host = new AndroidHost()) {
            // With a greeting set, the first field of the session line changes from galmelin-1 to
            // galmelin-1-alt.
            server.greeting = "x";
            host.connected();
            assertEquals("galmelin-1-alt token-1 8 " + GalmeLinService.apkHash, server.sessionInfo);
        }
    }
}
