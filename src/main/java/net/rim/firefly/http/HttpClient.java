/*
 * Manages HTTP and HTTPS connections for HttpCall objects. After start it owns one public channel
 * pool and a map of private pools keyed by principal, and it runs a timer that periodically
 * maintains all pools. Channels get an HTTP controller, wrapped in an SSL controller for https.
 * Private pools obtain channels by borrowing from the public pool, whose builder opens new
 * connections. Calls can be created only while RUNNING. Both stop methods cancel the timer,
 * destroy every pool and stop the base client, each step guarded so one failure does not skip the
 * rest. getPort supplies default ports so keys and SSL peers always carry an explicit port.
 */
package net.rim.firefly.http;

import java.io.IOException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import net.rim.firefly.Channel;
import net.rim.firefly.Client;
import net.rim.firefly.Controller;
import net.rim.firefly.pool.ChannelPool;
import net.rim.firefly.pool.PoolableChannel;
import net.rim.firefly.pool.PoolableChannelBuilder;
import net.rim.firefly.pool.PoolableChannelBuilderException;
import net.rim.firefly.ssl.SSLClientController;
import net.rim.firefly.ssl.SSLConfiguration;
import net.rim.firefly.thread.ThreadAllocationException;

/**
 * HttpClient provides support for HTTP interaction with a remote server.
 * <p>
 * Interaction with a server is performed using an HttpCall instance.
 * Control over helper parameters such as proxies or credentials is enabled
 * through the HttpCall class.
 * <p>
 * HttpClient provides support for the following features:
 * <ul>
 * <li>Secure HTTP connections over HTTPS</li>
 * <li>Use of HTTP proxies, including tunneling through proxies</li>
 * <li>Authentication using a credentials provider</li>
 * </ul>
 * 
 */
public class HttpClient extends Client
{
    private static final String HTTP = "http";
    private static final String HTTPS = "https";
    
    private static final int DEFAULT_HTTP_PORT = 80;
    private static final int DEFAULT_HTTPS_PORT = 443;
    
    // State of the client.
    private enum State { STOPPED, STARTING, RUNNING };

    private final HttpClientConfiguration _httpClientConfiguration;
    private final SSLConfiguration _sslConfiguration;
    /**
     * Delay in milliseconds, as java.util.Timer uses, from one maintenance pass being scheduled
     * until it runs.
     */
    private final long _timePeriodBetweenCleanUps;
    
    // Private channel pool data
    private final int _maxPrivatePoolSize;
    private final int _maxPrivatePoolSizePerHostPort;
    private final long _privateChannelTtl;
    
    // Public channel pool data
    private final int _maxPublicPoolSize;
    private final int _maxPublicPoolSizePerHostPort;
    private final long _publicChannelTtl;

    /**
     * Private pools use _privateChannelBuilder, which borrows from the public pool; only the
     * public builder opens connections.
     */
    private final PoolableChannelBuilder _privateChannelBuilder;
    private final PoolableChannelBuilder _publicChannelBuilder;

    /**
     * Map key used when the principal is null, so all such calls share one private pool.
     */
    private final Object _defaultPrincipal;
    /**
     * Guarded by synchronizing on the map itself. Each principal key gets one pool, created on
     * first use in createHttpCall.
     */
    private final Map<Object, ChannelPool> _privateChannelPoolMap;
    /**
     * Created by start and set to null by destroyChannelPools, so it exists only while the client
     * is started.
     */
    private ChannelPool _publicChannelPool;
    private Timer _timer;
    /**
     * Goes from STOPPED to STARTING to RUNNING in start, and back to STOPPED in either stop. The
     * public entry points require RUNNING.
     */
    private State _state;

    /**
     * Creates a new instance of HttpClient
     */
    public HttpClient()
    {
        this(null, null);
    }

    /**
     * Creates a new instance of an HttpClient with the specified name
     * 
     * @param name
     *            name of the HttpClient
     */
    public HttpClient(String name)
    {
        this(name, null);
    }

    /**
     * Creates a new instance of an HttpClient with the specified client
     * configuration
     * 
     * @param hcc
     *            the client configuration
     */
    public HttpClient(HttpClientConfiguration hcc)
    {
        this(null, hcc);
    }

