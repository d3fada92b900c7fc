/*
 * Drives one non-blocking socket through a state machine in which the Controller picks each next
 * state. The Dispatcher calls dispatch when the socket is ready; the channel then finishes
 * connecting, runs a pending resume, reads into _inBuffer or writes from _outBuffer, and stores
 * the state the controller returns. updateChannelInterest then turns that state into selector
 * interest plus a connect or I/O timeout on the Schedule. PROCESSING hands work to a Processor
 * thread, SUSPENDED waits for resume, and COMPLETE destroys the channel. When a connect fails or
 * times out, the channel can switch to the next socket from its SocketChannelProvider. Callers
 * must call setController before start.
 */
package net.rim.firefly;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;

import net.rim.firefly.thread.ThreadAllocationException;
import net.rim.firefly.thread.ThreadAllocator;
import net.rim.firefly.util.scheduler.Schedule;
import net.rim.firefly.util.scheduler.ScheduleListener;
import net.rim.firefly.util.scheduler.Scheduler;

/**
 * A network socket connected to a remote (client or server) endpoint.
 * 
 */
public class Channel implements Dispatchable, ScheduleListener
{
    // ///////////////
    // Fields
    // ///////////////
    
    private final Dispatcher                      _dispatcher;
    private final ThreadAllocator                 _threadAllocator;
    private final Schedule                        _schedule;
    /**
     * May be null, as it is for accepted sockets; in that case a connect failure is final.
     */
    private final SocketChannelProvider           _scp;
    private final ChannelLifecycleListener        _cll;
    private final TransportLogger                 _logger;
    
    private final long                            _connectionTimeout;
    private final long                            _ioTimeout;
    private final int                             _inputBufferSize;
    private final int                             _outputBufferSize;
    
    private Controller                            _controller;
    /**
     * Replaced when a connect failure switches to the provider's next socket, so it is not final.
     */
    private IOChannel                             _ioChannel;
    private SelectionKey                          _sKey;
    private ByteBuffer                            _inBuffer;
    private ByteBuffer                            _outBuffer;
    /**
     * The last state returned by the controller. updateChannelInterest and receiveScheduleEvent
     * read it to decide what to wait for.
     */
    private ControllerState                       _state;
    /**
     * The state returned by the controller's write is held here until _outBuffer has been fully
     * sent.
     */
    private ControllerState                       _nextState;
    private boolean                               _connected;
    /**
     * A resume that has been requested but not yet run; dispatchResume clears it.
     */
    private boolean                               _resume;
    
    // ///////////////
    // Construction
    // ///////////////
    
    /**
     * Constructs a network socket <code>Channel</code> connected to a remote 
     * (client or server) endpoint address.
     * 
     * @param dispatcher       dispatcher to use for notification of socket events
     * @param sChannel         network socket connected to a remote (client or server) endpoint address
     * @param threadAllocator  thread allocator
     * @param scheduler        event scheduler
     * @param scp              to provide the next <code>SocketChannel</code> if connection timeout
     * @param cll              channel lifecycle listener
     * @param logger           logger that logs exceptions
     * @param connectionTimeout  connection timeout (in milliseconds)
     * @param ioTimeout        I/O (read/write) timeout (in milliseconds)
     * @param inputBufferSize  size of input buffer for the channel
     * @param outputBufferSize  size of output buffer for the channel
     */
    public Channel(Dispatcher         dispatcher, 
                   SocketChannel      sChannel, 
                   ThreadAllocator    threadAllocator, 
                   Scheduler          scheduler,
                   SocketChannelProvider  scp,
                   ChannelLifecycleListener cll,
                   TransportLogger    logger,
                   long               connectionTimeout, 
                   long               ioTimeout,
                   int                inputBufferSize,
                   int                outputBufferSize) 
    {
        _dispatcher         = dispatcher;
        _ioChannel          = new IOChannel(sChannel);
        _threadAllocator    = threadAllocator;
        _schedule           = scheduler.createSchedule(this);
        _scp                = scp;
        _cll                = cll;
        _logger             = logger;
        _connectionTimeout  = connectionTimeout;
        _ioTimeout          = ioTimeout;
        _inputBufferSize    = inputBufferSize;
        _outputBufferSize   = outputBufferSize;
        
        _connected          = false;
        _resume             = false;
    }

