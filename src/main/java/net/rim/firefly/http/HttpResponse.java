/*
 * An HTTP response: holds the status code and description, and serializes as a status line such as
 * "HTTP/1.1 200 Ok", then one line per header value, a blank line and the body. It decides whether
 * a body is allowed from the status code together with the method of the request it answers.
 */
package net.rim.firefly.http;

import java.util.List;
import java.util.Set;

public class HttpResponse extends HttpMessage {
    private int _statusCode;
    private String _statusDescription;
    
    HttpResponse() {
    }

    public byte[] toByteArray() {
        StringBuffer controlEntityBuffer = new StringBuffer();
        controlEntityBuffer.append(getVersion());
        controlEntityBuffer.append(SP);
        // The status code is written in decimal, so 404 becomes "404".
        controlEntityBuffer.append(String.valueOf(getStatusCode()));
        controlEntityBuffer.append(SP);
        safeWriteHttpElement(getStatusDescription(), true, controlEntityBuffer);
        controlEntityBuffer.append(BR);
        HttpHeaderList headers =  getHeaders();
        Set<String> headerNames = headers.getHeaderNames();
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
        byte[] controlEntity = controlEntityBuffer.toString().getBytes();
        byte[] bodyEntity = getBody();
        int controlEntityLength = (controlEntity == null) ? 0 : controlEntity.length;
        int bodyEntityLength =  (bodyEntity == null) ? 0 : bodyEntity.length;
        byte[] response;
        // As in requests, header-only output is returned without copying. Otherwise the body is
        // appended directly after the blank line.
        if (bodyEntityLength == 0) {
            response = controlEntity;
        } else {
            response = new byte[controlEntityLength + bodyEntityLength];
            System.arraycopy(controlEntity, 0, response, 0, controlEntityLength);
            System.arraycopy(bodyEntity, 0, response, controlEntityLength, bodyEntityLength);
        }
        return response;
    }
    
    public int getStatusCode() {
        return _statusCode;
    }

    public void setStatusCode(int statusCode) {
        _statusCode = statusCode;
    }

    public String getStatusDescription() {
        return _statusDescription;
    }

    public void setStatusDescription(String description) {
        _statusDescription = description;
    }

    public void setServerHeader() {
        addHeader(SERVER_HEADER, SERVER);
    }
    
    /**
     * Returns every WWW-Authenticate value, while getWwwAuthenticateHeader below returns a single
     * one.
     */
    public List<String> getWwwAuthenticateHeaders() {
        return getHeaders(WWW_AUTHENTICATE_HEADER); 
    }
    
    public String getWwwAuthenticateHeader() {
        return getHeader(WWW_AUTHENTICATE_HEADER);
    }
    
    public void setWwwAuthenticateHeader(String token) {
        setHeader(WWW_AUTHENTICATE_HEADER, token);
    }

    public List<String> getProxyAuthenticatedHeaders() {
        return getHeaders(PROXY_AUTHENTICATE_HEADER); 
    }
    
    public String getProxyAuthenticatedHeader() {
        return getHeader(PROXY_AUTHENTICATE_HEADER);
    }

    public String getLocationHeader() {
        return getHeader(LOCATION_HEADER);
    }

    public boolean hasBody() {
        // No body for any 1xx status (e.g. 100/100 == 1), 204 or 304, when no method is set, or
        // when the method's responses carry none. So a 200 answering HEAD has no body, and neither
        // does the 100 Continue response, which never gets a method.
        boolean noBody = (_statusCode/100 == 1 || _statusCode == 204 || _statusCode == 304 || _method == null || !_method.responseHasBody()); 
        return !noBody; 
    }

    public boolean isResponse() {
        return true;
    }

    public boolean headersAreValid() {
        // Responses get no header checks and always report valid.
        return true;
    }
}
