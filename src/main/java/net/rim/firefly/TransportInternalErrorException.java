/*
 * Transport exception subtype; its constructors take an optional message but no cause.
 */
package net.rim.firefly;

public class TransportInternalErrorException extends TransportException
{
    public TransportInternalErrorException()
    {
        super();
    }

    public TransportInternalErrorException(String msg)
    {
        super(msg);
    }
}
