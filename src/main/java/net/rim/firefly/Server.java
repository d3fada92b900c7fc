/*
 * Manages the lifetime of a TCP server built from four parts: a thread allocator, a scheduler, a
 * Dispatcher and an Acceptor bound to a port. start creates and starts them in that order and
 * moves STOPPED through STARTING to RUNNING. stop tears them down acceptor first, then the
 * dispatcher, the scheduler and any server-created thread pool, and always ends in STOPPED. Both
 * are synchronized, so they never overlap. The server creates and destroys a ThreadPool only when
 * the configuration supplies no ThreadAllocator.
 */
package net.rim.firefly;

import java.io.IOException;
import java.net.InetAddress;

import net.rim.firefly.thread.ThreadAllocator;
import net.rim.firefly.thread.ThreadPool;
import net.rim.firefly.util.scheduler.Scheduler;
import net.rim.firefly.util.scheduler.SchedulerFactory;

/**
 * Provides a TCP server implementation.
 * <P>
 * The server is initially created in the <code>Stopped</code> state. All active
 * network connections are managed in a non-blocking fashion by a single
 * <code>Dispatcher</code> and all active connections are in turn managed by
 * protocol specific <code>Controller</code> objects supplied by a
 * <code>ControllerFactory</code>. Finally, background tasks are managed by a
 * single <code>Scheduler</code> and non-dispatcher activities by a
 * <code>ThreadAllocator</code>. By default, the <code>ThreadAllocator</code> will be a
 * <code>ThreadPool</code> unless otherwise configured in the <code>TransportConfiguration</code>.
 */
public class Server
{
    private static enum State {STOPPED, STARTING, RUNNING}

    private static final TransportConfiguration DEFAULT_TRANSPORT_CONFIGURATION = new TransportConfiguration();

    private final String _name;
    private final ControllerFactory _controllerFactory;
    
    private final TransportConfiguration _transportConfiguration;
    /**
     * Captured once at construction. Null means the server owns its pool; non-null means the
     * allocator belongs to the caller and stop never destroys it.
     */
    private final ThreadAllocator _configuredThreadAllocator;

    /**
     * STARTING stays in place if start throws, so any further start fails assertStopped until stop
     * resets the state.
     */
    private State _state;

    /**
     * Holds either the configured allocator or a ThreadPool built in start; this field and the
     * three below are created in start and nulled by stop.
     */
    private ThreadAllocator _threadAllocator;
    private Acceptor _acceptor;
    private Scheduler _scheduler;
    private Dispatcher _dispatcher;


    /**
     * Constructs a <code>Server</code> in the <code>Stopped</code> state and employing the
     * given <code>controllerFactory</code> and default <code>TransportConfiguration</code>.
     * No validation is performed on the <code>controllerFactory</code> argument.
     *
     * @param controllerFactory Factory to generate the application specific <code>Controller</code> for this server.
     */
    public Server(ControllerFactory controllerFactory)
    {
        this(null, controllerFactory, null);
    }

    /**
     * Constructs a <code>Server</code> with specific name in the <code>Stopped</code>
     * state and employing the given <code>controllerFactory</code> and default
     * <code>TransportConfiguration</code>.  No validation is performed on the
     * <code>controllerFactory</code> argument.
     *
     * @param name The name of the server used in nomenclatures.
     * @param controllerFactory Factory to generate the application specific <code>Controller</code> for this server.
     */
    public Server(String name, ControllerFactory controllerFactory)
    {
        this(name, controllerFactory, null);
    }


    /**
     * Constructs a <code>Server</code> in the <code>Stopped</code> state and employing the
     * given <code>controllerFactory</code> and given <code>transportConfiguation</code>.
     * No validation is performed on the <code>controllerFactory</code> argument.
     *
     * @param controllerFactory      Factory to generate the application specific
     *                               <code>Controller</code> associated for this server.
     * @param transportConfiguration Configuration set aside for this server.
     */
    public Server(ControllerFactory controllerFactory, TransportConfiguration transportConfiguration)
    {
        this(null, controllerFactory, transportConfiguration);
    }

    /**
     * Constructs a <code>Server</code> with specific name in the <code>Stopped</code>
     * state and employing the given <code>controllerFactory</code> and given
     * <code>transportConfiguation</code>.  No validation is performed on the
     * <code>controllerFactory</code> argument.
     *
     * @param name The name of the server used in nomenclatures.
     * @param controllerFactory Factory to generate the application specific <code>Controller</code> for this server.
     * @param transportConfiguration Configuration set aside for this server.
     */
    public Server(String name, ControllerFactory controllerFactory, TransportConfiguration transportConfiguration)
    {
        _name = name;
        _controllerFactory = controllerFactory;

        // Copies the configuration, so later changes to the caller's object do not affect this
        // server, and a null argument yields the defaults. The logger, filter, allocator and
        // listener references are shared, not duplicated.
        _transportConfiguration = new TransportConfiguration(transportConfiguration);

        _configuredThreadAllocator = _transportConfiguration.getThreadAllocator();

        _state = State.STOPPED;
    }


    private void assertStopped()
    {
        if (_state != State.STOPPED) throw new IllegalStateException();
    }


    /**
     * Starts the server, by binding to the given <code>port</code> on all network interfaces
     * for all network addresses of the host where this code is running.  Once invoked, the
     * server transitions to the <code>Running</code> state upon successful port binding.
     * Binding to a port is performed as a synchronous, blocking call.
     *
     * @param port The port to bind to all local network interfaces for all addresses
     *             on this host.  The port value must be &gt;0.
     *
     * @throws IOException If binding to the port failed.  In this case, the server will
     *                     not be started.
     * @throws IllegalArgumentException if the port is not &gt;0.
     * @throws IllegalStateException if the server is not in the <code>Stopped</code> state.
     */
    public synchronized void start(int port) throws IOException
    {
        start(null, port);
    }


