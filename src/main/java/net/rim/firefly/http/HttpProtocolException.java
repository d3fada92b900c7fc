/*
 * ProtocolException for HTTP messages, built with or without a message.
 */
package net.rim.firefly.http;

import net.rim.firefly.ProtocolException;

public class HttpProtocolException extends ProtocolException {
    public HttpProtocolException() {
    }
    
    public HttpProtocolException(String message) {
        super(message);
    }
}
