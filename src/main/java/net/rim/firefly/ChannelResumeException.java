package net.rim.firefly;

/**
 * Thrown if a <code>Channel</code> resume operation is attempted when
 * the channel is not in a suspended state.
 * 
 */
public class ChannelResumeException extends TransportException
{
}
