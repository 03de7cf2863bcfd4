/* Stand-in for the hxzx cloud server and its SMS gateway, a program:
     CloudServer <port> [<user>:<password>:<device sn> ...]
   each argument an account ready to sign in, with that device bound to it. It answers over HTTPS, with the
   key that -Djavax.net.ssl.keyStore names, the SOAP calls of com.ice.ws.WebServices at
   /hxzx/services/<name>.jws from accounts, tokens, devices, SMS codes and
   session reports kept in memory; an SMS is printed on the console instead of sent. Each answer is a JSON
   string whose "state" is "0" on success, "1" an unknown user or token (Register: the number is taken),
   "2" a wrong password or SMS code, "3" not registered or not bound, "-1" a request it can't read. */
package hxzx;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import javax.net.ssl.SSLContext;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.xmlpull.v1.XmlPullParserException;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import net.sf.json.JSONArray;
import net.sf.json.JSONException;
import net.sf.json.JSONObject;

public class CloudServer implements HttpHandler {
    static final String PATH = "/hxzx/services/";
    static final String VERSION = "1.0.0";

    private final Map<String, JSONObject> accounts = new HashMap<>(); // by mobile number, the user name
    private final Map<String, JSONObject> tokens = new HashMap<>();
    private final Map<String, JSONObject> devices = new LinkedHashMap<>(); // by devid
    private final Map<String, String> smsCodes = new HashMap<>(); // the last sent to each number
    private final Random random = new Random();
    private int lastId;

    public static void main(String[] args) throws IOException, GeneralSecurityException {
        CloudServer cloud = new CloudServer();
        for (int i = 1; i < args.length; i++) {
            String[] account = args[i].split(":", 3);
            cloud.bind(cloud.addAccount(account[0], account[1], account[0]), account[2], account[2]);
        }
        HttpsServer http = HttpsServer.create(new InetSocketAddress(Integer.parseInt(args[0])), 0);
        http.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        http.createContext(PATH, cloud);
        http.start();
        System.out.println("CloudServer on port " + http.getAddress().getPort());
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        String jws = exchange.getRequestURI().getPath().substring(PATH.length());
        String namespace = "", method = "", state;
        JSONObject answer = new JSONObject();
        try {
            envelope.parse(exchange.getRequestBody());
            SoapObject request = (SoapObject) envelope.bodyIn;
            namespace = request.getNamespace();
            method = request.getName();
            JSONObject para = JSONObject.fromObject(request.getPropertyCount() > 0 ? request.getProperty(0) : "{}");
            state = answer(jws + " " + method, para, answer);
        } catch (XmlPullParserException | JSONException e) {
            state = "-1";
        }
        answer.put("state", state);
        envelope.bodyOut = new SoapObject(namespace, method + "Response").addProperty("return", answer.toString());
        exchange.getResponseHeaders().set("Content-Type", "text/xml;charset=utf-8");
        exchange.sendResponseHeaders(200, 0);
        try (OutputStream out = exchange.getResponseBody()) {
            envelope.write(out);
        }
    }

