/*
 * Wraps a connection Channel with the per-connection state the HTTP layer keeps while the channel
 * moves between pools and calls. This state covers the controller that dispatches to the current
 * handler, cached target and proxy authentication tokens, the pool key, and tunnel and privacy
 * flags. activate rebinds the controller to a handler and resumes the channel; isActive and
 * destroy defer to the wrapped channel. setHttpClientController must be called before activate, as
 * HttpClient does whenever it opens or tunnels a channel.
 */
package net.rim.firefly.http;

import net.rim.firefly.Channel;
import net.rim.firefly.pool.PoolableChannel;
import net.rim.firefly.thread.ThreadAllocationException;

/**
 * HttpClientChannel wraps a Firefly channel and provide additional data
 * members to control authentication token caching, tunneling and privacy
 * requirements.
 * 
 */
public class HttpClientChannel implements PoolableChannel
{
    private final Channel _channel;
    /**
     * Replaced when HttpClient.openTunnel installs a new controller on the same connection, so
     * activate always binds the latest one.
     */
    private HttpClientController _httpClientController;
    /**
     * Stored with the connection, not the call, so the token stays after the channel is returned
     * to a pool and borrowed again. The proxy token below behaves the same way.
     */
    private String _targetAuthenticationToken;
    private String _proxyAuthenticationToken;
    private String _key;
    /**
     * Starts false. HttpClient.openTunnel sets it true, and HttpCall then skips tunnel creation
     * when it borrows this channel again.
     */
    private boolean _viaTunnel;
    /**
     * Starts false. HttpClient sets it for https channels, and HttpCall then returns the channel
     * to the private pool instead of the public one.
     */
    private boolean _private;

    /**
     * Creates an HttpClientChannel based on a Firefly Channel instance
     * 
     * @param channel
     *            the base Firefly Channel
     */
    public HttpClientChannel(Channel channel)
    {
        _channel = channel;
        _viaTunnel = false;
        _private = false;
    }
    
    /**
     * @return the Firefly Channel base instance for this HttpClientChannel
     */
    public Channel getChannel()
    {
        return _channel;
    }
    
    /**
     * Provide the HttpClientController that the channel is using. The
     * HttpClientController provides the callback mechanism for this channel to
     * invoke the HttpClientHandler.
     * 
     * @param httpClientController
     *            the HttpClientController
     */
    public void setHttpClientController(HttpClientController httpClientController)
    {
        _httpClientController = httpClientController;
    }
    
    /**
     * Caches the target authentication token to be used during subsequent
     * requests on this channel.
     * 
     * @param token
     *            the target authentication token to cache
     */
    public void cacheTargetAuthenticationToken(String token)
    {
        _targetAuthenticationToken = token;
    }

    /**
     * Caches the proxy authentication token to be used during subsequent
     * requests on this channel.
     * 
     * @param token
     *            the proxy authentication token to cache
     */
    public void cacheProxyAuthenticationToken(String token)
    {
        _proxyAuthenticationToken = token;
    }

    /**
     * @return the cached target authentication token on this channel
     */
    public String targetAuthenticationToken()
    {
        return _targetAuthenticationToken;
    }

    /**
     * @return the cached proxy authentication token on this channel
     */
    public String proxyAuthenticationToken()
    {
        return _proxyAuthenticationToken;
    }
    
    /**
     * Binds this channel to use the given HttpClientHandler, and subsequently resumes
     * the underlying channel.
     * 
     * @param httpClientHandler the HTTP handler to use
     * @throws ThreadAllocationException
     */
    public void activate(HttpClientHandler httpClientHandler)
        throws ThreadAllocationException
    {
        // The handler is set before resuming, so callbacks raised after the channel resumes reach
        // the new handler.
        _httpClientController.setHttpClientHandler(httpClientHandler);
        _channel.resume();
    }
    
    @Override
    public String getKey()
    {
        return _key;
    }
    
    @Override
    public void setKey(String key)
    {
        _key = key;
    }
    
    @Override
    public boolean isActive()
    {
        return _channel.isActive();
    }
    
    @Override
    public void destroy()
    {
        // The field comes straight from the constructor argument; this check covers a wrapper
        // built around null.
        if (_channel != null)
        {
            _channel.destroy();
        }
    }
    
    /**
     * Sets whether this channel was created through a tunnel.
     * 
     * @param viaTunnel
     *            whether this channel was created through a tunnel
     */
    public void setViaTunnel(boolean viaTunnel)
    {
        _viaTunnel = viaTunnel;
    }

    /**
     * @return <code>true</code> if this channel was created via a tunnel;
     *         <code>false</code> otherwise
     */
    public boolean viaTunnel()
    {
        return _viaTunnel;
    }

    /**
     * @return <code>true</code> if this channel is marked private;
     *         <code>false</code> otherwise
     */
    public boolean isPrivate()
    {
        return _private;
    }

    /**
     * Marks this channel as private
     * 
     * @param pr
     *            whether or not this channel should be marked private
     */
    public void setPrivate(boolean pr)
    {
        _private = pr;
    }
}
