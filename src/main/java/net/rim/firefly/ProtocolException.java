/*
 * Transport exception subtype that may carry a message but no cause.
 */
package net.rim.firefly;

public class ProtocolException extends TransportException
{
    public ProtocolException()
    {
        super();
    }

    public ProtocolException(String msg)
    {
        super(msg);
    }
}
