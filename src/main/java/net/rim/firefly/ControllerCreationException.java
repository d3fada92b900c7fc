/*
 * Reports a failure in ControllerFactory.newController, handing the underlying throwable to
 * TransportException.
 */
package net.rim.firefly;

/**
 * Thrown if an exception is thrown when creating a <code>Controller</code> instance.
 * 
 */
public class ControllerCreationException extends TransportException
{
    public ControllerCreationException(Throwable e)
    {
        super(e);
    }
}
