/*
 * Drives creation of a CONNECT tunnel for a call. After initiateTunnelCreation, the next request
 * built through this handler becomes a CONNECT to the target's host and port, and the status of
 * its response decides whether the call opens the tunnel or destroys the channel. Outside tunnel
 * creation, every call passes straight to the next handler.
 */
package net.rim.firefly.http;

import java.net.URL;

/**
 * Handle the mangement of tunnel creation and failure. Information about remote host and port need to be in
 * synch during tunnel creation and while calling next handler.
 */
public class TunnelHttpClientHandler implements HttpClientHandler
{
    private static char COLON = ':';

    private HttpClientHandler _nextHandler;
    private HttpCall          _call;
    private boolean           _creatingTunnel;

    public TunnelHttpClientHandler( HttpCall httpCall )
    {
        // Iniatilize members.

        _call = httpCall;
        _creatingTunnel = false;
    }

    public void initiateTunnelCreation()
    {
        // Flag tunnel creation.
        _creatingTunnel = true;
    }

    public void setNextHandler( HttpClientHandler nextHandler )
    {
        _nextHandler = nextHandler;
    }

    /**
     * While creating a tunnel, the next handler is not asked for a request. The URI is host,
     * colon, port as given by HttpClient.getPort; for example, host h and port 8443 give "h:8443".
     */
    public void getHttpRequest( HttpRequest httpRequest ) throws Exception
    {
        if( _creatingTunnel )
        {
            // Set method.
            httpRequest.setMethod( HttpMethod.CONNECT );

            // Set request uri.
            URL target = _call.getTargetUrl();
            String targetHost = target.getHost();
            int targetPort = HttpClient.getPort( target );
            httpRequest.setRequestUri( targetHost + COLON + targetPort );
        }
        else
        {
            _nextHandler.getHttpRequest( httpRequest );
        }
    }

    public void receiveHttpResponse( HttpResponse httpResponse ) throws Exception
    {
        // The flag is cleared before branching so that every later response passes through. On 200
        // the CONNECT response is consumed here and the call opens the tunnel. On any other status
        // the channel is destroyed and the CONNECT response itself reaches the next handler.
        if( _creatingTunnel )
        {
            // Reset creation flag.
            _creatingTunnel = false;

            // Status of 200 indicates success.
            if( httpResponse.getStatusCode() == 200 )
            {
                _call.openTunnel();
            }
            else
            {
                // Destroy our only connection.
                _call.destroyChannel();

                // Inform next handler anyway.
                _nextHandler.receiveHttpResponse( httpResponse );
            }
        }
        else
        {
            _nextHandler.receiveHttpResponse( httpResponse );
        }
    }

    public void onError( Throwable t )
    {
        // The flag is cleared so that a failed tunnel attempt does not turn the next request into
        // a CONNECT.
        _creatingTunnel = false;

        _nextHandler.onError( t );
    }

}
