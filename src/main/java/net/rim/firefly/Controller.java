package net.rim.firefly;

import java.nio.ByteBuffer;

/**
 * Interface used for communication between a <code>Channel</code> and a
 * controller of the channel.
 * 
 */
public interface Controller
{
    // ///////////////
    // Methods
    // ///////////////
    
    /**
     * Operation for reading data from the channel.
     * Reads data from the channel into 'buffer'.
     * Returns the next {@link ControllerState} that the {@link Channel}
     * is to change to. Typically this is {@link ControllerState#READING}
     * if there is more data the controller is expecting, {@link ControllerState#PROCESSING}
     * to process the data read in, {@link ControllerState#COMPLETE} if the
     * channel should be closed.
     * 
     * @param buffer  the buffer to read data into
     * @param eof     true if the connection has already reached end of stream,
     *                false if connection is still active in which case the buffer
     *                may be passed in with empty data
     * @return the {@link ControllerState} that the controller wants the channel to transition into
     */
    public ControllerState read(ByteBuffer buffer, boolean eof);
    
    /**
     * Operation for writing data to the channel.
     * Writes data from 'buffer' to the channel. 
     * Returns the next {@link ControllerState} that the {@link Channel}
     * is to transition to. Typically this is {@link ControllerState#READING}
     * if more data is expected from the channel, {@link ControllerState#WRITING}
     * if more data is to be written, {@link ControllerState#PROCESSING}
     * if the controller wants to process incoming data, or {@link ControllerState#COMPLETE}
     * if the channel should be closed.
     * 
     * @param buffer  the buffer to write from
     * @return the {@link ControllerState} that the controller wants the channel to transition into
     */
    public ControllerState write(ByteBuffer buffer);
    
    /**
     * Process the input buffer received from the channel.
     * Returns the next {@link ControllerState} that the channel should
     * transition into.
     * 
     * @return the {@link ControllerState} that the controller wants the channel to transition into
     */
    public ControllerState process();
    
    /**
     * Initial operation that is called when the channel is started.
     * Returns the next {@link ControllerState} that the channel should
     * transition into.
     *
     * @return the {@link ControllerState} that the controller wants the channel to transition into
     */
    public ControllerState init();
    
    /**
     * Resume operation that is called when the channel is in the suspended
     * state and the Controller wants to resume processing.
     * 
     * @return the {@link ControllerState} that the controller wants the channel to transition into
     */
    public ControllerState resume();
    
    
    /**
     * Notifies the controller that the channel encountered an error.
     * 
     * @param t  the error
     */
    public void onError(Throwable t);
}
