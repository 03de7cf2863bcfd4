/* Stand-in for the ksoap2 SOAP client library (org.ksoap2, on no registry here): only the members
   that com.ice.ws.WebServices and the hxzx.CloudServer stand-in use. */
package org.ksoap2;

public class SoapEnvelope {
    public static final int VER11 = 110;
    public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

    public int version;
    public Object bodyIn;
    public Object bodyOut;

    public SoapEnvelope(int version) {
        this.version = version;
    }
}
