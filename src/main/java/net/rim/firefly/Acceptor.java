/*
 * Accepts incoming TCP connections on one non-blocking server socket that is registered with the
 * Dispatcher for accept events. Each dispatch takes at most one pending socket and checks its
 * remote address with the optional filter. If it passes, the socket is wrapped in a Channel, given
 * a Controller from the factory, and started. The Acceptor is also every such Channel's lifecycle
 * listener, so it counts live connections, stops accepting above the configured maximum and
 * accepts again once the count drops. start must be called before dispatch does anything, and
 * destroy ends it for good.
 */
package net.rim.firefly;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.channels.SelectionKey;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;

import net.rim.firefly.thread.ThreadAllocationException;
import net.rim.firefly.thread.ThreadAllocator;
import net.rim.firefly.util.scheduler.Scheduler;

/**
 * Container (acceptor) of <code>ServerSocketChannel</code>s.
 * 
 */
public class Acceptor implements Dispatchable, ChannelLifecycleListener
{
    // ///////////////
    // Fields
    // ///////////////
    
    private final Dispatcher                   _dispatcher;
    private final ThreadAllocator              _threadAllocator;	
    private final Scheduler                    _scheduler;
    private final ControllerFactory            _controllerFactory;
    private final TransportLogger              _logger;
    private final ChannelLifecycleListener     _cll;
    private final AcceptorFilter               _acceptorFilter;
    private final long                         _connectionTimeout;
    private final long                         _ioTimeout;
    private final int                          _inputBufferSize;
    private final int                          _outputBufferSize;
    private final int                          _maxNumberConnection;
    private final int                          _ccDropToNumberConnections;
    private final int                          _serverSocketBacklog;
    /**
     * Guards _numConcurrentConnections and _suspended apart from the object monitor, so channel
     * callbacks from other threads need not wait on a synchronized dispatch, start or destroy.
     */
    private final Object                       _channelLifecycleListenerLock;
    
    /**
     * Number of channels whose channelStarted has been seen and whose channelDestroyed has not.
     */
    private int                                _numConcurrentConnections;
    /**
     * True while accept interest on _sKey is cancelled because of too many connections.
     */
    private boolean                            _suspended;
    private ServerSocketChannel                _ssChannel;
    private SelectionKey                       _sKey;
    private State                              _state;
    
    /** The state of this <code>Acceptor</code> */
    private static enum State {
        
        /** The acceptor is ready for start */
        READY,
        
        /** The acceptor is starting */
        STARTING,
        
        /** The acceptor is running */
        RUNNING,
        
        /** The acceptor is stopping */
        STOPPING,
        
        /** The acceptor has stopped */
        DONE
    }

    // ///////////////
    // Construction
    // ///////////////

    /**
     * Constructs an <code>Acceptor</code>.
     * 
     * @param dispatcher       dispatcher to use for notification of socket events
     * @param threadAllocator  thread allocator
     * @param scheduler        event scheduler
     * @param controllerFactory the controller factory
     * @param transportConfiguration transport configuration
     */
    public Acceptor(Dispatcher dispatcher, ThreadAllocator threadAllocator, Scheduler scheduler, ControllerFactory controllerFactory, TransportConfiguration transportConfiguration)
    {
        _dispatcher                 = dispatcher;
        _threadAllocator            = threadAllocator;
        _scheduler                  = scheduler;
        _controllerFactory          = controllerFactory;
        _logger                     = transportConfiguration.getTransportLogger();
        _cll                        = transportConfiguration.getChannelLifecycleListener();
        _acceptorFilter             = transportConfiguration.getAcceptorFilter();
        _connectionTimeout          = transportConfiguration.getConnectionTimeout();
        _ioTimeout                  = transportConfiguration.getIoTimeout();
        _inputBufferSize            = transportConfiguration.getInputBufferSize();
        _outputBufferSize           = transportConfiguration.getOutputBufferSize();
        _maxNumberConnection        = transportConfiguration.getMaxNumberConnections();
        _ccDropToNumberConnections  = transportConfiguration.getCcDropToNumberConnections();
        _serverSocketBacklog        = transportConfiguration.getServerSocketBacklog();
        _channelLifecycleListenerLock = new Object();
        _numConcurrentConnections   = 0;
        _suspended                  = false;
        
        _state = State.READY;
    }
    
    // ///////////////
    // Methods
    // ///////////////
    
