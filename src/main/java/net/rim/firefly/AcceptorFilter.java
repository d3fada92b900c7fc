package net.rim.firefly;

import java.net.InetAddress;

/**
 * A filter class for determining whether a network connection is
 * to be accepted or rejected.
 * 
 */
public interface AcceptorFilter
{
    /**
     * Verify whether or not to reject the specified network connection by the remote
     * address.<br>
     * If <code>reject()</code> returns true then the network connection is
     * closed.
     * 
     * @param remoteAddress  the remote address
     * @return  True if the connection is to be rejected; false, otherwise
     */
    public boolean reject(InetAddress remoteAddress);
}
