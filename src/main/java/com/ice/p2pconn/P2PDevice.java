/*
 * Holds a device's ids and name plus its P2PConn, initially null.
 */
package com.ice.p2pconn;

public class P2PDevice {
    public String deviceId;
    public String deviceSn;
    public String deviceName;
    public P2PConn p2pConn = null;
}
