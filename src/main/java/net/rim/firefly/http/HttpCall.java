/*
 * Drives one HTTP request-response exchange over a pooled channel and sits in the middle of a
 * handler chain. The chain runs BasicHttpClientHandler, then the authentication, tunnel and resend
 * handlers, then this object, then the caller's handler. send borrows a channel whose key reflects
 * host, port and any tunnel target, and activates it with the head of the chain. Callbacks flow
 * back through here, where the channel is returned to its pool on keep-alive or destroyed
 * otherwise. The _channel field is shared by all these steps and is cleared whenever an exchange
 * ends.
 */
package net.rim.firefly.http;

import java.io.IOException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import net.rim.firefly.ClosedChannelInvocationException;
import net.rim.firefly.http.authentication.AuthenticationHttpClientHandler;
import net.rim.firefly.http.authentication.HttpCredentialsProvider;
import net.rim.firefly.pool.ChannelPool;
import net.rim.firefly.pool.PoolableChannelBuilderException;
import net.rim.firefly.thread.ThreadAllocationException;

/**
 * HttpCall instances provide an interface to perform HTTP request-response
 * interaction with the server. During a call, a full request-response
 * interaction occurs with the server. If the response keeps the connection
 * alive, the channel is returned to its pool for reuse; otherwise it is
 * destroyed.
 * <p>
 * The HttpCall constructor is package private. New instances can only be
 * instantiated by calling HttpClient.createHttpCall
 * <p>
 * See the documentation for {@link net.rim.firefly.http.HttpClientHandler} for
 * details on when the callback methods are are invoked for this handler.
 */
public class HttpCall implements HttpClientHandler
{
    /**
     * ChannelControl represents different channel usage strategies that can be
     * supported during a call. These values are passed into
     * {@link #send(ChannelControl)}
     */
    public static enum ChannelControl
    {
        /** Send the call using a new channel. */
        NEW,
        /** Send the call using the previously used channel. */
        SAME,
        /**
         * Send the call using a channel from the channel pool, or a new one
         * if none is available.
         */
        NORMAL
    }
    
    private final static char COLON = ':';
    /**
     * Separates the proxy endpoint from the tunnel target inside a pool key, giving keys such as
     * "proxy:8080:tunnel-to:bank:443".
     */
    private final static String TUNNEL_TO = ":tunnel-to:";
    private final static String HTTPS = "https";
    
    private final HttpClient _httpClient; 
    /**
     * Channels for this call are borrowed from this per-principal pool. Its builder in HttpClient
     * borrows from the public pool in turn.
     */
    private final ChannelPool _privateChannelPool;
    /**
     * Used only to take back channels that are not marked private.
     */
    private final ChannelPool _publicChannelPool;
    private final BasicHttpClientHandler _basicHandler;
    private final TunnelHttpClientHandler _tunnelHandler;
    private final AuthenticationHttpClientHandler _authHandler;
    private final ResendHttpClientHandler _resendHandler;
    /**
     * The caller's handler, the last link of the chain. It receives the request to fill in, the
     * response and any error.
     */
    private final HttpClientHandler _nextHandler;
    private URL _target;
    private URL _proxy;
    private HttpCredentialsProvider _credentialsProvider;
    /**
     * The channel of the exchange in progress. It is null before the first send and after a
     * response or error ends the exchange.
     */
    private HttpClientChannel _channel;

