/*
 * Maps cloud-server replies for device checks and app logins to small integer codes. Both public
 * methods store the WebServices reply in loginResult and then call processLoginResult.
 * processLoginResult parses the reply as JSON and, on success, saves the token and appid in
 * Setting, where later web-service calls read them. Login also saves the server address and user
 * name in Setting before the request.
 */
package com.ice.p2pcloud;

import com.ice.setting.Setting;
import com.ice.ws.WebServiceStringResult;
import com.ice.ws.WebServices;

import net.sf.json.JSONException;
import net.sf.json.JSONObject;

public class P2PCloud {

    /**
     * Each public method overwrites this and reads it back at once through processLoginResult.
     */
    private WebServiceStringResult loginResult;
    
    /**
     * Values of the reply's "state" field; failures 1 and 2 both map to return code 1.
     */
    static final String LOGIN_RESULT_OK 				= "0";
    static final String LOGIN_SERVER_ERROR      		= "-1";
    static final String LOGIN_FAILED_USER			    = "1";
    static final String LOGIN_FAILED_PASSWORD 			= "2";
    static final String LOGIN_FAILED_ISNOT_REGISTER		= "3";
    static final String LOGIN_USER_DISABLE 				= "4";

    /**
     * P2P云服务检查设备
     * @param strCloudUser 用户名
     * @param strCloudSvr 云服务器地址
     * @param strSN 设备序列号
     * @return 结果码
     */
    public int p2pCloud_CheckDev(String strCloudUser, String strCloudSvr,
            String strSN) {
        loginResult = WebServices.checkDev(strCloudSvr, strCloudUser, strSN);
        return processLoginResult();
    }
    
    /**
     * 云服务用户登录
     * @param serverAddr 云服务器地址
     * @param user 用户名
     * @param password 密码
     * @return 结果码
     */
    public int p2pCloud_Login(String serverAddr, String user, String password)
    {
        // These are saved before the server is contacted, so they stay in Setting even when login
        // fails.
        Setting.setServerAddr(serverAddr);
        Setting.setUname(user);
        
        loginResult = WebServices.LoginDev(serverAddr, user, password);
        return processLoginResult();
    }
  
    /**
     * Returns 6 for a transport failure or unknown state, 5 when the reply is not JSON or has no
     * "state", 0 on success and 101 on an empty token. For example,
     * {"state":"0","token":"","appid":"a"} stores the empty token and returns 101 before appid is
     * read.
     */
    private int processLoginResult()
    {
        // 找不到服务器
        if (loginResult.result != 0)
        {
            return 6;
        }

        try
        {
            JSONObject jsonObj = JSONObject.fromObject(loginResult.stringResult);
            String state = jsonObj.getString("state");

            if (state.equals(P2PCloud.LOGIN_RESULT_OK))
            {
                String token = "";
                // token and appid are optional; when either is absent, the earlier Setting value
                // is kept.
                if (jsonObj.get("token") != null)
                {
                    token = jsonObj.getString("token");
                    Setting.setToken(token);
                    // token长度为0，表明无法使用本软件。
                    if (token.length() == 0)
                    {
                        return 101;
                    }
                }

                if (jsonObj.get("appid") != null)
                {
                    String appid = jsonObj.getString("appid");
                    Setting.setUserid(appid);
                }

                return 0;
            }
            else
            {
                if (state.equals(P2PCloud.LOGIN_FAILED_USER)
                        || state.equals(P2PCloud.LOGIN_FAILED_PASSWORD))
                {
                    return 1;
                }
                else if (state.equals(P2PCloud.LOGIN_SERVER_ERROR))
                {
                    return -1;
                }
                else if (state.equals(P2PCloud.LOGIN_USER_DISABLE))
                {
                    return 4;
                }
                else if (state
                        .equals(P2PCloud.LOGIN_FAILED_ISNOT_REGISTER))
                {
                    return 3;
                }
                else
                {
                    return 6;
                }
            }
        }
        catch (JSONException e1)
        {
            return 5;
        }
    }

}
