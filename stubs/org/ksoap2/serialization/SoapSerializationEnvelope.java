/* Stand-in for ksoap2's SoapSerializationEnvelope: writes a SOAP 1.1 envelope around bodyOut and
   reads one into bodyIn, with kxml2. */
package org.ksoap2.serialization;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.kxml2.io.KXmlParser;
import org.kxml2.io.KXmlSerializer;
import org.ksoap2.SoapEnvelope;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class SoapSerializationEnvelope extends SoapEnvelope {
    public boolean dotNet;

    public SoapSerializationEnvelope(int version) {
        super(version);
    }

    public void setOutputSoapObject(Object soapObject) {
        bodyOut = soapObject;
    }

    /** The first property of the answer: the value that the called method returned. */
    public Object getResponse() {
        SoapObject body = (SoapObject) bodyIn;
        return body.getPropertyCount() == 0 ? null : body.getProperty(0);
    }

    /** bodyOut as a SOAP envelope, its properties as child elements in its namespace. */
    public void write(OutputStream os) throws IOException {
        SoapObject body = (SoapObject) bodyOut;
        XmlSerializer xml = new KXmlSerializer();
        xml.setOutput(os, "UTF-8");
        xml.startDocument("UTF-8", null);
        xml.setPrefix("soap", ENV);
        xml.startTag(ENV, "Envelope").startTag(ENV, "Body");
        xml.setPrefix("", body.namespace);
        xml.startTag(body.namespace, body.name);
        for (int i = 0; i < body.names.size(); i++) {
            String name = body.names.get(i);
            xml.startTag(body.namespace, name).text(String.valueOf(body.values.get(i))).endTag(body.namespace, name);
        }
        xml.endTag(body.namespace, body.name).endTag(ENV, "Body").endTag(ENV, "Envelope");
        xml.endDocument();
    }

    /** Reads an envelope into bodyIn: a SoapObject for the body's element, its children's texts as properties. */
    public void parse(InputStream is) throws IOException, XmlPullParserException {
        XmlPullParser xml = new KXmlParser();
        xml.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        xml.setInput(is, null);
        xml.nextTag();
        xml.require(XmlPullParser.START_TAG, ENV, "Envelope");
        xml.nextTag();
        xml.require(XmlPullParser.START_TAG, ENV, "Body");
        xml.nextTag();
        SoapObject body = new SoapObject(xml.getNamespace(), xml.getName());
        while (xml.nextTag() == XmlPullParser.START_TAG) {
            body.addProperty(xml.getName(), xml.nextText());
        }
        bodyIn = body;
    }
}
