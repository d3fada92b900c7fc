/*
 * Holds the tunable settings of the transport as plain mutable fields whose setters perform no
 * validation. The no-argument constructor fills in the DFLT_ constants and leaves the acceptor
 * filter, thread allocator and lifecycle listener null. The copy constructor duplicates every
 * field of another instance. Server takes such a copy when constructed, so changes made to a
 * configuration after that do not reach the server.
 */
package net.rim.firefly;

import net.rim.firefly.thread.ThreadAllocator;

/**
 * A class to configure the firefly transport.
 * <p>
 * The defaults for the various parameters of the transport are as follows:
 * <ul>
 * <li> <code>connectionTimeout</code> default is <code>10</code> seconds.</li>
 * <li> <code>ioTimeout</code> default is <code>10</code> seconds.</li>
 * <li> <code>schedulerTickDelay</code> default is <code>5</code> seconds.</li>
 * <li> <code>inputBufferSize</code> default is <code>2048</code> bytes.</li>
 * <li> <code>outputBufferSize</code> default is <code>2048</code> bytes.</li>
 * <li> <code>maxNumberConnections</code> default is <code>4096</code> connections.</li>
 * <li> <code>ccDropToNumberConnections</code> default is <code>2046</code> connections.</li>
 * <li> <code>ssBacklog</code> default is <code>360</code> connections.</li>
 * <li> <code>defaultThreadPoolNumThreads</code> default is <code>8</code> threads.</li>
 * <li> <code>defaultThreadPoolTaskQueueSize</code> default is <code>1024</code> tasks.</li>
 * <li> <code>selectorPeriodicWakeupDelay</code> default is <code>10</code> seconds.</li>
 * <li> <code>transportLogger</code> default is a <code>DefaultTransportLogger</code>.</li>
 * <li> <code>acceptorFilter</code> default is <code>null</code>.</li>
 * <li> <code>threadAllocator</code> default is <code>null</code>.</li>
 * <li> <code>channelLifecycleListener</code> default is <code>null</code>.</li>
 * </ul>
 *
 * <p>
 * <code>ssBacklog</code> is the backlog used for the server socket.
 *
 * <p>
 * <code>transportLogger</code> is an implementation of <code>TransportLogger</code> interface.
 *
 * <p>
 * <code>threadAllocator</code> is a custom implementation of the <code>ThreadAllocator</code>.  If it is
 * left <code>null</code>, then the transport will create its own default thread pool,
 * sized by <code>defaultThreadPoolNumThreads</code> and <code>defaultThreadPoolTaskQueueSize</code>.
 */
public class TransportConfiguration
{
    /**
     * Timeouts and delays are in milliseconds: 10000 is the documented 10 seconds and 5000 the 5
     * second tick.
     */
    public static final long DFLT_CONNECTION_TIMEOUT = 10000;
    public static final long DFLT_IO_TIMEOUT = 10000;
    public static final long DFLT_SCHEDULER_TICK_DELAY = 5000;
    /**
     * Buffer sizes are in bytes.
     */
    public static final int DFLT_INPUT_BUFFER_SIZE = 2048;
    public static final int DFLT_OUTPUT_BUFFER_SIZE = 2048;
    public static final int DFLT_MAX_NUMBER_CONNECTIONS = 4096;
    public static final int DFLT_CC_DROP_TO_NUMBER_CONNECTIONS = 2046;
    public static final int DFLT_SS_BACKLOG = 360;
    public static final int DFLT_DEFAULT_THREAD_POOL_NUM_THREADS = 8;
    public static final int DFLT_DEFAULT_THREAD_POOL_TASK_QUEUE_SIZE = 1024;
    public static final int DFLT_SELECTOR_PERIODIC_WAKEUP_DELAY = 10000;
    /**
     * A single instance shared by every configuration built with defaults or copied from one.
     */
    public static final TransportLogger DFLT_TRANSPORT_LOGGER = new DefaultTransportLogger();

