package net.rim.firefly;

/**
 * Thrown when a channel times out during initial connection establishment.
 * 
 */
public class ConnectionTimeoutException extends TransportException
{   
}
