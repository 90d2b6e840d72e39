/*
 * Replacement for the ksoap2-android library (not served by any registry here): a small working
 * SOAP 1.1 client with only the members that this app calls. Own code, written from its callers.
 */
package org.ksoap2;

/** One HTTP header sent with a SOAP call. */
public class HeaderProperty {
    private final String key;
    private final String value;

    public HeaderProperty(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