    private long _connectionTimeout;
    private long _ioTimeout;
    private long _schedulerTickDelay;
    private int _inputBufferSize;
    private int _outputBufferSize;
    private int _maxNumberConnections;
    private int _ccDropToNumberConnections;
    private int _ssBacklog;
    private int _defaultThreadPoolNumThreads;
    private int _defaultThreadPoolTaskQueueSize;
    /**
     * Used as the Dispatcher's select timeout; 0 makes select wait until a key is ready or the
     * selector is woken.
     */
    private long _selectorPeriodicWakeupDelay;
    private TransportLogger _transportLogger;
    private AcceptorFilter _acceptorFilter;
    /**
     * Null means Server builds its own ThreadPool from the two default thread pool fields;
     * otherwise Server.start never reads those two fields.
     */
    private ThreadAllocator _threadAllocator;
    private ChannelLifecycleListener _channelLifecycleListener;


    public TransportConfiguration()
    {
        init();
    }


    public TransportConfiguration(TransportConfiguration transportConfiguration)
    {
        // A null source behaves like the no-argument constructor, which Server relies on when it
        // is given no configuration.
        if (transportConfiguration == null)
            init();
        else
            init(transportConfiguration);
    }


    /**
     * Only the scalar settings and the logger are assigned; the three other reference settings
     * keep Java's null default.
     */
    private void init()
    {
        _connectionTimeout = DFLT_CONNECTION_TIMEOUT;
        _ioTimeout = DFLT_IO_TIMEOUT;
        _schedulerTickDelay = DFLT_SCHEDULER_TICK_DELAY;
        _inputBufferSize = DFLT_INPUT_BUFFER_SIZE;
        _outputBufferSize = DFLT_OUTPUT_BUFFER_SIZE;
        _maxNumberConnections = DFLT_MAX_NUMBER_CONNECTIONS;
        _ccDropToNumberConnections = DFLT_CC_DROP_TO_NUMBER_CONNECTIONS;
        _ssBacklog = DFLT_SS_BACKLOG;

        _defaultThreadPoolNumThreads = DFLT_DEFAULT_THREAD_POOL_NUM_THREADS;
        _defaultThreadPoolTaskQueueSize = DFLT_DEFAULT_THREAD_POOL_TASK_QUEUE_SIZE;
        _selectorPeriodicWakeupDelay = DFLT_SELECTOR_PERIODIC_WAKEUP_DELAY;

        _transportLogger = DFLT_TRANSPORT_LOGGER;
    }

    /**
     * A field-by-field copy: reference settings such as the logger and the allocator are shared
     * with the source, not cloned.
     */
    private void init(TransportConfiguration transportConfiguration)
    {
        _connectionTimeout = transportConfiguration._connectionTimeout;
        _ioTimeout = transportConfiguration._ioTimeout;
        _schedulerTickDelay = transportConfiguration._schedulerTickDelay;
        _inputBufferSize = transportConfiguration._inputBufferSize;
        _outputBufferSize = transportConfiguration._outputBufferSize;
        _maxNumberConnections = transportConfiguration._maxNumberConnections;
        _ccDropToNumberConnections = transportConfiguration._ccDropToNumberConnections;
        _ssBacklog = transportConfiguration._ssBacklog;

        _defaultThreadPoolNumThreads = transportConfiguration._defaultThreadPoolNumThreads;
        _defaultThreadPoolTaskQueueSize = transportConfiguration._defaultThreadPoolTaskQueueSize;
        _selectorPeriodicWakeupDelay = transportConfiguration._selectorPeriodicWakeupDelay;

        _transportLogger = transportConfiguration._transportLogger;
        _acceptorFilter = transportConfiguration._acceptorFilter;
        _threadAllocator = transportConfiguration._threadAllocator;
        _channelLifecycleListener = transportConfiguration._channelLifecycleListener;
    }


    public long getConnectionTimeout()
    {
        return _connectionTimeout;
    }

    public void setConnectionTimeout(long connectionTimeout)
    {
        _connectionTimeout = connectionTimeout;
    }

