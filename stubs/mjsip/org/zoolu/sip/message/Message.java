/*
 * Stand-in for MjSip's SIP message, which no registry serves: a thin wrapper over a JAIN-SIP
 * message with the one call the app makes, getHeader(name).getValue().
 */
package org.zoolu.sip.message;

import org.zoolu.sip.header.Header;

public class Message {

    private final javax.sip.message.Message message;

    public Message(javax.sip.message.Message message) {
        this.message = message;
    }

    /** The first header of that name, or null when the message has none. */
    public Header getHeader(String name) {
        javax.sip.header.Header header = message.getHeader(name);
        if (header == null) {
            return null;
        }
        String text = header.toString();
        return new Header(text.substring(text.indexOf(':') + 1).trim());
    }
}