    /**
     * Creates a new HttpCall instance, which sends a request for the desired
     * target url to the server.
     * 
     * @param target
     *            the target url
     * @param handler
     *            the HttpClientHandler that callbacks should be issued to
     * @param privateChannelPool
     *            the private channel pool for the object
     * @param publicChannelPool
     *            the public channel pool
     * @param httpClient
     *            the HttpClient that is servicing this request
     */
    HttpCall(URL target, HttpClientHandler handler, ChannelPool privateChannelPool,
        ChannelPool publicChannelPool, HttpClient httpClient)
    {
        _target = target;
        _httpClient = httpClient;
        _privateChannelPool = privateChannelPool;
        _publicChannelPool = publicChannelPool;

        // Each helper handler is given this call so it can read the call's settings, as
        // BasicHttpClientHandler does with the target URL and proxy.
        _basicHandler = new BasicHttpClientHandler(this);
        _tunnelHandler = new TunnelHttpClientHandler(this);
        _resendHandler = new ResendHttpClientHandler(this);
        _authHandler = new AuthenticationHttpClientHandler(this);

        // Set up the pipeline
        // | _basicHandler
        // | _authHandler / _tunnelHandler / _resendHandler
        // | this
        // | _nextHandler
        _basicHandler.setNextHandler(_authHandler);
        _authHandler.setNextHandler(_tunnelHandler);
        _tunnelHandler.setNextHandler(_resendHandler);
        _resendHandler.setNextHandler(this);
        _nextHandler = handler;
    }
    
    /**
     * Sets the target URL that the request will be sent to the server.
     * 
     * @param target
     *            the target url
     */
    public void setTargetUrl(URL target)
    {
        _target = target;
        // A channel connected for the old target would reach the wrong host, so it is destroyed
        // rather than pooled.
        destroyChannel();
    }

    /**
     * @return the target URL for this call
     */
    public URL getTargetUrl()
    {
        return _target;
    }
    
    /**
     * Sets the URL for the target proxy.
     * 
     * @param proxy
     *            the url of the target proxy
     */
    public void setProxyUrl(URL proxy)
    {
        _proxy = proxy;
    }
    
    /**
     * @return the proxy URL
     */
    public URL getProxyUrl()
    {
        return _proxy;
    }

    /**
     * @return the HttpCredentialsProvider for this call
     */
    public HttpCredentialsProvider getCredentialsProvider()
    {
        return _credentialsProvider;
    }

    /**
     * @return the HttpClientHandler for this call
     */
    public HttpClientHandler getHandler()
    {
        return _nextHandler;
    }

    /**
     * Sets the credentials provider to use for authenticating the call, if the
     * target requires authentication.
     * 
     * @param credentialsProvider
     *            the credentials provider to use; set to null to not do any
     *            authentication during the call
     */
    public void setCredentialsProvider(HttpCredentialsProvider credentialsProvider)
    {
        _credentialsProvider = credentialsProvider;
    }

    /**
     * @return <code>true</code> if this call will be made via a proxy;
     *         <code>false</code> otherwise
     */
    public boolean viaProxy()
    {
        return _proxy != null;
    }

    /**
     * @return <code>true</code> if this call will be made via a tunnel;
     *         <code>false</code> otherwise
     */
    public boolean viaTunnel()
    {
        // A tunnel is used only for an HTTPS target behind a proxy. Plain HTTP through a proxy
        // sends absolute URIs instead.
        return _proxy != null && HTTPS.equalsIgnoreCase(_target.getProtocol());
    }

    public void send()
    {
        this.send(ChannelControl.NORMAL);
    }

