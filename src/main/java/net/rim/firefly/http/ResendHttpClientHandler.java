/*
 * Resends a call when a response is a followable redirect or when a send fails with a retryable
 * error, as one link in a chain of HttpClientHandler objects. On a fresh send, getHttpRequest has
 * the next handler fill the request and keeps a reference to it. When receiveHttpResponse or
 * onError decides to resend, it sets _redirect or _retry and calls _call.send, which leads back
 * into getHttpRequest; there the stored request is copied in and the next handler is not asked
 * again. The counters survive across resends on this instance and are cleared by reset just before
 * the final response or error is passed on.
 */
package net.rim.firefly.http;

import java.io.IOException;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.URL;

import net.rim.firefly.ConnectionTimeoutException;
import net.rim.firefly.ProtocolException;

public class ResendHttpClientHandler implements HttpClientHandler
{
    /**
     * Redirects are followed only while _redirectCount is below this, so eight redirects are
     * followed and a ninth consecutive 3xx response goes to the next handler as it is.
     */
    private static final int MAX_REDIRECTIONS = 8;

    /**
     * The check _retryCount < MAX_RETRIES allows one resend after a retryable error; a second such
     * error is passed on.
     */
    private static final int MAX_RETRIES = 1;

    private HttpClientHandler _nextHandler;
    private HttpRequest       _httpRequest;

    private boolean           _redirect;
    private int               _redirectCount;

    private boolean           _retry;
    private int               _retryCount;

    private HttpCall          _call;

    public ResendHttpClientHandler( HttpCall call )
    {
        _call = call;
        _redirectCount = 0;
        _retryCount = 0;
    }

    public void setNextHandler( HttpClientHandler nextHandler )
    {
        _nextHandler = nextHandler;
    }

    /**
     * Only a fresh send reaches the next handler; redirect and retry resends reuse the stored
     * request, so downstream handlers build each request once per call. The redirect branch is
     * tested before the retry branch.
     */
    public void getHttpRequest( HttpRequest httpRequest ) throws Exception
    {
        if( _redirect )
        {
            // Keep old Host header and requestUri in case of redirection.
            String hostHeader = httpRequest.getHostHeader();
            // The Host header and request URI already on the incoming request are saved here and
            // put back after copyFrom, so only those two values differ from the stored request.
            String requestUri = httpRequest.getRequestUri();

            // Copy stored request into the current one.
            httpRequest.copyFrom( _httpRequest );

            // Replace old Host header and requestUri.
            httpRequest.setHostHeader( hostHeader );
            httpRequest.setRequestUri( requestUri );

            // Store the redirected request, so a retry resends it and not the first one.
            _httpRequest = httpRequest;

            // Reset redirect flag.
            _redirect = false;
        }
        else if( _retry )
        {
            // Copy stored request into the current one.
            httpRequest.copyFrom( _httpRequest );

            // Reset retry flag.
            _retry = false;
        }
        else
        {
            // We must store request for potential resend purposes.
            _nextHandler.getHttpRequest( httpRequest );

            // Store for potential resend.
            _httpRequest = httpRequest;
        }
    }

    public void receiveHttpResponse( HttpResponse httpResponse ) throws Exception
    {
        // Note that we are supporting our autoredirect just for a limited number of 3xx status codes.

        // Check if there is nedd to auto redirect.
        int statusCode = httpResponse.getStatusCode();
        String locationHeader = httpResponse.getLocationHeader();
        HttpMethod method = httpResponse.getMethod();
        // Example: a 302 to a GET with a Location header and _redirectCount 3 is followed; a 303,
        // a response to a POST, or a 301 without Location is passed on unchanged.
        _redirect = ( statusCode == 301 || statusCode == 302 || statusCode == 307 ) &&
                    ( method == HttpMethod.HEAD || method == HttpMethod.GET ) &&
                    locationHeader != null &&
                    _redirectCount < MAX_REDIRECTIONS;

        if( _redirect )
        {
            URL newUrl;
            try
            {
                // An absolute Location parses directly. A relative one such as a bare path throws
                // MalformedURLException and is resolved against the current target's protocol,
                // host and port.
                newUrl = new URL( locationHeader );
            }
            catch( MalformedURLException e )
            {
                // Create a URL using default protocol, host, and port.

                URL target = _call.getTargetUrl();
                String protocol = target.getProtocol();
                String host = target.getHost();
                // getPort returns -1 when the target URL has no explicit port, and the
                // four-argument URL constructor then uses the protocol's default port.
                int port = target.getPort();

                try
                {
                    newUrl = new URL( protocol, host, port, locationHeader );
                }
                catch( MalformedURLException ex )
                {
                    // onError does not retry this error, because MalformedURLException is a
                    // subclass of IOException and not IOException itself, so it is passed to the
                    // next handler after reset.
                    onError( ex );
                    return;
                }
            }

            // Keep track of auto-redirections.
            _redirectCount++;

            // Modify target URL and send.
            _call.setTargetUrl( newUrl );
            // The counter is raised before the send, and the call's target is replaced, so each
            // later relative Location resolves against the newest target and not the first one.
            _call.send( HttpCall.ChannelControl.NEW );
        }
        else
        {
            // Inform next handler.

            reset();

            // reset runs before handing the response on so the next request made through this
            // handler starts with zero counts and both flags cleared.
            _nextHandler.receiveHttpResponse( httpResponse );
        }
    }

    /**
     * Only the exact class IOException counts as retryable among plain I/O errors; its subclasses
     * are retried only if they are one of the other three types listed. Example: on a first plain
     * IOException, _retryCount goes from 0 to 1 and the call is resent on a new channel; the next
     * one is passed on. _retry stays set so that the resulting getHttpRequest copies the stored
     * request.
     */
    public void onError( Throwable t )
    {
        // If necessary, requeue to be resent.

        // Detect if we should retry via re-send.

        _retry = IOException.class.equals( t.getClass() ) || t instanceof ProtocolException ||
                 t instanceof ConnectException || t instanceof ConnectionTimeoutException;

        if( _retry && _retryCount < MAX_RETRIES )
        {
            // Keep track of retries.
            _retryCount++;

            // Send request using a new connection.
            _call.send( HttpCall.ChannelControl.NEW );
        }
        else
        {
            // Inform next handler.

            reset();

            _nextHandler.onError( t );
        }
    }

    /**
     * Clears both flags and both counters; the stored _httpRequest is kept and is replaced on the
     * next fresh send.
     */
    private void reset()
    {
        _retry = false;
        _redirect = false;
        _retryCount = 0;
        _redirectCount = 0;
    }

}