    /**
     * Creates a new instance of an HttpClient with the specified name and client
     * configuration
     * 
     * @param name
     *            name of the client
     * @param httpClientConfiguration
     *            client configuration
     */
    public HttpClient(String name, HttpClientConfiguration httpClientConfiguration)
    {
        // Create a new Client instance.
        super("HTTP Client:" + name, httpClientConfiguration);

        // Copy the HttpClientConfiguration.
        _httpClientConfiguration = new HttpClientConfiguration(httpClientConfiguration);

        _sslConfiguration = _httpClientConfiguration.getSslConfiguration();
        _timePeriodBetweenCleanUps = _httpClientConfiguration.getChannelPoolMaintananceDelay();

        // Private channel pool data
        _maxPrivatePoolSize = _httpClientConfiguration.getMaxPrivateChannelPoolSize();
        _maxPrivatePoolSizePerHostPort = _httpClientConfiguration.getMaxPrivateChannelPoolSizePerHostPort();
        _privateChannelTtl = _httpClientConfiguration.getPooledPrivateChannelTtl();
        
        // Public channel pool data
        _maxPublicPoolSize = _httpClientConfiguration.getMaxPublicChannelPoolSize();
        _maxPublicPoolSizePerHostPort = _httpClientConfiguration.getMaxPublicChannelPoolSizePerHostPort();
        _publicChannelTtl = _httpClientConfiguration.getPooledPublicChannelTtl();

        _privateChannelBuilder = new PrivateChannelBuilder();
        _publicChannelBuilder = new PublicChannelBuilder();

        _defaultPrincipal = new Object();

        _state = State.STOPPED;

        _privateChannelPoolMap = new HashMap<Object, ChannelPool>();
    }

    private void assertRunning()
    {
        // Any call before start completes, or after stop, fails with IllegalStateException.
        if (_state != State.RUNNING)
        {
            throw new IllegalStateException();
        }
    }

    private void assertStopped()
    {
        // start is accepted only from STOPPED, so a second start without a stop in between fails.
        if (_state != State.STOPPED)
        {
            throw new IllegalStateException();
        }
    }

    /**
     * Installs, on the connection already held by httpClientChannel, a fresh controller that
     * speaks to target; no new socket is opened. A null target leaves the channel unchanged.
     */
    void openTunnel(URL target, HttpClientChannel httpClientChannel)
        throws IOException, NoSuchAlgorithmException, KeyManagementException, ThreadAllocationException
    {
        assertRunning();
        if (target != null)
        {
            String protocol = target.getProtocol();
            String host = target.getHost();
            int port = getPort(target);
            Channel channel = httpClientChannel.getChannel();
            
            int maxHttpMessageSize = _httpClientConfiguration.getMaxHttpMessageSize();
            HttpClientController hcController = new HttpClientController(maxHttpMessageSize);

            Controller controller;
            // Only http and https are accepted, in any letter case; any other scheme raises
            // IllegalArgumentException.
            if (HTTP.equalsIgnoreCase(protocol))
            {
                controller = hcController;
            }
            else if (HTTPS.equalsIgnoreCase(protocol))
            {
                // Wrap the Firefly channel with an SSL controller.
                controller = new SSLClientController(host, port, hcController, _sslConfiguration);
            }
            else
            {
                throw new IllegalArgumentException();
            }

            // Tell the channel about the Firefly controller to use to write.
            channel.setController(controller);
            
            // Keep track of the controller
            httpClientChannel.setHttpClientController(hcController);
            // Flagging the channel stops HttpCall from starting tunnel creation again when this
            // connection is later borrowed under the same key.
            httpClientChannel.setViaTunnel(true);
            // Assume that the channel can serve only one call due to the SSL
            // encryption
            httpClientChannel.setPrivate(HTTPS.equalsIgnoreCase(protocol));
        }
    }

