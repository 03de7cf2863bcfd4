/*
 * Opens a P2P link to a device and exposes the device's TCP ports on local ports. connectDevice
 * queries the dispatch server, and the P2P client library then calls back into this object. The
 * callbacks create a relay transport, connect to the device by serial number and open one TCP
 * proxy per entry of proxyPort, moving p2pStatus through each stage. Outcomes and disconnects go
 * to the registered P2PConnCallback, and disconnectDevice releases the handles held in
 * p2pTransport and p2pConn.
 */
package com.ice.p2pconn;

import com.ice.setting.Setting;
import com.ice.ws.WebServices;
import com.brimenex.p2p.P2PClient;
import com.brimenex.p2p.P2PResult;
import com.brimenex.p2p.p2p_transport_cfg;

public class P2PConn implements
		P2PClient.P2PClientDispatchCallBack, P2PClient.P2PClientCallBack{

	private String deviceSn;
	private P2PConnCallback p2pConnCallback = null;
	/**
	 * Library handles for the transport and the device connection; 0 means none is held, which
	 * disconnectDevice checks.
	 */
	private int p2pTransport = 0;
	private int p2pConn = 0;
	public final int P2P_STATUS_DISCONNECT = 0;
	public final int P2P_CONNECT_DISPATCH = 1;
	public final int P2P_CONNECT_TURN = 2;
	public final int P2P_CONNECT_DEVICE = 3;
	public final int P2P_CONNECTED = 4;
	private int p2pStatus = P2P_STATUS_DISCONNECT;

	/**
	 * localPort[i] gets the local port for proxyPort[i] and keeps the remote number if that proxy
	 * fails, so a failed 554 proxy leaves 554.
	 */
	int[] proxyPort = { 8117, 8200, 8000, 8080, 80, 554 };
	int[] localPort = { 8117, 8200, 8000, 8080, 80, 554 };

	public P2PConn() {
	}

	/**
	 * Returns the live array, not a copy, so its entries change as proxies are created.
	 */
	public int[] getLocalPort() {
		return localPort;
	}
	
	public int getStatus()
	{
		return p2pStatus;
	}

	public interface P2PConnCallback {
		void p2pConnectResult(int error);

		void p2pConnectDisconnect();
	}

	/**
	 * Sleeps, still reports if interrupted, and reads server, token, user id and name from Setting
	 * after the wait, so it sends the values current at that moment.
	 */
	private class ReportP2PSessThread extends Thread {
		public int p2pSessionId;
		public String deviceSn;

		@Override
		public void run() {
			super.run();
			try {
				// 15秒之后，上报P2P连接ID
				Thread.sleep(1000 * 15);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			WebServices.reportP2PSess(Setting.getServerAddr(),
					Setting.getToken(), Setting.getUserid(), Setting.getUname(),
					deviceSn, p2pSessionId);
		}

	}

	private static final String LOG_TAG = "P2PConn";

	// 查询调度服务器回调
	@Override
	public void on_dispatch_result(int status, int user_data, String server,
			int port, int server_id) {
		System.out.println("on_dispatch_result status:" + status);

		if (status != 0) {
			if (p2pConnCallback != null) {
				p2pConnCallback.p2pConnectResult(status);
			}
			return;
		}

		p2p_transport_cfg cfg = new p2p_transport_cfg();
		cfg.cb = this;
		cfg.server = server;
		cfg.port = port;
		cfg.use_tcp_connect_srv = 0;
		cfg.terminal_type = 1;
		cfg.user_data = 0;
		cfg.user = "";
		cfg.password = "";
		p2pStatus = P2P_CONNECT_TURN;
		P2PResult p2pResult = P2PClient.p2p_transport_create(cfg);
		if (p2pResult.result != 0) {
			if (p2pConnCallback != null) {
				p2pConnCallback.p2pConnectResult(p2pResult.result);
			}
		}
		// This handle is what on_create_complete and each proxy call use.
		p2pTransport = p2pResult.value;
	}

	// 创建TURN连接的回调
	@Override
	public void on_create_complete(int transport, int status, int user_data) {
		System.out.println("on_create_complete status:" + status);

		if (status != 0) {
			if (p2pConnCallback != null) {
				p2pConnCallback.p2pConnectResult(status);
			}
			// Releases the transport stored by on_dispatch_result.
			this.disconnectDevice();
			return;
		}

		p2pStatus = P2P_CONNECT_DEVICE;
		// 请求P2P 连接
		P2PResult p2pResult = P2PClient.p2p_transport_connect(p2pTransport,
				deviceSn, 0);
		System.out.println("p2p_transport_connect p2pResult.result:"
				+ p2pResult.result + ",p2pResult.value" + p2pResult.value);

		if (p2pResult.result != 0) {
			if (p2pConnCallback != null) {
				p2pConnCallback.p2pConnectResult(p2pResult.result);
			}

			this.disconnectDevice();
		}
		p2pConn = p2pResult.value;
	}

	// 与TURN断开
	@Override
	public void on_disconnect_server(int transport, int status, int userData) {
		System.out.println("on_disconnect_server status:" + status);
		this.disconnectDevice();
		if (p2pConnCallback != null) {
			p2pConnCallback.p2pConnectDisconnect();
		}
	}

	@Override
	public void on_accept_remote_connection(int transport, int connection_id,
			int user_data) {

	}

	// 与前端摄像头建立连接的回调
	@Override
	public void on_connect_complete(int transport, int connection_id,
			int status, int transport_user_data, int connect_user_data) {
		System.out.println("on_connect_complete status:" + status);

		// 上报P2P连接Id
		ReportP2PSessThread reportP2pSess = new ReportP2PSessThread();
		// The report thread is started before status is checked, so the report is sent for failed
		// connections too.
		reportP2pSess.deviceSn = deviceSn;
		reportP2pSess.p2pSessionId = connection_id;
		reportP2pSess.start();

		if (status != 0) {
			if (p2pConnCallback != null) {
				p2pConnCallback.p2pConnectResult(status);
			}
			this.disconnectDevice();
			return;
		}

		for (int i = 0; i < proxyPort.length; ++i) {
			P2PResult p2pResult = P2PClient.p2p_create_tcp_proxy(
					p2pTransport, p2pConn, proxyPort[i]);
			System.out.println("proxy port" + proxyPort[i]
					+ ",p2p_create_tcp_proxy p2pResult.result:"
					+ p2pResult.result + ",p2pResult.value" + p2pResult.value);
			if (p2pResult.result == 0) {
				localPort[i] = p2pResult.value;
			}
		}

		p2pStatus = P2P_CONNECTED;
		if (p2pConnCallback != null) {
			p2pConnCallback.p2pConnectResult(0);
		}
	}

	@Override
	public void on_connection_recv(int transport, int connection_id,
			int transport_user_data, int connect_user_data, byte[] data) {
	}

	// 与前端摄像头的链接断开
	@Override
	public void on_connection_disconnect(int transport, int connection_id,
			int transport_user_data, int connect_user_data) {
		// The listener is told while status and handles still describe the link;
		// on_disconnect_server releases first, then notifies.
		System.out.println("on_connection_disconnect");
		if (p2pConnCallback != null) {
			p2pConnCallback.p2pConnectDisconnect();
		}
		this.disconnectDevice();
	}

	/* 连接设备接口 */
	public int connectDevice(P2PConnCallback cb, String deviceSn,
			String strP2PSvrAddr) {
		// Stores the serial and listener and returns the dispatch query's code; the rest proceeds
		// through callbacks. p2pTransport and p2pConn are not cleared here.
		this.deviceSn = deviceSn;
		p2pConnCallback = cb;
		p2pStatus = P2P_CONNECT_DISPATCH;
		return P2PClient.p2p_query_dispatch_server(deviceSn,
				strP2PSvrAddr, 0, this);

	}
	
	/*设备断开*/
	public void disconnectDevice() {
		// Acts only when a transport is held, so repeat calls do nothing and status is reset only
		// then; the connection is closed before its transport is destroyed.
		if (p2pTransport != 0) {
			if (p2pConn != 0) {
				P2PClient.p2p_transport_disconnect(p2pTransport, p2pConn);
				p2pConn = 0;
			}

			P2PClient.p2p_transport_destroy(p2pTransport);

			p2pTransport = 0;
			p2pStatus = P2P_STATUS_DISCONNECT;
		}
	}
}
