/*
 * Checks the WebServices SOAP calls and P2PCloud against the cloud from StandIns, plus two failure
 * paths and the charset choice of getEncoding. Each call yields a WebServiceStringResult. Its
 * result must be 0 before its stringResult is parsed as JSON, and the tests then compare that
 * JSON's "state" code. All tests share one cloud per JVM, so the accounts, names, passwords and
 * tokens they change remain for later tests, P2PTest included. For that reason registration uses a
 * number of its own, and the device bound in userInfoDevicesSessionAndVersion is unbound again.
 */
package com.ice.ws;

import static com.ice.StandIns.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;

import org.junit.jupiter.api.Test;

import com.ice.p2pcloud.P2PCloud;
import com.ice.setting.Setting;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import net.sf.json.JSONObject;

class WebServicesTest {

    private static JSONObject answer(WebServiceStringResult result) {
        assertEquals(0, result.result);
        return JSONObject.fromObject(result.stringResult);
    }

    private static String state(WebServiceStringResult result) {
        return answer(result).getString("state");
    }

    /** Has the cloud send an SMS code to the number, and reads it off the cloud's console. */
    private static String smsCode(String mobileno) throws Exception {
        // System.out is swapped for a buffer only around the request and restored in finally, so a
        // failing assertion does not leave the console captured. This only works because the cloud
        // runs in this JVM and prints to the same System.out.
        PrintStream console = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            assertEquals("0", state(WebServices.getSms(cloud(), mobileno, "0")));
        } finally {
            System.setOut(console);
        }
        // find() takes the first code printed while the console was captured. The assertion
        // message carries the whole captured text, so a failure shows what was printed instead.
        Matcher sms = Pattern.compile("SMS to " + mobileno + ": your code is (\\d+)").matcher(printed.toString());
        assertTrue(sms.find(), printed.toString());
        return sms.group(1);
    }

    @Test
    void smsRegisterLoginAndPasswordChange() throws Exception {
        String mobileno = "13700000001", code = smsCode(mobileno);
        // A wrong code gives state 2 and the right one 0. The test expects the code to stay usable
        // after this check, since the registrations below reuse it.
        assertEquals("2", state(WebServices.checkSms(cloud(), mobileno, "wrong")));
        assertEquals("0", state(WebServices.checkSms(cloud(), mobileno, code)));
        assertEquals("2", state(WebServices.register(cloud(), mobileno, "wrong", "Li", "pw1", "ICE", "li@x", "")));
        assertEquals("0", state(WebServices.register(cloud(), mobileno, code, "Li", "pw1", "ICE", "li@x", "")));
        // Registering the same number a second time, with a valid code, gives state 1 because the
        // number is taken.
        assertEquals("1", state(WebServices.register(cloud(), mobileno, code, "Li", "pw1", "ICE", "li@x", "")));
        assertEquals("0", state(WebServices.login(cloud(), mobileno, "pw1", "", "")));

        // A fresh SMS code is fetched for the password change. Afterwards the old password gives
        // state 2 and the new one a non-empty token.
        assertEquals("0", state(WebServices.modifyPwd(cloud(), mobileno, "pw2", smsCode(mobileno))));
        assertEquals("2", state(WebServices.login(cloud(), mobileno, "pw1", "", "")));
        JSONObject login = answer(WebServices.login(cloud(), mobileno, "pw2", "", ""));
        assertEquals("0", login.getString("state"));
        assertFalse(login.getString("token").isEmpty());
    }

    @Test
    void userInfoDevicesSessionAndVersion() throws Exception {
        JSONObject login = answer(WebServices.login(cloud(), OTHER_USER, PASSWORD, "", ""));
        String token = login.getString("token"), userid = login.getString("userid");
        assertEquals("0", state(WebServices.modifyUserInfo(cloud(), userid, token, "Wang", "ICE", "w@x")));
        // The changed name is read back through the uname that a second login returns.
        assertEquals("Wang", answer(WebServices.login(cloud(), OTHER_USER, PASSWORD, "", "")).getString("uname"));
        // A token the cloud never issued gives state 1, so nothing is bound.
        assertEquals("1", state(WebServices.addDevice(cloud(), "bad token", userid, "ICE0002", "door")));

        String devid = answer(WebServices.addDevice(cloud(), token, userid, "ICE0002", "door")).getString("devid");
        assertEquals("0", state(WebServices.modifyDeviceName(cloud(), OTHER_USER, token, devid, "gate")));
        assertEquals("0", state(WebServices.reportP2PSess(cloud(), token, userid, OTHER_USER, "ICE0002", 42)));
        // The test expects index 1 to be the device bound just above. OTHER_SN, bound to
        // OTHER_USER at startup, is expected first.
        JSONObject device = answer(WebServices.getDeviceList(cloud(), token, userid)).getJSONArray("devlist")
                .getJSONObject(1);
        // The three fields are joined so that one assertion shows all of them on failure; 42 is
        // the session id reported above.
        assertEquals("ICE0002 gate 42", device.getString("guid") + " " + device.getString("devname") + " "
                + device.getString("clientsessionid"));
        assertEquals("0", state(WebServices.checkDev(cloud(), OTHER_USER, "ICE0002")));

        assertEquals("0", state(WebServices.deleteDeviceList(cloud(), token, OTHER_USER, userid, devid)));
        // Once the device is unbound, checkDev and renaming both give state 3, and the list is
        // back to the one device bound at startup.
        assertEquals("3", state(WebServices.checkDev(cloud(), OTHER_USER, "ICE0002")));
        assertEquals("3", state(WebServices.modifyDeviceName(cloud(), OTHER_USER, token, devid, "gone")));
        assertEquals(1, answer(WebServices.getDeviceList(cloud(), token, userid)).getJSONArray("devlist").size());

        assertFalse(answer(WebServices.checkVersion(cloud())).getString("version").isEmpty());
    }

    @Test
    void noServerAndAnAnswerThatIsNotSoap() throws Exception {
        // Nothing listens on the fresh port yet, so the call should give IO_ERROR. The same port
        // then gets an HTTPS server that answers in plain text, which should give
        // XML_PARSER_ERROR.
        int port = freePort();
        assertEquals(WebServices.IO_ERROR, WebServices.checkVersion("127.0.0.1:" + port).result);
        HttpsServer notSoap = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        // SSLContext.getDefault() takes its key from the javax.net.ssl system properties, the same
        // key the cloud serves with.
        notSoap.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        notSoap.createContext("/", exchange -> {
            // A length of 0 makes HttpExchange send a chunked body, which close() ends.
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write("not xml".getBytes());
            exchange.close();
        });
        notSoap.start();
        try {
            assertEquals(WebServices.XML_PARSER_ERROR, WebServices.checkVersion("127.0.0.1:" + port).result);
        } finally {
            // stop(0) in finally frees the port even when the assertion fails.
            notSoap.stop(0);
        }
    }

    @Test
    void p2pCloudLoginAndCheckDev() throws Exception {
        P2PCloud p2pCloud = new P2PCloud();
        // Login is expected to fill Setting with the user name, server address, a token and the
        // same userid a direct WebServices login returns.
        assertEquals(0, p2pCloud.p2pCloud_Login(cloud(), USER, PASSWORD));
        assertEquals(USER, Setting.getUname());
        assertEquals(cloud(), Setting.getServerAddr());
        assertEquals(answer(WebServices.login(cloud(), USER, PASSWORD, "", "")).getString("userid"),
                Setting.getUserid());
        assertFalse(Setting.getToken().isEmpty());
        assertEquals(0, p2pCloud.p2pCloud_CheckDev(USER, cloud(), SN));
        // SN is bound to USER, giving 0, while OTHER_SN belongs to the other account, giving 3.
        assertEquals(3, p2pCloud.p2pCloud_CheckDev(USER, cloud(), OTHER_SN));

        assertEquals(1, p2pCloud.p2pCloud_Login(cloud(), USER, "wrong"));
        assertEquals(1, p2pCloud.p2pCloud_Login(cloud(), "10000000000", PASSWORD));
        // A wrong password and an unknown number both give 1. A fresh port with no server behind
        // it gives 6.
        assertEquals(6, p2pCloud.p2pCloud_Login("127.0.0.1:" + freePort(), USER, PASSWORD));
    }

    @Test
    void getEncodingNamesTheFirstCharsetThatHoldsTheString() {
        // The test expects GB2312 for Chinese text mixed with ASCII, and ISO-8859-1 for a Latin
        // letter it expects GB2312 to lack. It expects UTF-8 for a surrogate pair, and an empty
        // string for a lone surrogate that no charset can encode.
        assertEquals("GB2312", WebServices.getEncoding("摄像头abc"));
        assertEquals("ISO-8859-1", WebServices.getEncoding("\u00ff"));
        assertEquals("UTF-8", WebServices.getEncoding("\uD83D\uDE00"));
        assertEquals("", WebServices.getEncoding("\uD800"));
    }
}
