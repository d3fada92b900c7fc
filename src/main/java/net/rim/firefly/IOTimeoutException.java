/*
 * Message-less transport failure; only the implicit no-argument constructor exists.
 */
package net.rim.firefly;

public class IOTimeoutException extends TransportException
{
}
