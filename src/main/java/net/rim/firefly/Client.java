/*
 * Owns the Dispatcher, Scheduler and thread allocator shared by every outbound Channel it opens.
 * start builds these, stop takes them down, and the client can then be started again. openChannel
 * gets a socket through a DnsRRSocketChannelProvider for the host, builds a Channel around it with
 * the caller's Controller, and starts it. start and stop are synchronized with each other, and a
 * read-write lock around the state lets many openChannel calls run together but never at the same
 * time as a state change.
 */
package net.rim.firefly;

import java.io.IOException;
import java.nio.channels.SocketChannel;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import net.rim.firefly.thread.ThreadAllocationException;
import net.rim.firefly.thread.ThreadAllocator;
import net.rim.firefly.thread.ThreadPool;
import net.rim.firefly.util.scheduler.Scheduler;
import net.rim.firefly.util.scheduler.SchedulerFactory;

/**
 * <code>Client</code> that can establish connections to remote servers.
 * 
 */
public class Client
{
    // ///////////////
    // Fields
    // ///////////////
    
    private final String                 _name;
    /**
     * The client's own configuration, built from the constructor argument; every other setting is
     * read from it.
     */
    private final TransportConfiguration _transportConfiguration;
    /**
     * When null, start creates a ThreadPool and stop destroys it; an allocator that was supplied
     * is never destroyed here.
     */
    private final ThreadAllocator        _configuredThreadAllocator;
    private final ChannelLifecycleListener  _cll;
    private final TransportLogger        _logger;
    private final long                   _connectionTimeout;
    private final long                   _ioTimeout;
    private final int                    _inputBufferSize;
    private final int                    _outputBufferSize;
    /**
     * openChannel takes the read lock and changeState the write lock, so a state change waits for
     * any openChannel calls still running.
     */
    private final ReadWriteLock          _stateLock;
    
    private State                        _state;
    private ThreadAllocator              _threadAllocator;
    private Scheduler                    _scheduler;
    private Dispatcher                   _dispatcher;
    
    /**
     * The state of <code>Client</code>.
     */
    private static enum State {
        
        /** The client is stopped */
        STOPPED,
        
        /** The client is starting */
        STARTING,
        
        /** The client is running */
        RUNNING,
        
        /** The client is stopping */
        STOPPING
    }
    
    // ///////////////
    // Construction
    // ///////////////
    
    /**
     * Constructs a default <code>Client</code>
     */
    public Client()
    {
        this(null, null);
    }
    
    /**
     * Constructs a <code>Client</code> with the specified name.
     * 
     * @param name  name of the <code>Client</code>
     */
    public Client(String name)
    {
        this(name, null);
    }
    
    /**
     * Constructs a default <code>Client</code> using the specified transport configuration.
     * 
     * @param transportConfiguration  transport configuration
     */
    public Client(TransportConfiguration transportConfiguration)
    {
        this(null, transportConfiguration);
    }
    
    /**
     * Constructs a <code>Client</code> with the specified name and using the specified transport 
     * configuration.
     * 
     * @param name                    name of the <code>Client</code>
     * @param transportConfiguration  transport configuration
     */
    public Client(String name, TransportConfiguration transportConfiguration)
    {
        _name                     = name;
        // The argument may be null, as the shorter constructors pass.
        _transportConfiguration   = new TransportConfiguration(transportConfiguration);
        _cll                      = _transportConfiguration.getChannelLifecycleListener();
        _logger                   = _transportConfiguration.getTransportLogger(); 
        _configuredThreadAllocator = _transportConfiguration.getThreadAllocator();
        _connectionTimeout        = _transportConfiguration.getConnectionTimeout();
        _ioTimeout                = _transportConfiguration.getIoTimeout();
        _inputBufferSize          = _transportConfiguration.getInputBufferSize();
        _outputBufferSize         = _transportConfiguration.getOutputBufferSize();
        
        _stateLock                = new ReentrantReadWriteLock();
        _state                    = State.STOPPED;
    }
    
    // ///////////////
    // Methods
    // ///////////////
    
    /**
     * @return  name of the client
     */
    public String getName()
    {
        return _name;
    }
    
    private void assertRunning()
    {
        // assertRunning throws IllegalStateException unless the state is RUNNING.
        if (_state != State.RUNNING) {
            throw new IllegalStateException();
        }
    }

    private void assertStopped()
    {
        // assertStopped throws IllegalStateException unless the state is STOPPED.
        if (_state != State.STOPPED) {
            throw new IllegalStateException();
        }
    }
    
    private void changeState(State state)
    {
        // Waits for openChannel calls that are still running to release their read locks.
        _stateLock.writeLock().lock();
        _state = state;
        _stateLock.writeLock().unlock();
    }
    
