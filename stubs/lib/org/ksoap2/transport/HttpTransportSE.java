/*
 * Replacement for the ksoap2-android library (not served by any registry here): a small working
 * SOAP 1.1 client with only the members that this app calls. Own code, written from its callers.
 */
package org.ksoap2.transport;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;

import org.ksoap2.HeaderProperty;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Posts the envelope's output object as a SOAP 1.1 RPC request and parses the reply into
 * bodyIn. A SOAP Fault, an HTTP error or a timeout throws an IOException.
 */
public class HttpTransportSE {
    private final String url;
    private final int timeout;

    public HttpTransportSE(String url, int timeout) {
        this.url = url;
        this.timeout = timeout;
    }

    public List<HeaderProperty> call(String soapAction, SoapEnvelope envelope, List<HeaderProperty> headers) throws IOException {
        byte[] request = write((SoapObject) envelope.bodyOut).getBytes("UTF-8");
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("SOAPAction", soapAction);
            connection.setRequestProperty("Content-Type", "text/xml;charset=utf-8");
            if (headers != null) {
                for (HeaderProperty header : headers) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            OutputStream out = connection.getOutputStream();
            out.write(request);
            out.close();
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP request failed, HTTP status: " + status);
            }
            envelope.bodyIn = read(connection.getInputStream());
        } finally {
            connection.disconnect();
        }
        // Returns the request headers it was given (null when none were), unlike ksoap2, whose
        // call gives back the HTTP headers of the reply.
        return headers;
    }

    static String write(SoapObject body) {
        StringBuilder sb = new StringBuilder("<v:Envelope xmlns:i=\"" + SoapEnvelope.XSI + "\" xmlns:d=\""
                + SoapEnvelope.XSD + "\" xmlns:c=\"" + SoapEnvelope.ENC + "\" xmlns:v=\"" + SoapEnvelope.ENV + "\">"
                + "<v:Header /><v:Body>");
        sb.append("<n0:").append(body.getName()).append(" xmlns:n0=\"").append(escape(body.getNamespace()))
                .append("\" v:encodingStyle=\"").append(SoapEnvelope.ENC).append("\">");
        for (int i = 0; i < body.getPropertyCount(); i++) {
            String name = body.getPropertyName(i);
            Object value = body.getProperty(i);
            if (value == null) {
                sb.append('<').append(name).append(" i:nil=\"true\" />");
            } else {
                String type = value instanceof Integer ? "d:int" : "d:string";
                sb.append('<').append(name).append(" i:type=\"").append(type).append("\">")
                        .append(escape(value.toString())).append("</").append(name).append('>');
            }
        }
        sb.append("</n0:").append(body.getName()).append("></v:Body></v:Envelope>");
        return sb.toString();
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static Object read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        Document document;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            document = factory.newDocumentBuilder().parse(new ByteArrayInputStream(bytes.toByteArray()));
        } catch (Exception e) {
            throw new IOException("Unreadable SOAP reply: " + e);
        }
        Element body = firstChild(firstChild(document.getDocumentElement(), "Body"), null);
        if (body == null) {
            throw new IOException("Empty SOAP body");
        }
        if ("Fault".equals(body.getLocalName()) && SoapEnvelope.ENV.equals(body.getNamespaceURI())) {
            Element reason = firstChild(body, "faultstring");
            throw new IOException("SOAP Fault: " + (reason == null ? "" : reason.getTextContent()));
        }
        return value(body);
    }

    /** First child element, of the given local name when one is given. */
    private static Element firstChild(Element parent, String localName) {
        for (Node n = parent == null ? null : parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && (localName == null || localName.equals(n.getLocalName()))) {
                return (Element) n;
            }
        }
        return null;
    }

    /** A record becomes a SoapObject, a SOAP-encoded array a Vector, a text leaf its text. */
    private static Object value(Element element) {
        if ("true".equals(element.getAttributeNS(SoapEnvelope.XSI, "nil"))) {
            return null;
        }
        if (isArray(element)) {
            Vector<Object> items = new Vector<Object>();
            for (Element item = firstChild(element, null); item != null; item = nextSibling(item)) {
                items.add(value(item));
            }
            return items;
        }
        Element child = firstChild(element, null);
        if (child == null) {
            return element.getTextContent();
        }
        SoapObject record = new SoapObject(element.getNamespaceURI(), element.getLocalName());
        for (; child != null; child = nextSibling(child)) {
            record.addProperty(child.getLocalName(), value(child));
        }
        return record;
    }

    private static Element nextSibling(Element element) {
        for (Node n = element.getNextSibling(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                return (Element) n;
            }
        }
        return null;
    }

    private static boolean isArray(Element element) {
        if (element.hasAttributeNS(SoapEnvelope.ENC, "arrayType")) {
            return true;
        }
        String type = element.getAttributeNS(SoapEnvelope.XSI, "type");
        int colon = type.indexOf(':');
        return colon > 0 && type.endsWith(":Array")
                && SoapEnvelope.ENC.equals(element.lookupNamespaceURI(type.substring(0, colon)));
    }
}