    /**
     * Starts the server, by binding to the given network <code>port</code>
     * on the given <code>bindingAddress</code>.  Once invoked, the server transitions
     * to the <code>Running</code> state upon successful port binding.
     * Binding to a port is performed as a synchronous, blocking call.
     *
     * @param bindingAddress The local network interface address to bind the server
     *                       socket to.  If this parameter is <code>null</code>,
     *                       the wildcard address is used instead.
     *
     * @param port The port to bind to a local network interface specified
     *             by the bindingAddress. The port value must be &gt;0.
     *
     * @throws IOException If binding to the port failed.  In this case, the server will
     *                     not be started.
     * @throws IllegalArgumentException if the port is not &gt;0.
     * @throws IllegalStateException If server is not in the Stopped state.
     */
    public synchronized void start(InetAddress bindingAddress, int port) throws IOException
    {
        // The port is checked before the state, so a bad port throws IllegalArgumentException even
        // on a running server.
        if (port <= 0) throw new IllegalArgumentException();

        assertStopped();

        _state = State.STARTING;

        if (_configuredThreadAllocator == null)
        {
            // With the defaults this gives 8 threads and a queue of 1024 tasks.
            int numThreads = _transportConfiguration.getDefaultThreadPoolNumThreads();
            int taskQueueSize = _transportConfiguration.getDefaultThreadPoolTaskQueueSize();
    
            _threadAllocator = new ThreadPool(_name, numThreads, taskQueueSize);
        }
        else
        {
            _threadAllocator = _configuredThreadAllocator;
        }

        // start the scheduler ahead of the dispatcher
        _scheduler = SchedulerFactory.createTimerScheduler(_name);
        // Started first, so it is already running when the acceptor is created with it.
        _scheduler.start();

        // set up dispatcher with its running thread before binding to the port
        long selectorPeriodicWakeupDelay = _transportConfiguration.getSelectorPeriodicWakeupDelay();
        TransportLogger transportLogger = _transportConfiguration.getTransportLogger();
        _dispatcher = new Dispatcher(_name, selectorPeriodicWakeupDelay, transportLogger);
        // Dispatcher.register refuses everything unless the dispatcher is Running, so the
        // dispatcher is started before the acceptor is built around it.
        _dispatcher.start();

        // now bind to the port and start accepting connections
        _acceptor = new Acceptor(_dispatcher, _threadAllocator, _scheduler, _controllerFactory, _transportConfiguration);
        try
        {
            _acceptor.start(bindingAddress, port);
        }
        catch (IOException e)
        {
            // If binding fails, stop releases the scheduler, dispatcher and thread pool already
            // running, so the server is left Stopped as documented.
            stop();
            throw e;
        }

        _state = State.RUNNING;
    }


    /** Shuts down the server.
     *  Once invoked, the server transitions to the <code>Stopped</code>
     *  state upon return. If the server were in the <code>Stopped</code>
     *  state already, then this method leaves the server unchanged in
     *  the <code>Stopped</code> state, making it <i>idempotent</i>.
     *  This method is an <i>atomic</i> call.
     *
     */
    public synchronized void stop()
    {
        // Each teardown step has its own try, so a failure in one still lets the later ones run;
        // the acceptor goes first, before the dispatcher it was built on is stopped.
        try { if (_acceptor != null) { _acceptor.destroy(); _acceptor = null; } } catch (Throwable t2) {}
        // Dispatcher.stop() waits Long.MAX_VALUE ms before aborting, so this blocks until every
        // registered key has been cancelled.
        try { if (_dispatcher != null) { _dispatcher.stop(); _dispatcher = null; } } catch (Throwable t2) {}
        try { if (_scheduler != null) { _scheduler.stop(); _scheduler = null; } } catch (Throwable t2) {}
        // The cast holds because _threadAllocator is a ThreadPool whenever no allocator was
        // configured; a configured allocator is left untouched.
        try { if((_configuredThreadAllocator == null) && (_threadAllocator != null)) { ((ThreadPool) _threadAllocator).destroy(); _threadAllocator = null; } } catch (Throwable t2) {}

        // Each field is nulled after its teardown, so a second stop skips every step and only
        // reasserts STOPPED.
        _state = State.STOPPED;
    }


    /** Stops the network server. Once invoked, the server transitions to the Stopped
     *  state upon return.  The call waits up to the given <code>timeout</code> for
     *  the dispatcher to stop.
     *
     * @param timeout The limit in milliseconds to wait for the dispatcher to come to an
     *                end.  If it doesn't come to an end within the given timeout, it is
     *                aborted and all its registered dispatchables are destroyed.
     *
     * @see #stop()
     */
    public synchronized void stop(final long timeout)
    {
        // No null checks here: on a server that was never started each step throws
        // NullPointerException, the catch absorbs it, and the call still ends in STOPPED.
        try { _acceptor.destroy(); _acceptor = null; } catch (Throwable t2) {}
        // Waits up to timeout ms for a graceful dispatcher stop; after that the dispatcher aborts
        // and destroys its dispatchables, and this call waits for the abort to finish.
        try { _dispatcher.stop(timeout); _dispatcher = null; } catch (Throwable t2) {}
        try { _scheduler.stop(); _scheduler = null; } catch (Throwable t2) {}
        try { if (_configuredThreadAllocator == null) { ((ThreadPool)_threadAllocator).destroy(); _threadAllocator = null; } } catch (Throwable t2) {}
        _state = State.STOPPED;
    }
}
