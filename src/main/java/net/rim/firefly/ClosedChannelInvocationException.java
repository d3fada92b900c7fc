package net.rim.firefly;

/**
 * Thrown if a <code>Channel</code> operation is attempted when the channel is
 * closed.
 * 
 */
public class ClosedChannelInvocationException extends TransportException
{
}
