/*
 * Channel handled by ChannelPool: pooled under its key while active, destroyed otherwise.
 */
package net.rim.firefly.pool;

public interface PoolableChannel
{
    public String getKey();

    public void setKey(String key);

    public boolean isActive();

    public void destroy();
}
