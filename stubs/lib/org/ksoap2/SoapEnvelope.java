/*
 * Replacement for the ksoap2-android library (not served by any registry here): a small working
 * SOAP 1.1 client with only the members that this app calls. Own code, written from its callers.
 */
package org.ksoap2;

/** A SOAP envelope: what is sent (bodyOut) and the first element of the reply body (bodyIn). */
public class SoapEnvelope {
    public static final int VER11 = 110;
    public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
    public static final String ENC = "http://schemas.xmlsoap.org/soap/encoding/";
    public static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";
    public static final String XSD = "http://www.w3.org/2001/XMLSchema";

    public Object bodyIn;
    public Object bodyOut;

    public SoapEnvelope(int version) {
    }
}