    /**
     * Creates an HTTP(S) connection to the host and port combination identified
     * by the given URL.
     * 
     * @param connectTo
     *            url provided to get the host and port to connect to
     * 
     * @return an HTTP(S) client channel
     * @throws IOException
     * @throws NoSuchAlgorithmException
     * @throws KeyManagementException
     * @throws ThreadAllocationException
     */
    HttpClientChannel openChannel(URL connectTo)
        throws IOException, NoSuchAlgorithmException, KeyManagementException, ThreadAllocationException
    {
        assertRunning();
        HttpClientChannel httpClientChannel = null;
        // A null URL yields a null channel rather than an exception.
        if (connectTo != null)
        {
            String protocol = connectTo.getProtocol();
            String host = connectTo.getHost();
            // For https, host and port also identify the SSL peer, so getPort's default of 443 is
            // used when the URL has no port.
            int port = getPort(connectTo);
            
            int maxHttpMessageSize = _httpClientConfiguration.getMaxHttpMessageSize();
            HttpClientController hcController = new HttpClientController(maxHttpMessageSize);

            Controller controller;
            if (HTTP.equalsIgnoreCase(protocol))
            {
                controller = hcController;
            }
            else if (HTTPS.equalsIgnoreCase(protocol))
            {
                // Wrap the Firefly channel with an SSL controller.
                controller = new SSLClientController(host, port, hcController, _sslConfiguration);
            }
            else
            {
                throw new IllegalArgumentException();
            }
            // Opens the connection through the base Client with the chosen controller. For https,
            // the SSL controller wraps the HTTP one, so HTTP data passes through SSL.
            Channel channel = openChannel(host, port, controller);
            httpClientChannel = new HttpClientChannel(channel);
            // Keep track of the controller
            httpClientChannel.setHttpClientController(hcController);
            // A freshly opened channel talks directly to connectTo. When that is a proxy for an
            // https target, this false flag makes HttpCall start tunnel creation. HTTPS channels
            // are then marked private, which sends them back to the principal's pool instead of
            // the public one.
            httpClientChannel.setViaTunnel(false);
            // Assume that the channel can serve only one call due to the SSL
            // encryption
            httpClientChannel.setPrivate(HTTPS.equalsIgnoreCase(protocol));
        }
        return httpClientChannel;
    }

    /**
     * Creates an HttpCall instance that can be set up and sent to the given
     * target URL.
     * 
     * @param target
     *            the target URL to send the HttpCall to
     * @param handler
     *            HttpClientHandler instance that should be called back for the
     *            HttpResponse
     * @return an HttpCall
     */
    public HttpCall createHttpCall(URL target, HttpClientHandler handler)
    {
        assertRunning();
        // A null principal selects the default principal's private pool.
        return createHttpCall(null, target, handler);
    }

    /**
     * Creates an HttpCall instance that can be set up and sent to the given
     * target URL for the given principal.
     * 
     * @param principal
     *            the principal to create this call for; calls created for the
     *            same principal share the same private channel pool
     * @param target
     *            the target URL to send the HttpCall to
     * @param handler
     *            HttpClientHandler instance that should be called back for the
     *            HttpResponse
     * @return an HttpCall
     */
    public HttpCall createHttpCall(Object principal, URL target, HttpClientHandler handler)
    {
        assertRunning();
        // A null target or handler is rejected before any pool is looked up or created.
        if (target == null || handler == null)
        {
            throw new IllegalArgumentException();
        }
        Object principalKey = principal == null ? _defaultPrincipal : principal;
        ChannelPool privateChannelPool;
        // Lookup and creation happen under the map's lock, so two threads asking for the same
        // principal get the same pool.
        synchronized (_privateChannelPoolMap)
        {
            privateChannelPool = _privateChannelPoolMap.get(principalKey);
            if (privateChannelPool == null)
            {
                // Uses the private limits and builder, so a channel this pool lacks is borrowed
                // from the public pool.
                privateChannelPool = new ChannelPool
                (
                    _maxPrivatePoolSize,
                    _maxPrivatePoolSizePerHostPort,
                    _privateChannelTtl,
                    _privateChannelBuilder
                );
                _privateChannelPoolMap.put(principalKey, privateChannelPool);
            }
        }
        // The call also gets the public pool so it can return non-private channels there directly.
        return new HttpCall(target, handler, privateChannelPool, _publicChannelPool, this);
    }
    
    /**
     * Creates a BlockingHttpCall instance that can be set up and sent to the
     * given target URL. This call always blocks as the
     * {@link BlockingHttpCall#send()} method is invoked, and is convenient when
     * the desired call interaction is simple.
     * <p>
     * The send method can be called with one of the public send methods in the
     * BlockingHttpCall class.
     * 
     * @param target
     *            the target URL to send the HttpCall to
     * @return a BlockingHttpCall
     */
    public BlockingHttpCall createBlockingHttpCall(URL target)
    {
        assertRunning();
        return createBlockingHttpCall(null, target);
    }