    // ///////////////
    // Controller management
    // ///////////////
    
    /**
     * Sets the <code>Controller</code> to associate with this channel. 
     * 
     * @param controller  <code>Controller</code> associated with the channel
     */
    public synchronized void setController(Controller controller)
    {
        _controller = controller;
        // init runs here, so _state is set before start calls updateChannelInterest.
        _state      = controller.init();
    }

    // ///////////////
    // Channel life cycle
    // ///////////////
    
    /**
     * Starts the <code>Channel</code>.
     * 
     * @throws ClosedChannelException  if the associated <code>SocketChannel</code> was
     *                                 closed
     * @throws ThreadAllocationException  if unable to allocate (start) a thread
     */
    public synchronized void start() throws ClosedChannelException, ThreadAllocationException
    {
        // Notify the channel lifecycle listener that the channel is starting
        if (_cll != null) {
            // The listener is told first, so it counts the channel even if a later step in start
            // throws.
            _cll.channelStarted();
        }
        
        _inBuffer   = ByteBuffer.allocate(_inputBufferSize);
        _outBuffer  = ByteBuffer.allocate(_outputBufferSize);
        // Flipping a new buffer sets its limit to 0. For example, an 8192-byte buffer ends with
        // position 0, limit 0 and remaining 0, so the first read goes to the socket and the first
        // write asks the controller for data.
        _inBuffer.flip();
        _outBuffer.flip();
        
        _connected = _ioChannel.isConnected();
        
        // The channel is registered with no interest; updateChannelInterest then sets the real
        // interest and timeout from the connect state and _state.
        _sKey = _dispatcher.register(_ioChannel.getSocketChannel(), this, 0);
        updateChannelInterest();
    }
    
    /**
     * Resumes processing on the channel.<br>
     * If the channel was in a suspended state then the <code>Controller</code>'s
     * <code>resume()</code> operation is executed as the next action.<br>
     * <br>
     * It is possible to call <code>resume()</code> even if the <code>Channel</code>
     * is not in a suspended state (due to race conditions between dispatcher thread
     * and controller thread for example).
     * 
     * @throws ThreadAllocationException  if unable to allocate (start) a thread
     * 
     */
    public synchronized void resume() throws ThreadAllocationException
    {
        // Only the first call acts until dispatchResume clears the flag. If the socket is not
        // connected yet, the flag stays set and doDispatch resumes right after the connect
        // finishes.
        if (!_resume) {
            // Only launch the processor once
            if (_connected) {
                // Channel is 'physically' connected so launch processor
                // to change state
                launchProcessor();
            }
            _resume = true;
        }   
    }
    
    /**
     * Dispatches to this channel.
     */
    public synchronized void dispatch()
    {
        try {
            // On an IOException the channel is destroyed before the controller is told of the
            // error. A CancelledKeyException means destroy has already cancelled the key.
            doDispatch();
        }
        catch (IOException ioe) {
            destroy();
            _controller.onError(ioe);
        }
        catch (CancelledKeyException e) {
            // The key has been cancelled so assume the channel is destroyed            
        }
    }
    
    private void doDispatch() throws IOException
    {
        // Determine the action required
        if (!_connected) {
            // A resume that was requested before the connect finished runs in the same dispatch as
            // soon as the connect succeeds.
            dispatchFinishConnect();
            if (_connected && _resume) {
                // Resume as the next action
                dispatchResume();
            }
        }
        else if (_resume) {
            // Resume the channel
            dispatchResume();
        }
        else if (_state == ControllerState.PROCESSING) {
            // There should never be a dispatch to the channel while the
            // controller is processing but for good measure handle it
            dispatchProcess();
        }
        else if (_state == ControllerState.READING) {
            // Attempt to read
            dispatchRead();
        }
        else if (_state == ControllerState.WRITING) {
            // Attempt to write
            dispatchWrite();
        }
        else {
            // Notify the Controller of the error
            _controller.onError(new TransportInternalErrorException());
        }
        
        // Attempt to read if the buffer has data
        while (_inBuffer.remaining() > 0 && _state == ControllerState.READING) {
            // Bytes already in _inBuffer will never cause another read-ready event, so they go to
            // the controller here, for example after a resume returns READING while data from an
            // earlier read is still buffered.
            dispatchRead();
        }
        
        // Update interest in the channel
        updateChannelInterest(); 
    }
    
