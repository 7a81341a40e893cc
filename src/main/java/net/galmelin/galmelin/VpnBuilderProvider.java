/*
 * Supplies VpnService.Builder instances; GalmeLinService implements it for TunnelClient.
 */
package net.galmelin.galmelin;

import android.net.VpnService;

public interface VpnBuilderProvider {
    public VpnService.Builder createBuilder();
}
