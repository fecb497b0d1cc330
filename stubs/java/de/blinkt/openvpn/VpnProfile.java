// Stand-in for the OpenVPN engine's profile: the options the app sets and the remote that its
// config names.
package de.blinkt.openvpn;

public class VpnProfile {
    public boolean mPersistTun;
    public boolean mUseLzo;
    public String mName;
    public boolean mXDBlockIPV4;
    public boolean mXDBlockIPV6;
    public String remoteHost;
    public int remotePort;
}
