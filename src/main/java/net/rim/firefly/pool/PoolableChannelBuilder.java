/*
 * Creates the channel that ChannelPool.borrowChannel hands out when it takes none from the pool.
 */
package net.rim.firefly.pool;

import java.net.URL;

public interface PoolableChannelBuilder
{
    public PoolableChannel newPoolableChannel(URL connectTo, String key, boolean usePool) throws PoolableChannelBuilderException;
}