    public long getSchedulerTickDelay()
    {
        return _schedulerTickDelay;
    }

    public void setSchedulerTickDelay(long schedulerTickDelay)
    {
        _schedulerTickDelay = schedulerTickDelay;
    }

    public long getIoTimeout()
    {
        return _ioTimeout;
    }

    public void setIoTimeout(long ioTimeout)
    {
        _ioTimeout = ioTimeout;
    }

    public int getInputBufferSize()
    {
        return _inputBufferSize;
    }

    public void setInputBufferSize(int inputBufferSize)
    {
        _inputBufferSize = inputBufferSize;
    }

    public int getOutputBufferSize()
    {
        return _outputBufferSize;
    }

    public void setOutputBufferSize(int outputBufferSize)
    {
        _outputBufferSize = outputBufferSize;
    }

    public int getMaxNumberConnections()
    {
        return _maxNumberConnections;
    }

    public void setMaxNumberConnections(int maxNumberConnections)
    {
        _maxNumberConnections = maxNumberConnections;
    }

    public int getCcDropToNumberConnections()
    {
        return _ccDropToNumberConnections;
    }

    public void setCcDropToNumberConnections(int ccDropToNumberConnections)
    {
        _ccDropToNumberConnections = ccDropToNumberConnections;
    }

    public int getServerSocketBacklog()
    {
        return _ssBacklog;
    }

    /**
     * The same value the class documentation calls ssBacklog.
     */
    public void setServerSocketBacklog(int ssBacklog)
    {
        _ssBacklog = ssBacklog;
    }


    public TransportLogger getTransportLogger()
    {
        return _transportLogger;
    }

    public void setTransportLogger(TransportLogger transportLogger)
    {
        // A null logger is allowed; Dispatcher and Processor then drop failures instead of logging
        // them.
        _transportLogger = transportLogger;
    }

    public AcceptorFilter getAcceptorFilter()
    {
        return _acceptorFilter;
    }

    public void setAcceptorFilter(AcceptorFilter acceptorFilter)
    {
        _acceptorFilter = acceptorFilter;
    }


    public ThreadAllocator getThreadAllocator()
    {
        return _threadAllocator;
    }

    public void setThreadAllocator(ThreadAllocator threadAllocator)
    {
        // Server reads this once in its constructor, and Server.stop never destroys an allocator
        // set here.
        _threadAllocator = threadAllocator;
    }


    public int getDefaultThreadPoolNumThreads()
    {
        return _defaultThreadPoolNumThreads;
    }

    public void setDefaultThreadPoolNumThreads(int defaultThreadPoolNumThreads)
    {
        // Read only by Server.start, and only when no ThreadAllocator is configured.
        _defaultThreadPoolNumThreads = defaultThreadPoolNumThreads;
    }


    public int getDefaultThreadPoolTaskQueueSize()
    {
        return _defaultThreadPoolTaskQueueSize;
    }

    public void setDefaultThreadPoolTaskQueueSize(int defaultThreadPoolTaskQueueSize)
    {
        // Like the thread count, used only for the pool Server builds when no allocator is set;
        // the default is 1024 tasks.
        _defaultThreadPoolTaskQueueSize = defaultThreadPoolTaskQueueSize;
    }

    public long getSelectorPeriodicWakeupDelay()
    {
        return _selectorPeriodicWakeupDelay;
    }

    public void setSelectorPeriodicWakeupDelay(long selectorPeriodicWakeupDelay)
    {
        // Example: 10000 lets the dispatcher's select idle for at most 10 seconds before its loop
        // re-checks the state.
        _selectorPeriodicWakeupDelay = selectorPeriodicWakeupDelay;
    }

    public ChannelLifecycleListener getChannelLifecycleListener()
    {
        return _channelLifecycleListener;
    }

    public void setChannelLifecycleListener(ChannelLifecycleListener channelLifecycleListener)
    {
        _channelLifecycleListener = channelLifecycleListener;
    }
}  // ....end of class TransportConfiguration