    private void updateChannelInterest()
    {
        // Update what dispatch events we can listen for based on the channel state, also
        // cancel and schedule I/O timeout event if necessary
        if (!_connected) {
            // The timeout is scheduled again on every pass, so it measures the time since the last
            // dispatch.
            _dispatcher.updateInterest(_sKey, SelectionKey.OP_CONNECT);
            _schedule.scheduleEvent(_connectionTimeout);

        }
        else if (_state == ControllerState.READING) {
            _dispatcher.updateInterest(_sKey, SelectionKey.OP_READ);
            _schedule.scheduleEvent(_ioTimeout);
        }
        else if (_state == ControllerState.WRITING) {
            _dispatcher.updateInterest(_sKey, SelectionKey.OP_WRITE);
            _schedule.scheduleEvent(_ioTimeout);
        }
        else if (_state == ControllerState.PROCESSING) {
            // While processing, there is no socket interest and no timeout. If no thread can be
            // allocated, the controller gets the error and the channel is destroyed.
            _dispatcher.cancelInterest(_sKey);
            _schedule.cancelEvent();
            
            // Attempt to launch a thread to process data
            try {
                launchProcessor();
            }
            catch (ThreadAllocationException tae) {
                _controller.onError(tae);
                destroy();
            }
        }
        
        else if (_state == ControllerState.SUSPENDED) {
            _dispatcher.cancelInterest(_sKey);
            _schedule.cancelEvent();
        }
        
        else if (_state == ControllerState.COMPLETE) {
            // Any state that matches no branch leaves interest and timeout unchanged.
            destroy();        
        }
    }
    
    /**
     * Runs on the scheduler's thread, and the monitor keeps it from overlapping dispatch.
     */
    public synchronized void receiveScheduleEvent()
    {
        // Check that the channel is still open and a connection timeout or I/O timeout
        if (!_connected || _state == ControllerState.READING || _state == ControllerState.WRITING) {
            if (_connected) {
                handleIoTimeout();
            }
            else {
                handleConnectionTimeout();
            }
        }
    }
    
    private void handleIoTimeout()
    {
        // Notify the Controller of the error
        _controller.onError(new IOTimeoutException());
        
        // Clean up
        destroy(); 
    }
    
    private void handleConnectionTimeout()
    {
        // If the provider gives another socket, updateChannelInterest sets connect interest and a
        // new connect timeout for it; if not, the channel fails with ConnectionTimeoutException.
        if (!handleConnectionFailure()) {
            // Notify the Controller of the error
          _controller.onError(new ConnectionTimeoutException());
          
            // Clean up
            destroy();
        }
        else {
            // Update channel interest
            updateChannelInterest();
        }
    }
    
    // ///////////////
    // State management
    // ///////////////
    
    /**
     * @return  remote address of network connection
     */
    public InetAddress getRemoteAddress()
    {
        return _ioChannel.getRemoteAddress();
    }
    
    /**
     * @return  remote port of network connection
     */
    public int getRemotePort()
    {
        return _ioChannel.getRemotePort();
    }
    
    /**
     * @return  true if the channel is open
     */
    public boolean isActive()
    {
        return _ioChannel.isActive();
    }
    
        
    /**
     * Forceably destroys the channel.
     */
    public void destroy()
    {
        // Cancel the schedule
        _schedule.cancelEvent();
        
        // Notify the channel lifecycle listener if the channel is closing for the
        // first time, then cancel registration with the Dispatcher
        if (_cll != null && !_ioChannel.isClosed()) {
            // The isClosed check comes before the close, so a second destroy, for example from a
            // timeout after an error, does not report channelDestroyed again.
            _cll.channelDestroyed();
        }
		try { _ioChannel.close(); } catch (IOException ioe) {}
        // The key is cancelled last; a dispatch already under way will then meet
        // CancelledKeyException, which dispatch ignores.
        _dispatcher.cancelKey(_sKey);
    }
    