    public void send(ChannelControl channelControl)
    {
        try
        {
            // SAME skips this block and reuses whatever channel is still held. NEW and NORMAL
            // first destroy any channel left from an earlier exchange.
            if (channelControl == ChannelControl.NEW || channelControl == ChannelControl.NORMAL)
            {
                destroyChannel();
                
                // false tells the pool not to hand out an idle channel, matching
                // ChannelControl.NEW.
                boolean useChannelPool = (channelControl != ChannelControl.NEW);

                // Determine which server to connect to
                URL connectTo;
                if (this.viaProxy())
                {
                    connectTo = _proxy;
                }
                else
                {
                    connectTo = _target;
                }
                
                // Create a key to ensure channels aren't reused between
                // hosts or protocols
                String key = connectTo.getHost() + COLON + HttpClient.getPort(connectTo);
                // Including the target means a channel tunnelled to one server is never matched
                // for another server behind the same proxy. For example, "proxy:8080" becomes
                // "proxy:8080:tunnel-to:bank:443", with getPort supplying 443 when the URL has no
                // port.
                if (this.viaTunnel())
                {
                    key = key + TUNNEL_TO + _target.getHost() + COLON + HttpClient.getPort(_target);
                }
                
                // Get or create a channel to send the request to
                _channel = (HttpClientChannel) _privateChannelPool.borrowChannel(connectTo, key, useChannelPool);
                // A channel already flagged as tunnelled by HttpClient.openTunnel can be used as
                // is. Only a channel still talking to the proxy needs the tunnel handler to start
                // tunnel creation.
                if (!_channel.viaTunnel() && this.viaTunnel())
                {
                    // Initiate the creation of a tunneling channel
                    _tunnelHandler.initiateTunnelCreation();
                }
            }
            // In all cases, use the current channel now.
            if (_channel != null && _channel.isActive())
            {
                // activate binds the head of the chain to the channel's controller and resumes the
                // channel, which starts the exchange.
                _channel.activate(_basicHandler);
            }
            else
            {
                // Reached with SAME when no channel is held, or when the held channel is no longer
                // active. The chain is told of the failure instead of sending.
                _basicHandler.onError(new ClosedChannelInvocationException());
            }
        }
        catch (PoolableChannelBuilderException e)
        {
            // The builders wrap IOException and security exceptions from opening a channel; the
            // cause is unwrapped so the handlers see the original failure.
            _basicHandler.onError(e.getTargetException());
        }
        catch (ThreadAllocationException e)
        {
            _basicHandler.onError(e);
        }
    }
    
    public void openTunnel()
        throws ThreadAllocationException, IOException, NoSuchAlgorithmException, KeyManagementException
    {
        // HttpClient installs a new controller for the target on the same connection, wrapped in
        // SSL for HTTPS. The channel is then activated again because the new controller has no
        // handler yet.
        _httpClient.openTunnel(_target, _channel);
        _channel.activate(_basicHandler);
    }

    public void destroyChannel()
    {
        // Destroyed channels are never handed back to a pool. Clearing the field makes a later
        // SAME send report a closed channel.
        if (_channel != null)
        {
            _channel.destroy();
            _channel = null;
        }
    }

    /**
     * @param channel
     *            the HttpClientChannel to return to its channel pool
     */
    private void returnChannel(HttpClientChannel channel)
    {
        if (channel != null)
        {
            if (channel.isPrivate())
            {
                _privateChannelPool.returnChannel(channel);
            }
            else
            {
                _publicChannelPool.returnChannel(channel);
            }
            // Once returned, the channel may be borrowed by another call, so this call must stop
            // referring to it.
            _channel = null;
        }
    }

    /**
     * Marks the channel currently associated with this HttpCall as private,
     * so that it is returned to the private channel pool.
     */
    public void markPrivate()
    {
        if (_channel != null)
        {
            _channel.setPrivate(true);
        }
    }

    /**
     * @return the HttpClientChannel associated with this HttpCall
     */
    public HttpClientChannel getChannel()
    {
        return _channel;
    }

    @Override
    public void getHttpRequest(HttpRequest httpRequest)
        throws Exception
    {
        _nextHandler.getHttpRequest(httpRequest);
    }

    @Override
    public void receiveHttpResponse(HttpResponse httpResponse)
        throws Exception
    {
        // The channel is captured first because the field is cleared before the caller's handler
        // runs.
        HttpClientChannel channel = _channel;
        boolean returnChannel = httpResponse.isConnectionKeepAlive();

        // If returning the channel to the pool, null out the channel
        // reference to avoid inconsistencies in case another call is
        // made before returnChannel is called
        if (!returnChannel)
        {
            destroyChannel();
        }
        _channel = null;
        // Done with the call. The channel is back in its pool before the caller's handler runs,
        // so a send from the handler, or from a caller that it wakes, can reuse it.
        if (returnChannel)
        {
            returnChannel(channel);
        }
        // A send issued from inside this callback sees _channel as null. With NORMAL it borrows
        // a pooled channel; with SAME it reports a closed channel.
        _nextHandler.receiveHttpResponse(httpResponse);
    }

    @Override
    public void onError(Throwable t)
    {
        // Any error ends the exchange, and its channel is destroyed, never pooled.
        destroyChannel();
        _nextHandler.onError(t);
    }
}
