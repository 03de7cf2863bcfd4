package com.ice.ws;

import java.io.IOException;

import net.sf.json.JSONException;
import net.sf.json.JSONObject;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.xmlpull.v1.XmlPullParserException;

public class WebServices {

    /**
     * Negative codes stored in WebServiceStringResult.result; 0 means a reply arrived, and
     * P2PCloud turns any nonzero value into its code 6.
     */
    static final int IO_ERROR 			= -1;
    static final int XML_PARSER_ERROR 	= -2;
    static final int JSON_PUT_ERROR		= -3;

    /**
     * HTTP timeout in milliseconds given to HttpTransportSE, so 10000 allows 10 seconds.
     */
    static final int WS_TIMEOUT  			= 10000;
    static final String urlPrefix 		= "/hxzx/services/";

    public static WebServiceStringResult call(SoapObject request,
            String methodname, String namespace, String wsdl) {
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
                SoapEnvelope.VER11);
        envelope.bodyOut = request;
        envelope.dotNet = true;

        // debug makes ksoap2 keep request and response dumps on the transport object, which is
        // local to this call.
        HttpTransportSE ht = new HttpTransportSE(wsdl, WS_TIMEOUT);
        ht.debug = true;
        envelope.setOutputSoapObject(request);

        try {
            ht.call(namespace + "/" + methodname, envelope);
            // In ksoap2 a SOAP fault surfaces here as SoapFault, a subclass of IOException, so
            // server faults also return IO_ERROR.
            envelope.getResponse();
        } catch (IOException e) {
            e.printStackTrace();
            return new WebServiceStringResult(IO_ERROR, "");
        } catch (XmlPullParserException e) {
            e.printStackTrace();
            return new WebServiceStringResult(XML_PARSER_ERROR, "");
        }

