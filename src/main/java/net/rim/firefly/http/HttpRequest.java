/*
 * An HTTP request: adds the request URI to the shared HttpMessage state, provides typed header
 * accessors and a validity check, and serializes itself into wire bytes. The output is the request
 * line, then one line per header value, then a blank line, then the raw body bytes.
 */
package net.rim.firefly.http;

import java.util.List;
import java.util.Set;

public class HttpRequest extends HttpMessage {
    private String _requestUri;

    HttpRequest() {
    }
    
    public String getRequestUri() {
        return _requestUri;
    }
    
    public void setRequestUri(String uri) {
        _requestUri = uri;
    }
    
    public void setUserAgentHeader() {
        setHeader(USER_AGENT_HEADER, USER_AGENT);
    }
    
    public void setHostHeader(String host) {
        setHeader(HOST_HEADER, host);
    }
    
    public String getHostHeader() {
        return getHeader(HOST_HEADER);
    }
    
    public void setAuthorizationHeader(String token) {
        setHeader(AUTHORIZATION_HEADER, token);
    }
    
    public String getAuthorizationHeader() {
        return getHeader(AUTHORIZATION_HEADER);
    }
    
    public void setProxyAuthorizationHeader(String token) {
        setHeader(PROXY_AUTHORIZATION_HEADER, token);
    }
    
    public boolean isContinueExpected() {
        // The Expect value is matched case-insensitively. When the header is absent,
        // equalsIgnoreCase receives null and returns false.
        return CONT_100.equalsIgnoreCase(getHeader(EXPECT_HEADER));
    }

    public boolean hasBody() {
        // Whether a body is expected depends only on the method, e.g. true for POST and false for
        // GET. A request with no method yet counts as having no body.
        return _method == null ? false : _method.requestHasBody();
    }

    public boolean headersAreValid() {
        // A request line of HTTP/1.1 requires a Host header, while HTTP/1.0 skips this check. The
        // Content-Length check applies to every version.
        if (HttpVersion.V11.equals(getVersion()) && !containsHeader(HOST_HEADER)) {
            return false;
        } else if (missingRequiredContentLengthHeader()) {
            return false;
        } else {
            return true;
        }
    }

    public byte[] toByteArray() {
        StringBuffer controlEntityBuffer = new StringBuffer();
        controlEntityBuffer.append(getMethod());
        controlEntityBuffer.append(SP);
        safeWriteHttpElement(getRequestUri(), false, controlEntityBuffer);
        controlEntityBuffer.append(SP);
        controlEntityBuffer.append(getVersion());
        controlEntityBuffer.append(BR);
        HttpHeaderList headers =  getHeaders();
        Set<String> headerNames = headers.getHeaderNames();
        // A header with several values writes one line per value, e.g. two Cookie values give two
        // "Cookie: ..." lines.
        for (String headerName: headerNames) {
            List<String> headerValues = headers.getHeaders(headerName);
            for (String headerValue: headerValues) {
                safeWriteHttpElement(headerName, false, controlEntityBuffer);
                controlEntityBuffer.append(COLON);
                controlEntityBuffer.append(SP);
                safeWriteHttpElement(headerValue, true, controlEntityBuffer);
                controlEntityBuffer.append(BR);
            }
        }
        controlEntityBuffer.append(BR);
        // getBytes() with no argument encodes with the platform default charset.
        byte[] controlEntity = controlEntityBuffer.toString().getBytes();
        byte[] bodyEntity = getBody();
        int controlEntityLength = (controlEntity == null) ? 0 : controlEntity.length;
        int bodyEntityLength =  (bodyEntity == null) ? 0 : bodyEntity.length;
        byte[] request;
        // Without a body, the header bytes are returned as they are, with no extra copy.
        if (bodyEntityLength == 0) {
            request = controlEntity;
        } else {
            // The body is appended after the headers. For example, 120 header bytes and 30 body
            // bytes give a 150-byte array with the body starting at index 120.
            request = new byte[controlEntityLength + bodyEntityLength];
            System.arraycopy(controlEntity, 0, request, 0, controlEntityLength);
            System.arraycopy(bodyEntity, 0, request, controlEntityLength, bodyEntityLength);
        }
        return request;
    }

    public void copyFrom(HttpRequest request) {
        // A null source leaves this request unchanged. Otherwise every field is replaced through
        // the setters, including the method, so hasBody follows the copied method.
        if(request != null) {
            setMethod(request.getMethod());
            setRequestUri(request.getRequestUri());
            setVersion(request.getVersion());
            setHeaders(request.getHeaders());
            setBody(request.getBody());
        }
    }
    
    public boolean isResponse() {
        return false;
    }
}
