/* Stand-in for ksoap2's HttpTransportSE: POSTs the envelope to the url and reads the answer into it. */
package org.ksoap2.transport;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.xmlpull.v1.XmlPullParserException;

public class HttpTransportSE {
    public boolean debug;
    private final String url;
    private final int timeout;

    public HttpTransportSE(String url, int timeout) {
        this.url = url;
        this.timeout = timeout;
    }

    /** No server or an HTTP error: IOException; an answer that is not a SOAP envelope: XmlPullParserException. */
    public void call(String soapAction, SoapSerializationEnvelope envelope) throws IOException, XmlPullParserException {
        HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
        http.setConnectTimeout(timeout);
        http.setReadTimeout(timeout);
        http.setDoOutput(true);
        http.setRequestProperty("SOAPAction", soapAction);
        http.setRequestProperty("Content-Type", "text/xml;charset=utf-8");
        try (OutputStream out = http.getOutputStream()) {
            envelope.write(out);
        }
        try (InputStream in = http.getInputStream()) {
            envelope.parse(in);
        }
    }
}
