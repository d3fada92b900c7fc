/*
 * Fills in the Host header and request URI of an outgoing request from the call's target URL and
 * proxy settings, then passes the request down the handler chain. Responses and errors are
 * forwarded unchanged. setNextHandler must be called before any callback, because every callback
 * uses the next handler.
 */
package net.rim.firefly.http;

import java.net.URL;

/**
 * Wrapper class to ensure that the HttpRequest message is initialized properly
 */
public class BasicHttpClientHandler implements HttpClientHandler
{
    private HttpClientHandler _nextHandler;
    private HttpCall _call;
    
    public BasicHttpClientHandler(HttpCall call)
    {
        _call = call;
    }

    public void setNextHandler(HttpClientHandler nextHandler)
    {
        _nextHandler = nextHandler;
    }
    
    @Override
    public void getHttpRequest(HttpRequest httpRequest)
        throws Exception
    {
        StringBuffer hostHeader = new StringBuffer();

        // add the host header
        URL target = _call.getTargetUrl();
        hostHeader.append(target.getHost());
        if (target.getPort() != -1)
        {
            hostHeader.append(':');
            hostHeader.append(target.getPort());
        }
        httpRequest.setHostHeader(hostHeader.toString());
        
        // set the URI
        String requestUri;
        // A plain HTTP proxy must receive the absolute URI so it knows where to forward the
        // request. With a tunnel the proxy is already passed through, so the server gets the path
        // form as on a direct connection.
        if (_call.viaProxy() && !_call.viaTunnel())
        {
            // For usage through a non-SSL proxy, the URI is the complete target
            // URI
            requestUri = target.toString();
        }
        else
        {
            // For normal interaction with the server, the URI is just the path
            // portion (e.g. /fruits)
            requestUri = target.getFile();
            // getFile includes any query, such as "/a?b=1". A URL with no path yields an empty
            // string, which is replaced by "/" so the request line is never empty.
            if (requestUri == null || requestUri.length() == 0)
            {
                requestUri = "/";
            }
        }
        httpRequest.setRequestUri(requestUri);
        _nextHandler.getHttpRequest(httpRequest);
    }

    @Override
    public void receiveHttpResponse(HttpResponse httpResponse)
        throws Exception
    {
        _nextHandler.receiveHttpResponse(httpResponse);
    }
    
    @Override
    public void onError(Throwable t)
    {
        _nextHandler.onError(t);
    }
}