    /**
     * Accepts a connection from one of the server socket channels.
     */
    public synchronized void dispatch()
    {
        // Events that arrive before start finishes or after destroy are ignored; in those states
        // _ssChannel may be null.
        if (_state != State.RUNNING) {
            return;
        }
        
        try {
            // Attempt to accept a connection
            SocketChannel sChannel = _ssChannel.accept();
            if (sChannel != null) {
                InetAddress remoteAddress = sChannel.socket().getInetAddress();
                
                // First check with the filter to see if we should proceed with opening channel
                if (_acceptorFilter != null && _acceptorFilter.reject(remoteAddress)) {
                    // A rejected socket is closed before any Channel exists, so it never reaches
                    // the lifecycle callbacks or the connection count.
                    sChannel.close();
                }
                else {
                    
                    // Set up the channel
                    try {
                        // No Channel owns the socket yet, so on failure it must be closed here
                        // before the exception goes on to the outer handler.
                        sChannel.configureBlocking(false);
                    }
                    catch (IOException ioe) {
                        sChannel.close();
                        throw ioe;
                    }
                    
                    // No socket channel provider is passed because an accepted socket has no other
                    // address to fall back to. Passing this as the listener is what feeds the
                    // connection count.
                    Channel channel = new Channel(_dispatcher,
                                                  sChannel,
                                                  _threadAllocator,
                                                  _scheduler,
                                                  null,          // socket channel provider
                                                  this,          // channel lifecycle listener   
                                                  _logger,
                                                  _connectionTimeout,
                                                  _ioTimeout,
                                                  _inputBufferSize,
                                                  _outputBufferSize);
                    
                    // Create the Controller and add it to the Channel
                    Controller controller;
                    try {
                        // If the factory throws, the raw socket is closed and the exception is
                        // rethrown to be logged below.
                        controller = _controllerFactory.newController(channel);  
                    }
                    catch (ControllerCreationException cce) {
                        sChannel.close();
                        throw cce;
                    }
                    // setController calls the controller's init, so the Channel's first state is
                    // known before start reads it.
                    channel.setController(controller);
                    
                    // Start the channel
                    try {
                        // Channel.start reports channelStarted to this Acceptor before doing
                        // anything else, and it can throw ThreadAllocationException when the
                        // controller's first state needs a processor thread.
                        channel.start();
                    
                    }
                    catch (ThreadAllocationException tae) {
                        // destroy closes the socket and reports channelDestroyed, which gives back
                        // the count that start already took.
                        channel.destroy();
                        throw tae;
                    }
                }
            }
        }    
        catch (IOException ioe) {
            if (_logger != null) {
                _logger.logAcceptorAcceptFailure(ioe);
            }
        }
        catch (ControllerCreationException cce) {
            if (_logger != null) {
                _logger.logAcceptorAcceptFailure(cce);
            }
        }
        catch (ThreadAllocationException tae) {
            if (_logger != null) {
                _logger.logAcceptorNoThreadToAccept(tae);
            }
        }
    }
    
    /**
     * Starts and registers a server socket channel at a binding address and port.
     * 
     * @param bindingAddress  binding address
     * @param port            port on which server accepts connections
     * @throws IOException    on I/O failure
     */
    public synchronized void start(InetAddress bindingAddress, int port) throws IOException
    {
        // start is allowed only once, from READY; calling it again or after destroy throws.
        if (_state != State.READY) {
            throw new IllegalStateException();
        }
        _state = State.STARTING;

        InetSocketAddress bindingSocketAddress;
        
        // A null address binds the wildcard address, so the port listens on all local interfaces.
        if (bindingAddress == null) {
            bindingSocketAddress = new InetSocketAddress(port);
        }
        else {
            bindingSocketAddress = new InetSocketAddress(bindingAddress, port);
        }
        
        _ssChannel = ServerSocketChannel.open();
        // The configured backlog limits how many connections the OS queues before accept takes
        // them.
        _ssChannel.socket().bind(bindingSocketAddress, _serverSocketBacklog);
        _ssChannel.configureBlocking(false);
        // The key is kept so that channelStarted and channelDestroyed can switch accept interest
        // off and on.
        _sKey = _dispatcher.register(_ssChannel, this, SelectionKey.OP_ACCEPT);
        // If any step above throws, the state stays STARTING, so dispatch keeps ignoring events
        // and start cannot be called again.
        _state = State.RUNNING;
    }
    
    /**
     * Destroys the acceptor.
     */
    public synchronized void destroy()
    {
        // Closing the channel and cancelling the key are guarded separately, so a failure in one
        // does not skip the other, and the state becomes DONE either way.
        try {
            if (_ssChannel != null) {
                _ssChannel.close();
                _ssChannel = null;
            }
        }
        catch (Throwable t) {}
        
        try {
            if (_sKey != null) {
                _dispatcher.cancelKey(_sKey);
                _sKey = null;
            }
        }
        catch (Throwable t) {}
        
        _state = State.DONE;
    }
    
    /**
     * Notification from a channel that it is starting.
     */
    public void channelStarted()
    {
        synchronized (_channelLifecycleListenerLock) {
            _numConcurrentConnections++;
            // For example, with a maximum of 100 and a drop-to value of 90, the 101st live channel
            // suspends accepting, and accepting resumes once the count falls to 89. The _suspended
            // check keeps the interest from being cancelled twice.
            if (_numConcurrentConnections > _maxNumberConnection && !_suspended) {
                // Stop listening for connect events
                _dispatcher.cancelInterest(_sKey);
                _suspended = true;
            }
        }
        
        // The configured listener is told after the lock is released, so its code never runs while
        // the counters are held.
        if (_cll != null) {
            _cll.channelStarted();
        }
    }
    
    /**
     * Notification from a channel that it is destroying.
     */
    public void channelDestroyed()
    {
        synchronized (_channelLifecycleListenerLock) {
            _numConcurrentConnections--;
            // The comparison is strict, so the count must fall below _ccDropToNumberConnections,
            // not just reach it.
            if (_suspended && _numConcurrentConnections < _ccDropToNumberConnections) {
                // Start listening for connect events
                _dispatcher.updateInterest(_sKey, SelectionKey.OP_ACCEPT);
                _suspended = false;
            }
        }
        
        if (_cll != null) {
            _cll.channelDestroyed();
        }
    }
}
