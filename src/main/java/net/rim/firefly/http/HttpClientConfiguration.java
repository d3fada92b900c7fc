/*
 * Holds the client-side pool settings (pool sizes, per host/port caps, lifetimes and a maintenance
 * delay) on top of the shared HTTP settings. Every constructor first builds the base settings
 * through the matching super constructor, then fills these seven fields. The fields come either
 * from the defaults in init() or from another client configuration in
 * init(HttpClientConfiguration). The setters store values as given with no range check, so zero or
 * negative values pass through unchanged to whatever reads them.
 */
package net.rim.firefly.http;

import net.rim.firefly.TransportConfiguration;

public class HttpClientConfiguration extends HttpConfiguration
{
	/**
	 * Long defaults are written as a count times 1000, e.g. 10 * 1000L = 10000 and 60 * 1000L =
	 * 60000.
	 */
	public static final long DFLT_CHANNEL_POOL_MAINTAINANCE_DELAY = 10 * 1000L;
	public static final int DFLT_MAX_PRIVATE_CHANNEL_POOL_SIZE = 16;
	public static final int DFLT_MAX_PRIVATE_CHANNEL_POOL_SIZE_PER_HOST_PORT = 16;
	public static final long DFLT_POOLED_PRIVATE_CHANNEL_TTL = 60 * 1000L;
	public static final int DFLT_MAX_PUBLIC_CHANNEL_POOL_SIZE = 1024;
	public static final int DFLT_MAX_PUBLIC_CHANNEL_POOL_SIZE_PER_HOST_PORT = 512;
	public static final long DFLT_POOLED_PUBLIC_CHANNEL_TTL = 30 * 1000L;

	private long _channelPoolMaintananceDelay;
	private int _maxPrivateChannelPoolSize;
	private int _maxPrivateChannelPoolSizePerHostPort;
	private long _pooledPrivateChannelTtl;
	private int _maxPublicChannelPoolSize;
	private int _maxPublicChannelPoolSizePerHostPort;
	private long _pooledPublicChannelTtl;

	public HttpClientConfiguration()
	{
		super();
		init();
	}

	/**
	 * Starting from a base configuration keeps its base settings but always resets the pool
	 * settings to their defaults.
	 */
	public HttpClientConfiguration(TransportConfiguration cfg)
	{
		super(cfg);
		init();
	}

	public HttpClientConfiguration(HttpConfiguration cfg)
	{
		super(cfg);
		init();
	}

	/**
	 * super(cfg) resolves to HttpConfiguration(HttpConfiguration), which itself falls back to
	 * defaults on null, so a null argument gives a fully default object at both levels.
	 */
	public HttpClientConfiguration(HttpClientConfiguration cfg)
	{
		super(cfg);
		if (cfg == null)
		{
			init();
		}
		else
		{
			init(cfg);
		}
	}

	private void init()
	{
		_channelPoolMaintananceDelay = DFLT_CHANNEL_POOL_MAINTAINANCE_DELAY;
		_maxPrivateChannelPoolSize = DFLT_MAX_PRIVATE_CHANNEL_POOL_SIZE;
		_maxPrivateChannelPoolSizePerHostPort = DFLT_MAX_PRIVATE_CHANNEL_POOL_SIZE_PER_HOST_PORT;
		_pooledPrivateChannelTtl = DFLT_POOLED_PRIVATE_CHANNEL_TTL;
		_maxPublicChannelPoolSize = DFLT_MAX_PUBLIC_CHANNEL_POOL_SIZE;
		_maxPublicChannelPoolSizePerHostPort = DFLT_MAX_PUBLIC_CHANNEL_POOL_SIZE_PER_HOST_PORT;
		_pooledPublicChannelTtl = DFLT_POOLED_PUBLIC_CHANNEL_TTL;
	}

	/**
	 * Copies plain values field by field, so later setter calls on either object never affect the
	 * other.
	 */
	private void init(HttpClientConfiguration cfg)
	{
		_channelPoolMaintananceDelay = cfg._channelPoolMaintananceDelay;
		_maxPrivateChannelPoolSize = cfg._maxPrivateChannelPoolSize;
		_maxPrivateChannelPoolSizePerHostPort = cfg._maxPrivateChannelPoolSizePerHostPort;
		_pooledPrivateChannelTtl = cfg._pooledPrivateChannelTtl;
		_maxPublicChannelPoolSize = cfg._maxPublicChannelPoolSize;
		_maxPublicChannelPoolSizePerHostPort = cfg._maxPublicChannelPoolSizePerHostPort;
		_pooledPublicChannelTtl = cfg._pooledPublicChannelTtl;
	}

	public long getChannelPoolMaintananceDelay()
	{
		return _channelPoolMaintananceDelay;
	}

	public void setChannelPoolMaintananceDelay(long delay)
	{
		// Stored without validation; the same holds for every setter below.
		_channelPoolMaintananceDelay = delay;
	}

	public int getMaxPrivateChannelPoolSize()
	{
		return _maxPrivateChannelPoolSize;
	}

	public void setMaxPrivateChannelPoolSize(int size)
	{
		_maxPrivateChannelPoolSize = size;
	}

	public int getMaxPrivateChannelPoolSizePerHostPort()
	{
		return _maxPrivateChannelPoolSizePerHostPort;
	}

	public void setMaxPrivateChannelPoolSizePerHostPort(int size)
	{
		_maxPrivateChannelPoolSizePerHostPort = size;
	}

	public long getPooledPrivateChannelTtl()
	{
		return _pooledPrivateChannelTtl;
	}

	public void setPooledPrivateChannelTtl(long ttl)
	{
		_pooledPrivateChannelTtl = ttl;
	}

	public int getMaxPublicChannelPoolSize()
	{
		return _maxPublicChannelPoolSize;
	}

	public void setMaxPublicChannelPoolSize(int size)
	{
		_maxPublicChannelPoolSize = size;
	}

	public int getMaxPublicChannelPoolSizePerHostPort()
	{
		return _maxPublicChannelPoolSizePerHostPort;
	}

	public void setMaxPublicChannelPoolSizePerHostPort(int size)
	{
		_maxPublicChannelPoolSizePerHostPort = size;
	}

	public long getPooledPublicChannelTtl()
	{
		return _pooledPublicChannelTtl;
	}

	public void setPooledPublicChannelTtl(long ttl)
	{
		_pooledPublicChannelTtl = ttl;
	}
}