    /**
     * Creates a BlockingHttpCall instance that can be set up and sent to the
     * given target URL for the given principal. This call always blocks as the
     * {@link BlockingHttpCall#send()} method is invoked, and is convenient when
     * the desired call interaction is simple.
     * 
     * The send method can be called with one of the public send methods in the
     * BlockingHttpCall class.
     * 
     * @param principal
     *            the principal to create this call for; calls created for the
     *            same principal share the same private channel pool
     * @param target
     *            the target URL to send the HttpCall to
     * @return a BlockingHttpCall
     */
    public BlockingHttpCall createBlockingHttpCall(Object principal, URL target)
    {
        assertRunning();
        // Each blocking call gets its own handler, because a handler holds a single pending
        // request and outcome.
        BlockingHttpClientHandler httpClientHandler = new BlockingHttpClientHandler();
        HttpCall httpCall = createHttpCall(principal, target, httpClientHandler);
        return new BlockingHttpCall(httpCall, httpClientHandler);
    }
    
    /**
     * Destroys the default principal context, including its private channel
     * pool.
     */
    public void destroyPrincipalContext()
    {
        assertRunning();
        destroyPrincipalContext(null);
    }

    /**
     * Destroys the principal context for the specified principal, including
     * its private channel pool.
     * 
     * @param principal
     *            the principal whose principal context should be destroyed
     */
    public void destroyPrincipalContext(Object principal)
    {
        assertRunning();
        Object principalKey = principal == null ? _defaultPrincipal : principal;
        ChannelPool channelPool;
        synchronized (_privateChannelPoolMap)
        {
            // Removal and destruction happen under the map's lock, so a concurrent createHttpCall
            // for this principal either sees the old pool before removal or creates a new one
            // afterwards.
            channelPool = _privateChannelPoolMap.remove(principalKey);
            if (channelPool != null)
            {
                channelPool.destroy();
            }
        }
    }

    /**
     * Starts the client.
     * 
     * @throws IOException
     */
    @Override
    public synchronized void start()
        throws IOException
    {
        assertStopped();
        // Until RUNNING is set at the end, the create and destroy methods keep rejecting calls, so
        // none see a half-started client.
        _state = State.STARTING;

        // Create the channel pools.
        _publicChannelPool = new ChannelPool
        (
            _maxPublicPoolSize,
            _maxPublicPoolSizePerHostPort,
            _publicChannelTtl,
            _publicChannelBuilder
        );

        // Set up the timer for the cleanup task
        String name = getName();
        _timer = new Timer("Cleanup timer:" + name);
        // Scheduled once here; each CleanUpTask run schedules the next. Passes therefore never
        // overlap, and each gap is counted from when the previous pass scheduled its successor.
        _timer.schedule
        (
            new CleanUpTask(),
            _timePeriodBetweenCleanUps
        );
        // If super.start throws, the state stays STARTING, so start and the create methods keep
        // failing until a stop sets STOPPED.
        super.start();
        _state = State.RUNNING;
    }

    /**
     * Stops the client.
     */
    @Override
    public synchronized void stop()
    {
        // Each step has its own try block so a failure in one does not skip the next, and the
        // state becomes STOPPED in every case.
        try
        {
            // Cancel the cleanup timer.
            if (_timer != null)
            {
                // java.util.Timer.cancel discards the pending CleanUpTask; a pass already running
                // finishes.
                _timer.cancel();
                _timer = null;
            }
        }
        catch (Throwable t)
        {
            // Attempt to clean-up as much as possible
        }

        try
        {
            // Destroy the channel pools
            destroyChannelPools();
        }
        catch (Throwable t)
        {
            // Attempt to clean-up as much as possible
        }

        try
        {
            // Stop the parent
            super.stop();
        }
        catch (Throwable t)
        {
            // Attempt to clean-up as much as possible
        }
        _state = State.STOPPED;
    }

    /**
     * Stops the client.
     * 
     * @param timeout
     *            the timeout value passed to the parent's stop
     */
    @Override
    public synchronized void stop(long timeout)
    {
        // Same sequence as stop(), except that timeout is passed to the base client's stop.
        try
        {
            // Cancel the cleanup timer.
            if (_timer != null)
            {
                _timer.cancel();
                _timer = null;
            }
        }
        catch (Throwable t)
        {
            // Attempt to clean-up as much as possible
        }
        
        try
        {
            // Destroy the channel pools
            destroyChannelPools();
        }
        catch (Throwable t)
        {
            // Attempt to clean-up as much as possible
        }

        try
        {
            // Stop the parent
            super.stop(timeout);
        }
        catch (Throwable t)
        {
            // Attempt to clean-up as much as possible
        }
        _state = State.STOPPED;
    }