    // ///////////////
    // Utility methods
    // ///////////////

    private void launchProcessor() throws ThreadAllocationException
    {
        // A new Processor is built for each launch, with this channel, the allocator and the
        // logger.
        Processor processor = new Processor(this, _threadAllocator, _logger);
        processor.start();
    }
    
    private boolean handleConnectionFailure()
    {
        // Attempt to connect by requesting the next socket channel
        boolean handledConnectionFailure = false;
        try {
            if (_scp != null) {
                // A null from next means no address is left, and the method returns false.
                SocketChannel sChannel = _scp.next();
                if (sChannel != null) {
                    try {
						// The old socket is closed and the new one registered with no interest,
						// and _sKey is replaced, so later interest updates go to the new socket.
						_ioChannel.close();
					} catch (IOException ce) {}
                    _sKey = _dispatcher.register(sChannel, this, 0);
                    _ioChannel = new IOChannel(sChannel);
                    handledConnectionFailure = true;
                }
            }
        }
        catch (IOException ioe) {}
        
        return handledConnectionFailure;
    }
    
    // ///////////////
    // Interest action methods
    // ///////////////
    
    private void dispatchFinishConnect() throws IOException
    {
        try {
            _connected = _ioChannel.finishConnect();
            if (!_connected) {
                // An unfinished connect is turned into a ConnectException, so it takes the same
                // fallback path as a real failure.
                throw new ConnectException();
            }
        }
        catch (IOException ioe) {
            // Use the socket channel provider to see if there is another address to try
            if (!handleConnectionFailure()) {
                // With no fallback left, the exception reaches dispatch, which destroys the
                // channel and tells the controller.
                throw ioe;
            }
        }
    }
    
    private void dispatchResume()
    {
        // Resume the channel
        _resume = false;
        
        // Only resume the Controller if the channel is in a suspended state,
        // otherwise notify the Controller of an illegal state
        if (_state == ControllerState.SUSPENDED) {
            // The channel's state becomes whatever the controller's resume returns; if the channel
            // is not suspended, this state is left unchanged.
            _state = _controller.resume();           
        }
        else {
            _controller.onError(new ChannelResumeException());
        }
    }
    
    private void dispatchProcess()
    {
        // The result of process decides the next state, and updateChannelInterest acts on it.
        _state = _controller.process();    
    }
    
    private void dispatchRead() throws IOException
    {
        boolean eof = false;
        // The socket is read only when every earlier byte has been used. For example, if read
        // returns -1, eof is true with an empty buffer, and the loop still calls the controller
        // once so it sees the end of stream.
        if (_inBuffer.remaining() == 0) {
            _inBuffer.clear();
            int bytesRead = _ioChannel.read(_inBuffer);
            eof = bytesRead == -1;
            _inBuffer.flip();
        }
        
        // The loop stops as soon as the controller leaves READING, and any bytes still in the
        // buffer stay for later.
        while ((_inBuffer.remaining() > 0 || eof)  
                && _state == ControllerState.READING) {
            // Call the Controller to perform a read
            _state = _controller.read(_inBuffer, eof);
        }
    }
    
    private void dispatchWrite() throws IOException
    {
        // If nothing left to write then request another buffer from the Controller
        if (_outBuffer.remaining() == 0) {
            _outBuffer.clear();
            // The controller fills the cleared buffer. The state it asks for is kept aside because
            // the bytes may take more than one write to send.
            _nextState = _controller.write(_outBuffer);
            _outBuffer.flip();
        }
        
        // Attempt to write any data that is in the buffer
        if (_outBuffer.remaining() > 0) {
            // A non-blocking write may send only some of the bytes; the rest stay in the buffer
            // for the next write-ready dispatch.
            _ioChannel.write(_outBuffer);
        }
        
        // Update the state to the requested state of the Controller
        if (_outBuffer.remaining() == 0) {
            // The requested state takes effect only when the buffer is fully sent; until then the
            // channel stays WRITING.
            _state = _nextState;
        }
    }
}
