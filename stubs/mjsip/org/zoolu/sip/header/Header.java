/*
 * Stand-in for MjSip's SIP header, which no registry serves: a header's value.
 */
package org.zoolu.sip.header;

public class Header {

    private final String value;

    public Header(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