    /**
     * Called from both stop methods while they hold this object's lock. The public pool is
     * destroyed first, then every private pool under the map's lock.
     */
    private void destroyChannelPools()
    {
        // Destroy the public channel pool
        if (_publicChannelPool != null)
        {
            _publicChannelPool.destroy();
            _publicChannelPool = null;
        }
        
        // Destroy the private channel pools
        synchronized (_privateChannelPoolMap)
        {
            Collection<ChannelPool> privateChannelPools = _privateChannelPoolMap.values();
            for (ChannelPool privateChannelPool : privateChannelPools)
            {
                privateChannelPool.destroy();
            }
            // The map is emptied so that after a restart private pools are created again on
            // demand.
            _privateChannelPoolMap.clear();
        }
    }

    /**
     * Returns the port indicated by the URL, or the default for HTTP or HTTPS
     * if no port is specified.
     * 
     * @param url
     *            the URL to get the port from
     * @return the port from the given URL, or -1 if the URL is null or has no
     *         port and a protocol other than HTTP or HTTPS
     */
    public static int getPort(URL url)
    {
        int port = -1;
        if (url != null)
        {
            String protocol = url.getProtocol();
            int originalPort = url.getPort();
            // URL.getPort is -1 when no port is written; 0 is treated the same way.
            if (originalPort <= 0)
            {
                if (HTTP.equalsIgnoreCase(protocol))
                {
                    port = DEFAULT_HTTP_PORT;
                }
                else if (HTTPS.equalsIgnoreCase(protocol))
                {
                    port = DEFAULT_HTTPS_PORT;
                }
            }
            else
            {
                port = originalPort;
            }
        }
        return port;
    }

    /**
     * A periodic maintenance task that requests the channel pool check for
     * channels that need to be cleaned up.
     */
    private class CleanUpTask extends TimerTask
    {
        @Override
        public void run()
        {
            try
            {
                // Skipped once stop has cleared the public pool.
                if (_publicChannelPool != null)
                {
                    _publicChannelPool.maintain();
                }
                if (_privateChannelPoolMap != null)
                {
                    // Pools are copied under the lock and maintained outside it, so createHttpCall
                    // and destroyPrincipalContext are not blocked while pools are maintained.
                    List<ChannelPool> privateChannelPools = new LinkedList<ChannelPool>();
                    synchronized (_privateChannelPoolMap)
                    {
                        for (ChannelPool privateChannelPool : _privateChannelPoolMap.values())
                        {
                            privateChannelPools.add(privateChannelPool);
                        }
                    }
                    for (ChannelPool privateChannelPool : privateChannelPools)
                    {
                        privateChannelPool.maintain();
                    }
                }
            }
            catch (Throwable t)
            {
                // Attempt to clean up as much as possible
            }

            // Runs even when maintenance threw, so one failed pass does not end the cycle. After
            // stop has cancelled or cleared the timer, scheduling fails, the failure is swallowed,
            // and the cycle ends.
            try
            {
                // Reschedule this task.
                _timer.schedule
                (
                    new CleanUpTask(),
                    _timePeriodBetweenCleanUps
                );
            }
            catch (Throwable t)
            {
                // Attempt to clean up as much as possible
            }
        }
    }

    /**
     * Implementation of a channel builder for public client channels that
     * opens new connections
     */
    private class PublicChannelBuilder implements PoolableChannelBuilder
    {
        /**
         * Opens a brand-new connection to connectTo. Checked failures are wrapped so the pool can
         * pass them on, and HttpCall unwraps them with getTargetException.
         */
        @Override
        public PoolableChannel newPoolableChannel(URL connectTo, String key, boolean usePool)
            throws PoolableChannelBuilderException
        {
            try
            {
                return openChannel(connectTo);
            }
            catch (IOException e)
            {
                throw new PoolableChannelBuilderException(e);
            }
            catch (NoSuchAlgorithmException e)
            {
                throw new PoolableChannelBuilderException(e);
            }
            catch (KeyManagementException e)
            {
                throw new PoolableChannelBuilderException(e);
            }
            catch (ThreadAllocationException e)
            {
                throw new PoolableChannelBuilderException(e);
            }
        }
    }

    /**
     * Implementation of a channel builder for private client channels that pull
     * from the public channel pool
     */
    private class PrivateChannelBuilder implements PoolableChannelBuilder
    {
        /**
         * Opens nothing itself: a new channel for a private pool is borrowed from the public pool
         * with the same key and usePool flag, which may open a connection.
         */
        @Override
        public PoolableChannel newPoolableChannel(URL connectTo, String key, boolean usePool)
            throws PoolableChannelBuilderException
        {
            return _publicChannelPool.borrowChannel(connectTo, key, usePool);
        }
    }
}