        // 返回结果json
        SoapObject result = (SoapObject) envelope.bodyIn;
        // Result 0 only means a reply arrived; the service's own verdict is inside the returned
        // text, which is the first property's string form.
        return new WebServiceStringResult(0, result.getProperty(0)
                .toString());
    }
    
    
    
    /**
     * Mobile-number login on login.jws carrying the password, IMEI and vdsms value, with aptype
     * fixed at "0"; P2PCloud logs in through LoginDev instead.
     */
    public static WebServiceStringResult login(String serverAddr, String user,
            String password, String imei, String vdsms) {
        String methodname = "Login";
        String jws = "/hxzx/services/login.jws";
        
        String namespace = "http://" + serverAddr + jws;
        String wsdl = "https://" + serverAddr + jws + "?wsdl";

        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("mobileno", user);
            jsonObj.put("pwd", password);
            jsonObj.put("imei", imei);
            jsonObj.put("aptype", "0");
            jsonObj.put("vdsms", vdsms);
        } catch (JSONException e1) {
            e1.printStackTrace();
            // A failed put returns JSON_PUT_ERROR without any network call; each JSON-building
            // method below does the same.
            return new WebServiceStringResult(JSON_PUT_ERROR, "");
        }

        SoapObject request = new SoapObject(namespace, methodname);

        // The whole JSON text travels as one string parameter named Para, so adding a field means
        // adding a put above, not a new SOAP property.
        request.addProperty("Para", jsonObj.toString());

        return call(request, methodname, namespace, wsdl);
    }

    /**
     * Posts the mobile number and SMS code to ChkSMS on sms.jws and returns the reply text
     * unparsed.
     */
    public static WebServiceStringResult checkSms(String serverAddr, String phoneNumber,
            String smsCode) {
        String methodname = "ChkSMS";
        String jws = "/hxzx/services/sms.jws";

        String namespace = "http://" + serverAddr + jws;
        String wsdl = "https://" + serverAddr + jws + "?wsdl";

        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("mobileno", phoneNumber);
            jsonObj.put("vdsms", smsCode);
        } catch (JSONException e1) {
            e1.printStackTrace();
            return new WebServiceStringResult(JSON_PUT_ERROR, "");
        }

        SoapObject request = new SoapObject(namespace, methodname);

        request.addProperty("Para", jsonObj.toString());

        return call(request, methodname, namespace, wsdl);
    }

    /**
     * Returns the first of GB2312, ISO-8859-1, UTF-8 and GBK whose encode-then-decode round trip
     * gives back str, or an empty string if none does. Unmappable characters become replacement
     * bytes and break the comparison. So "abc" yields GB2312, while text with characters outside
     * both GB2312 and Latin-1 falls through to UTF-8.
     */
    public static String getEncoding(String str) {
        String encode;
        encode = "GB2312";
        try {
            // Any exception, such as an unsupported charset or the NullPointerException from a
            // null str, is swallowed and the next charset is tried, so null input returns an empty
            // string.
            if (str.equals(new String(str.getBytes(encode), encode))) {
                return encode;
            }
        } catch (Exception exception) {
        }
        encode = "ISO-8859-1";
        try {
            if (str.equals(new String(str.getBytes(encode), encode))) {
                return encode;
            }
        } catch (Exception exception) {
        }
        encode = "UTF-8";
        try {
            if (str.equals(new String(str.getBytes(encode), encode))) {
                return encode;
            }
        } catch (Exception exception) {
        }
        encode = "GBK";
        try {
            if (str.equals(new String(str.getBytes(encode), encode))) {
                return encode;
            }
        } catch (Exception exception) {
        }
        return "";
    }

    /**
     * Asks Send on sms.jws to send a code to the number; type is passed through unchanged.
     */
    public static WebServiceStringResult getSms(String serverAddr, String user,
            String type) {
        String methodname = "Send";
        String jws = "/hxzx/services/sms.jws";

        String namespace = "http://" + serverAddr + jws;
        String wsdl = "https://" + serverAddr + jws + "?wsdl";

        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("mobileno", user);
            jsonObj.put("type", type);
        } catch (JSONException e1) {
            e1.printStackTrace();
            return new WebServiceStringResult(JSON_PUT_ERROR, "");
        }

        SoapObject request = new SoapObject(namespace, methodname);

        request.addProperty("Para", jsonObj.toString());

        return call(request, methodname, namespace, wsdl);
    }

    /**
     * Registration on login.jws with phone, SMS code, name, password, company, email and IMEI;
     * aptype is fixed at "0" as in login.
     */
    public static WebServiceStringResult register(String serverAddr, String phoneNumber,
            String smsCode, String name, String password, String company, String email, String imei) {
        String methodname = "Register";
        String jws = "/hxzx/services/login.jws";

        String namespace = "http://" + serverAddr + jws;
        String wsdl = "https://" + serverAddr + jws + "?wsdl";

        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("mobileno", phoneNumber);
            jsonObj.put("vdsms", smsCode);
            jsonObj.put("uname", name);
            jsonObj.put("pwd", password);
            jsonObj.put("compname", company);
            jsonObj.put("email", email);
            jsonObj.put("imei", imei);
            jsonObj.put("aptype", "0");
        } catch (JSONException e1) {
            e1.printStackTrace();
            return new WebServiceStringResult(JSON_PUT_ERROR, "");
        }

        SoapObject request = new SoapObject(namespace, methodname);

        request.addProperty("Para", jsonObj.toString());

        return call(request, methodname, namespace, wsdl);
    }
    
    /**
     * Sends the number, SMS code and new password to ChangePWD with no token, unlike the device
     * and profile calls.
     */
    public static WebServiceStringResult modifyPwd(String serverAddr, String phoneNumber,
            String password, String smsCode) {
        String methodname = "ChangePWD";
        String jws = "/hxzx/services/login.jws";

        String namespace = "http://" + serverAddr + jws;
        String wsdl = "https://" + serverAddr + jws + "?wsdl";

        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("mobileno", phoneNumber);
            jsonObj.put("vdsms", smsCode);
            jsonObj.put("pwd", password);
        } catch (JSONException e1) {
            e1.printStackTrace();
            return new WebServiceStringResult(JSON_PUT_ERROR, "");
        }

        SoapObject request = new SoapObject(namespace, methodname);

        request.addProperty("Para", jsonObj.toString());

        return call(request, methodname, namespace, wsdl);
    }

    /**
     * Binds deviceSn, sent under "guid", to userid through BindDev, passing the session token.
     */
    public static WebServiceStringResult addDevice(String serverAddr, String token,
            String userid, String deviceSn, String deviceName) {
        String methodname = "BindDev";
        String jws = "/hxzx/services/device.jws";

        String namespace = "http://" + serverAddr + jws;
        String wsdl = "https://" + serverAddr + jws + "?wsdl";

        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("userid", userid);
            jsonObj.put("guid", deviceSn);
            jsonObj.put("token", token);
            jsonObj.put("devname", deviceName);
        } catch (JSONException e1) {
            e1.printStackTrace();
            return new WebServiceStringResult(JSON_PUT_ERROR, "");
        }

        SoapObject request = new SoapObject(namespace, methodname);

        request.addProperty("Para", jsonObj.toString());

        return call(request, methodname, namespace, wsdl);
    }
    
    /**
     * Sends the user id and token to getDevList and returns the raw list reply for the caller to
     * parse.
     */
    public static WebServiceStringResult getDeviceList(String serverAddr, String token, String userid) {
        String methodname = "getDevList";
        String jws = "/hxzx/services/device.jws";

        String namespace = "http://" + serverAddr + jws;
        String wsdl = "https://" + serverAddr + jws + "?wsdl";

        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("userid", userid);
            jsonObj.put("token", token);
        } catch (JSONException e1) {
            e1.printStackTrace();
            return new WebServiceStringResult(JSON_PUT_ERROR, "");
        }

        SoapObject request = new SoapObject(namespace, methodname);

        request.addProperty("Para", jsonObj.toString());

        return call(request, methodname, namespace, wsdl);
    }
    
    
    /**
     * Sends one devid to UnBind along with the user name, user id and token.
     */
    public static WebServiceStringResult deleteDeviceList(String serverAddr, String token,
            String user, String userId, String deviceId) {
        String methodname = "UnBind";
        String jws = "/hxzx/services/device.jws";

        String namespace = "http://" + serverAddr + jws;
        String wsdl = "https://" + serverAddr + jws + "?wsdl";

        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("userid", userId);
            jsonObj.put("uname", user);
            jsonObj.put("token", token);
            jsonObj.put("devid", deviceId);
        } catch (JSONException e1) {
            e1.printStackTrace();
            return new WebServiceStringResult(JSON_PUT_ERROR, "");
        }

        SoapObject request = new SoapObject(namespace, methodname);

        request.addProperty("Para", jsonObj.toString());

        return call(request, methodname, namespace, wsdl);
    }
    
    /**
     * Renames device deviceId via UpdataDev, identified by user name and token; no user id is
     * sent.
     */
    public static WebServiceStringResult modifyDeviceName(String serverAddr, String user, String token,
            String deviceId, String name) {
        String methodname = "UpdataDev";
        String jws = "/hxzx/services/device.jws";

        String namespace = "http://" + serverAddr + jws;
        String wsdl = "https://" + serverAddr + jws + "?wsdl";

        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("token", token);
            jsonObj.put("uname", user);
            jsonObj.put("devid", deviceId);
            jsonObj.put("devname", name);
        } catch (JSONException e1) {
            e1.printStackTrace();
            return new WebServiceStringResult(JSON_PUT_ERROR, "");
        }

        SoapObject request = new SoapObject(namespace, methodname);

        request.addProperty("Para", jsonObj.toString());

        return call(request, methodname, namespace, wsdl);
    }
    
    /**
     * Updates the profile via UpdateUs on login.jws; the name parameter is sent under "uname"
     * beside userid.
     */
    public static WebServiceStringResult modifyUserInfo(String serverAddr, String userId, String token,
            String name, String company, String email) {
        String methodname = "UpdateUs";
        String jws = "/hxzx/services/login.jws";

        String namespace = "http://" + serverAddr + jws;
        String wsdl = "https://" + serverAddr + jws + "?wsdl";

        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("token", token);
            jsonObj.put("uname", name);
            jsonObj.put("userid", userId);
            jsonObj.put("compname", company);
            jsonObj.put("email", email);
        } catch (JSONException e1) {
            e1.printStackTrace();
            return new WebServiceStringResult(JSON_PUT_ERROR, "");
        }

        SoapObject request = new SoapObject(namespace, methodname);

        request.addProperty("Para", jsonObj.toString());

        return call(request, methodname, namespace, wsdl);
    }


    /**
     * The one request here without a Para property; getVer is called with no arguments.
     */
    public static WebServiceStringResult checkVersion(String serverAddr) {
        String methodname = "getVer";
        String jws = "/hxzx/services/login.jws";

        String namespace = "http://" + serverAddr + jws;
        String wsdl = "https://" + serverAddr + jws + "?wsdl";

        SoapObject request = new SoapObject(namespace, methodname);

        return call(request, methodname, namespace, wsdl);
    }
    
    /**
     * Used by P2PConn's delayed report thread with values from Setting; the connection id goes as
     * a decimal string, so 42 is sent as "42".
     */
    public static WebServiceStringResult reportP2PSess(String serverAddr, String token,
            String userId, String name, String deviceSn, int p2pConnId) {
        String methodname = "UpdataSess";
        String jws = "/hxzx/services/device.jws";

        String namespace = "http://" + serverAddr + jws;
        String wsdl = "https://" + serverAddr + jws + "?wsdl";

        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("token", token);
            jsonObj.put("uname", name);
            jsonObj.put("userid", userId);
            jsonObj.put("guid", deviceSn);
            jsonObj.put("clientsessionid", String.valueOf(p2pConnId));
        } catch (JSONException e1) {
            e1.printStackTrace();
            return new WebServiceStringResult(JSON_PUT_ERROR, "");
        }

        SoapObject request = new SoapObject(namespace, methodname);

        request.addProperty("Para", jsonObj.toString());

        return call(request, methodname, namespace, wsdl);
    }
   
    /**
     * Checks a device serial, sent as "guid", for a user sent as "username";
     * P2PCloud.p2pCloud_CheckDev maps the reply to a result code.
     */
    public static WebServiceStringResult checkDev(String serverAddr, String user, String strSN) {
        String methodname = "CheckDev";
        String jws = "/hxzx/services/device.jws";

        String namespace = "http://" + serverAddr + jws;
        String wsdl = "https://" + serverAddr + jws + "?wsdl";
        
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("username", user);
            jsonObj.put("guid", strSN);
            
        } catch (JSONException e1) {
            e1.printStackTrace();
            return new WebServiceStringResult(JSON_PUT_ERROR, "");
        }
        
        SoapObject request = new SoapObject(namespace, methodname);

        request.addProperty("Para", jsonObj.toString());

        return call(request, methodname, namespace, wsdl);
    }
    
    /**
     * Login on app.jws keyed by "username" and "password", unlike login's mobile-number form;
     * P2PCloud.p2pCloud_Login reads state, token and appid from this reply.
     */
    public static WebServiceStringResult LoginDev(String serverAddr, String user, String password) {
        String methodname = "Login";
        String jws = "/hxzx/services/app.jws";

        String namespace = "http://" + serverAddr + jws;
        String wsdl = "https://" + serverAddr + jws + "?wsdl";
        
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("username", user);
            jsonObj.put("password", password);
        } catch (JSONException e1) {
            e1.printStackTrace();
            return new WebServiceStringResult(JSON_PUT_ERROR, "");
        }
        
        SoapObject request = new SoapObject(namespace, methodname);

        request.addProperty("Para", jsonObj.toString());

        return call(request, methodname, namespace, wsdl);
    }

}
