/*
 * Adds an HTTP message size cap and an optional SSL configuration to the transport settings.
 * Constructors build the transport part via super, then either apply defaults or copy from another
 * HttpConfiguration; a null source falls back to defaults.
 */
package net.rim.firefly.http;

import net.rim.firefly.TransportConfiguration;
import net.rim.firefly.ssl.SSLConfiguration;

public class HttpConfiguration extends TransportConfiguration
{
	/**
	 * 1024 * 1024 * 4 = 4194304 bytes.
	 */
	public static final int DFLT_MAX_HTTP_MESSAGE_SIZE = 1024 * 1024 * 4;

	private int _maxHttpMessageSize;
	private SSLConfiguration _sslConfiguration;

	public HttpConfiguration()
	{
		super();
		init();
	}

	public HttpConfiguration(TransportConfiguration cfg)
	{
		super(cfg);
		init();
	}

	public HttpConfiguration(HttpConfiguration cfg)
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

	/**
	 * Leaves _sslConfiguration null, so default configurations carry no SSL settings.
	 */
	private void init()
	{
		_maxHttpMessageSize = DFLT_MAX_HTTP_MESSAGE_SIZE;
	}

	private void init(HttpConfiguration cfg)
	{
		_maxHttpMessageSize = cfg._maxHttpMessageSize;
		// The SSL configuration object is shared by reference, not duplicated.
		_sslConfiguration = cfg._sslConfiguration;
	}

	public int getMaxHttpMessageSize()
	{
		return _maxHttpMessageSize;
	}

	public void setMaxHttpMessageSize(int maxHttpMessageSize)
	{
		_maxHttpMessageSize = maxHttpMessageSize;
	}

	public SSLConfiguration getSslConfiguration()
	{
		return _sslConfiguration;
	}

	public void setSslConfiguration(SSLConfiguration sslConfiguration)
	{
		_sslConfiguration = sslConfiguration;
	}
}
