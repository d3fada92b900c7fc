package net.rim.firefly;

import java.io.IOException;
import java.nio.channels.SocketChannel;

/**
 * Provides the firefly transport with a means of obtaining
 * socket channels (<code>SocketChannel</code>) for communication purposes.
 */
public interface SocketChannelProvider
{
    /**
     * Returns a next <code>SocketChannel</code> for possible distribution to clients of this transport.
     *
     * @return a new channel to distribute or <code>null</code> if nothing can be distributed.
     */
    public SocketChannel next() throws IOException;
}
