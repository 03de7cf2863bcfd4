/* Stand-in for the P2P SDK's transport settings (the vendor's Java binding): the fields that P2PConn sets. */
package com.brimenex.p2p;

public class p2p_transport_cfg {
    public P2PClient.P2PClientCallBack cb;
    public String server;
    public int port;
    public int use_tcp_connect_srv;
    public int terminal_type;
    public int user_data;
    public String user;
    public String password;
}