    /** Carries out one call on its JSON parameters p, puts what it answers in out, and returns its state. */
    private String answer(String call, JSONObject p, JSONObject out) {
        String mobileno = p.optString("mobileno");
        JSONObject account = tokens.get(p.optString("token"));
        JSONObject device = devices.get(p.optString("devid"));
        switch (call) {
        case "sms.jws Send":
            String code = String.format("%06d", random.nextInt(1000000));
            smsCodes.put(mobileno, code);
            System.out.println("SMS to " + mobileno + ": your code is " + code);
            return "0";
        case "sms.jws ChkSMS":
            return smsOk(p) ? "0" : "2";
        case "login.jws Register":
            if (!smsOk(p)) {
                return "2";
            }
            if (accounts.containsKey(mobileno)) {
                return "1";
            }
            account = addAccount(mobileno, p.optString("pwd"), p.optString("uname"));
            account.put("compname", p.optString("compname"));
            account.put("email", p.optString("email"));
            out.put("userid", account.getString("userid"));
            return "0";
        case "login.jws Login":
            return signIn(accounts.get(mobileno), p.optString("pwd"), out, "userid");
        case "app.jws Login":
            return signIn(accounts.get(p.optString("username")), p.optString("password"), out, "appid");
        case "login.jws ChangePWD":
            account = accounts.get(mobileno);
            if (account == null) {
                return "1";
            }
            if (!smsOk(p)) {
                return "2";
            }
            account.put("pwd", p.optString("pwd"));
            return "0";
        case "login.jws UpdateUs":
            if (account == null) {
                return "1";
            }
            for (String key : new String[] { "uname", "compname", "email" }) {
                account.put(key, p.optString(key));
            }
            return "0";
        case "login.jws getVer":
            out.put("version", VERSION);
            return "0";
        case "device.jws BindDev":
            if (account == null) {
                return "1";
            }
            out.put("devid", bind(account, p.optString("guid"), p.optString("devname")).getString("devid"));
            return "0";
        case "device.jws getDevList":
            if (account == null) {
                return "1";
            }
            JSONArray list = new JSONArray();
            for (JSONObject each : devices.values()) {
                if (owns(account, each)) {
                    list.add(each);
                }
            }
            out.put("devlist", list);
            return "0";
        case "device.jws UnBind":
        case "device.jws UpdataDev":
            if (account == null) {
                return "1";
            }
            if (device == null || !owns(account, device)) {
                return "3";
            }
            if (call.endsWith("UnBind")) {
                devices.remove(device.getString("devid"));
            } else {
                device.put("devname", p.optString("devname"));
            }
            return "0";
        case "device.jws UpdataSess":
            if (account == null) {
                return "1";
            }
            device = boundDevice(account, p.optString("guid"));
            if (device == null) {
                return "3";
            }
            device.put("clientsessionid", p.optString("clientsessionid"));
            System.out.println("P2P session " + p.optString("clientsessionid") + " reported for " + p.optString("guid"));
            return "0";
        case "device.jws CheckDev":
            account = accounts.get(p.optString("username"));
            if (account == null) {
                return "1";
            }
            return boundDevice(account, p.optString("guid")) == null ? "3" : "0";
        default:
            return "-1";
        }
    }

    private String signIn(JSONObject account, String password, JSONObject out, String useridKey) {
        if (account == null) {
            return "1";
        }
        if (!account.getString("pwd").equals(password)) {
            return "2";
        }
        String token = UUID.randomUUID().toString();
        tokens.put(token, account);
        out.put("token", token);
        out.put(useridKey, account.getString("userid"));
        out.put("uname", account.getString("uname"));
        return "0";
    }

    private boolean smsOk(JSONObject p) {
        String code = smsCodes.get(p.optString("mobileno"));
        return code != null && code.equals(p.optString("vdsms"));
    }

    private JSONObject addAccount(String mobileno, String password, String uname) {
        JSONObject account = new JSONObject();
        account.put("userid", String.valueOf(++lastId));
        account.put("mobileno", mobileno);
        account.put("pwd", password);
        account.put("uname", uname);
        accounts.put(mobileno, account);
        return account;
    }

    private JSONObject bind(JSONObject account, String guid, String devname) {
        JSONObject device = new JSONObject();
        device.put("devid", String.valueOf(++lastId));
        device.put("guid", guid);
        device.put("devname", devname);
        device.put("userid", account.getString("userid"));
        devices.put(device.getString("devid"), device);
        return device;
    }

    private boolean owns(JSONObject account, JSONObject device) {
        return device.getString("userid").equals(account.getString("userid"));
    }

    private JSONObject boundDevice(JSONObject account, String guid) {
        for (JSONObject device : devices.values()) {
            if (owns(account, device) && device.getString("guid").equals(guid)) {
                return device;
            }
        }
        return null;
    }
}