    /**
     * Starts the client.
     */
    public synchronized void start() throws IOException
    {
        // start is allowed only from STOPPED, which is both the starting state and the state stop
        // ends in.
        assertStopped();
        
        changeState(State.STARTING);
        
        // Use the configured thread allocator unless null in which case use a default thread pool
        if (_configuredThreadAllocator == null) {
            int numThreads = _transportConfiguration.getDefaultThreadPoolNumThreads();
            int taskQueueSize = _transportConfiguration.getDefaultThreadPoolTaskQueueSize();
            // The pool gets the client's name and its size and queue length from the
            // configuration.
            _threadAllocator = new ThreadPool(_name, numThreads, taskQueueSize);
        }
        else {
            _threadAllocator = _configuredThreadAllocator;
        }
        
        // Start the scheduler
        _scheduler = SchedulerFactory.createTimerScheduler(_name);
        // The scheduler and the dispatcher are created new on each start, so nothing carries over
        // from an earlier run.
        _scheduler.start();
        
        // Start the dispatcher
        long selectorPeriodicWakeupDelay = _transportConfiguration.getSelectorPeriodicWakeupDelay();
        TransportLogger transportLogger = _transportConfiguration.getTransportLogger();
        _dispatcher = new Dispatcher(_name, selectorPeriodicWakeupDelay, transportLogger);
        _dispatcher.start();
        
        // RUNNING is set only after everything above has succeeded; if anything throws, the state
        // stays STARTING and start cannot be called again.
        changeState(State.RUNNING);
    }
    
    /**
     * Stops the client.
     */
    public synchronized void stop()
    {
        // STOPPING is set first, so any openChannel that starts after this fails assertRunning.
        changeState(State.STOPPING);
        
        // Stop the dispatcher
        try {
            // Each shutdown step has its own try, so one failure does not stop the rest, and the
            // state still ends at STOPPED.
            if (_dispatcher != null) {
                _dispatcher.stop();
                _dispatcher = null;
            }
        }
        catch (Throwable t) {}
       
        // Stop the scheduler
        try {
            if (_scheduler != null) {
                _scheduler.stop();
                _scheduler = null;
            }
        }
        catch (Throwable t) {}
        
        // Destroy the thread pool only if using the default thread pool
        try {
            // Only the pool this client created is destroyed.
            if (_configuredThreadAllocator == null && _threadAllocator != null) {
                ((ThreadPool)_threadAllocator).destroy();
                _threadAllocator = null;
            }
        }
        catch (Throwable t) {}
            
        changeState(State.STOPPED);
    }
    
    /**
     * Stops the client, interrupting any active channels. 
     */
    public synchronized void stop(long timeout)
    {
        // Works like stop(), but hands the timeout to the dispatcher's stop.
        changeState(State.STOPPING);
        
        // Stop the dispatcher
        try {
            if (_dispatcher != null) {
                _dispatcher.stop(timeout);
                _dispatcher = null;
            }
        }
        catch (Throwable t) {}
       
        // Stop the scheduler
        try {
            if (_scheduler != null) {
                _scheduler.stop();
            }
        }
        catch (Throwable t) {}
        
        // Destroy the thread pool only if using the default thread pool
        try {
            if (_configuredThreadAllocator == null && _threadAllocator != null) {
                ((ThreadPool)_threadAllocator).destroy();
            }
        }
        catch (Throwable t) {}
            
        changeState(State.STOPPED);
    }
    
    /**
     * Opens a <code>Channel</code> to the specified host and port.
     * 
     * @param host            domain name or IP address
     * @param port            port on which server accepts connections
     * @param controller      <code>Controller</code> for the channel
     * @return                the <code>Channel</code>
     * @throws IOException    on I/O failure
     * @throws ThreadAllocationException  if unable to allocate a thread
     */
    public Channel openChannel(String host, int port, Controller controller) throws IOException, ThreadAllocationException
    {
        Channel channel;
        // The read lock keeps the state fixed between assertRunning and the end of channel setup.
        _stateLock.readLock().lock();
        
        try {
            assertRunning();
            
            // The provider is kept by the Channel, so a failed or timed-out connect can move on to
            // the next socket it gives.
            SocketChannelProvider scp = new DnsRRSocketChannelProvider(host, port);
            SocketChannel sChannel = scp.next();
            
            channel = new Channel(_dispatcher,
                                  sChannel, 
                                  _threadAllocator, 
                                  _scheduler,        
                                  scp,
                                  _cll,
                                  _logger,
                                  _connectionTimeout,
                                  _ioTimeout,
                                  _inputBufferSize,
                                  _outputBufferSize);
            
            // Set the controller for the channel
            channel.setController(controller);
            
            // Start the channel
            try {
                // If no thread can be allocated, the channel is destroyed, closing the socket and
                // reporting channelDestroyed after start's channelStarted, and the exception goes
                // to the caller; the finally block always releases the read lock.
                channel.start();
            }
            catch (ThreadAllocationException tae) {
                channel.destroy();
                throw tae;
            }
        }
        finally {
            _stateLock.readLock().unlock();
        }
        
        return channel;
        
    }

}
