/*
 * One server entry; TunnelConnection.connect parses its json field.
 */
package net.galmelin.galmelin;

public class VpnConfig {
    public String name = "";
    public String remarks = "";
    public String json = "";
    public String notes = "";
}
