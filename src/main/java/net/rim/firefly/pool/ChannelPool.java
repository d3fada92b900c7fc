/*
 * Keeps idle channels under a string key so callers can reuse them, backed by a PoolMap that
 * enforces total and per-key limits and a time-to-live. borrowChannel takes a pooled channel or
 * builds a new one. returnChannel puts active channels back or destroys them. maintain destroys
 * those past their time-to-live, and destroy empties the pool so that later returns destroy their
 * channels.
 */
package net.rim.firefly.pool;

import java.net.URL;
import java.util.Set;

public class ChannelPool
{

    private final PoolableChannelBuilder _builder;
    private final PoolMap<String, PoolableChannel> _channelPoolMap;
    private boolean _stopping;

    public ChannelPool(int capcityLimit, int keyCapacityLimit, long channelTtl, PoolableChannelBuilder builder)
    {
        _builder = builder;
        _channelPoolMap = new PoolMap<String, PoolableChannel>(capcityLimit, keyCapacityLimit, channelTtl);
        _stopping = false;
    }

    public PoolableChannel borrowChannel(URL connectTo, String key, boolean usePool) throws PoolableChannelBuilderException
    {
        PoolableChannel channel = null;

        if (usePool)
        {
            PoolableChannel poolChannel;
            // Pulls channels for the key until it finds an active one or the key runs out,
            // destroying inactive ones on the way. The PoolMap calls lock on their own, so this
            // method takes no lock of its own.
            do
            {
                poolChannel = _channelPoolMap.remove(key);
                if (poolChannel != null && poolChannel.isActive() == false)
                {
                    poolChannel.destroy();
                }
                else
                {
                    break;
                }
            }
            while (true);
            channel = poolChannel;
        }

        if (channel == null)
        {
            // Also reached whenever usePool is false, so every such call builds a fresh channel.
            // The key is set on it so returnChannel can file it later.
            channel = _builder.newPoolableChannel(connectTo, key, usePool);
            channel.setKey(key);
        }

        return channel;
    }

    public synchronized void returnChannel(PoolableChannel channel)
    {
        if (channel != null)
        {
            // _stopping is checked only here, so after destroy every returned channel is destroyed
            // rather than pooled.
            if (channel.isActive() && !_stopping)
            {
                try
                {
                    final String key = channel.getKey();
                    _channelPoolMap.put(key, channel);
                }
                catch (final PoolMapOverCapacityException e)
                {
                    channel.destroy();
                }
            }
            else
            {
                channel.destroy();
            }
        }
    }

    public synchronized void destroy()
    {
        _stopping = true;
        final Set<PoolableChannel> channels = _channelPoolMap.removeAll();
        for (final PoolableChannel channel : channels)
        {
            channel.destroy();
        }
    }

    public void maintain()
    {
        final long currentTime = System.currentTimeMillis();
        final Set<PoolableChannel> expiredChannels = _channelPoolMap.removeExpired(currentTime);
        for (final PoolableChannel expiredChannel : expiredChannels)
        {
            expiredChannel.destroy();
        }
    }
}
