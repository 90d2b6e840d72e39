/*
 * Replacement for the ksoap2-android library (not served by any registry here): a small working
 * SOAP 1.1 client with only the members that this app calls. Own code, written from its callers.
 */
package org.ksoap2.serialization;

import org.ksoap2.SoapEnvelope;

/** An envelope whose body is a SoapObject, written with SOAP section-5 encoding. */
public class SoapSerializationEnvelope extends SoapEnvelope {
    public boolean dotNet;

    public SoapSerializationEnvelope(int version) {
        super(version);
    }

    public void setOutputSoapObject(SoapObject soapObject) {
        bodyOut = soapObject;
    }
}
