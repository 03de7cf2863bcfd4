/*
 * Signs in to a cloud service and then opens a peer-to-peer connection to a device, in three
 * steps: login, start, logout. Login stores the credentials, server addresses and device serial,
 * logs in to the cloud and checks the device. The shared run flag stays true only if both of those
 * calls return 0. Start and logout return 1 until a login succeeds. Start connects using the
 * stored serial and p2p server, while logout clears the flag and disconnects.
 */
package zenderen;

import com.ice.p2pcloud.P2PCloud;
import com.ice.p2pconn.P2PConn;
import com.brimenex.p2p.P2PClient;

public class P2P  implements P2PConn.P2PConnCallback
{
	/**
	 * Runs once when the class loads: the native library is loaded first, then P2PClient is
	 * initialised.
	 */
	static 
	{
		System.loadLibrary("p2pJni");
		P2PClient.init();
	}

	private boolean 	run = false;
	P2PCloud 			p2pCloud = new P2PCloud();
	String				cloudSvr;
	String				cloudUser;
	String				cloudPwd;
	String				p2pSvr;
	String				deviceSN;
	
	P2PConn				p2pConn = new P2PConn();

	public P2P()
	{
	}
	
	//************************************************************************************************
	//*登录
	//************************************************************************************************
	public int ZENDEREN_Login(String cloudUser, String cloudPwd, String cloudSvr, String p2pSvr, String deviceSN)
	{	
		int nRet;
	    
		// The flag is set before the cloud calls and reset if either call returns non-zero, so a
		// failed login leaves start and logout returning 1.
		run         = true;
    	this.cloudSvr	= cloudSvr;
    	this.cloudUser	= cloudUser;
    	this.cloudPwd	= cloudPwd;
    	this.p2pSvr		= p2pSvr;
    	this.deviceSN	= deviceSN;

    	nRet	= p2pCloud.p2pCloud_Login(this.cloudSvr, this.cloudUser, this.cloudPwd);
    	if(0 != nRet)
    	{
    		run         = false;
    		return nRet;
    	}
    	
    	System.out.println("p2pCloud_Login:" + nRet);
        nRet	= p2pCloud.p2pCloud_CheckDev(this.cloudUser, this.cloudSvr, this.deviceSN);
       	if(0 != nRet)
    	{
       		run         = false;
    	}
        return nRet;
	}
	
	public int ZENDEREN_Start()
	{
		if(false == run)
		{
			return 1;
		}
		// Passes this object as the connection callback and returns the result of connectDevice
		// unchanged.
		return p2pConn.connectDevice(this, deviceSN, p2pSvr);
	}

	@Override
	public void p2pConnectResult(int error) {
	}

	@Override
	public void p2pConnectDisconnect() {
	}
	
	//*********************************************************************************************
	//*登出
	//*********************************************************************************************
	public int ZENDEREN_Logout()
	{
		if(false == run)
		{
			return 1;
		}

		run = false;
		
		p2pConn.disconnectDevice();

		return 0;
	}
}
