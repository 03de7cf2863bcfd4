/*
 * Process-wide static holder for the login session: the server address and user name saved by
 * P2PCloud before login, and the token and appid saved from a successful reply. P2PConn reads
 * these back when it reports a session. Every value is null until set.
 */
package com.ice.setting;

public class Setting {
    private static String token = null;
    private static String userid = null;
    private static String uname = null;
    private static String serverAddr = null;
    public static void setToken(String strToken)
    {
        token = strToken;
    }
    
    public static String getToken()
    {
        return token;
    }
    
    public static void setUserid(String strUserid)
    {
        userid = strUserid;
    }
    
    public static String getUserid()
    {
        return userid;
    }
    
    public static void setUname(String strUname)
    {
        uname = strUname;
    }
    
    public static String getUname()
    {
        return uname;
    }
    
    public static void setServerAddr(String strServerAddr)
    {
        serverAddr = strServerAddr;
    }
    
    public static String getServerAddr()
    {
        return serverAddr;
    }
}
