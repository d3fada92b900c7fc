/*
 * Root checked exception of the transport, with an optional message or cause.
 */
package net.rim.firefly;

public class TransportException extends Exception
{
    public TransportException()
    {
        super();
    }

    public TransportException(Throwable cause)
    {
        super(cause);
    }

    public TransportException(String msg)
    {
        super(msg);
    }
}
