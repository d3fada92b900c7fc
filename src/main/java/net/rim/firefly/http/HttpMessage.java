/*
 * Base for HTTP requests and responses, holding method, version, headers, body bytes, remote
 * address, size cap and completion listener. Headers live in an HttpHeaderList and the body in a
 * growable byte buffer. Subclasses decide through hasBody() whether body bytes are kept at all,
 * yet every body change rewrites Content-Length from the buffer size, so the header stays in step
 * with what is stored. Connection, Transfer-Encoding and Content-Length helpers read the first
 * value of their header and compare case-insensitively. safeWriteHttpElement lets subclasses write
 * text into a StringBuffer while replacing spaces and control characters.
 */
package net.rim.firefly.http;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public abstract class HttpMessage
{
	/**
	 * Initial capacity only; the buffer grows as bytes are written.
	 */
	private static final int DFLT_BODY_BUFFER_SIZE = 256;
	/**
	 * Formats day name, day, month, year, time and zone in the US locale, with the zone fixed to
	 * GMT. It is immutable, so messages on several threads can share it.
	 */
	private static final DateTimeFormatter HTTP_DATE_FORMATE;
	protected static final String DATE_HEADER = "Date";
	protected static final String SERVER_HEADER = "Server";
	protected static final String CONNECTION_HEADER = "Connection";
	protected static final String CONTENT_LENGTH_HEADER = "Content-Length";
	protected static final String EXPECT_HEADER = "Expect";
	protected static final String HOST_HEADER = "Host";
	protected static final String CONTENT_TYPE_HEADER = "Content-Type";
	protected static final String TRANSFER_ENCODING_HEADER = "Transfer-Encoding";
	protected static final String WWW_AUTHENTICATE_HEADER = "WWW-Authenticate";
	protected static final String AUTHORIZATION_HEADER = "Authorization";
	protected static final String PROXY_AUTHENTICATE_HEADER = "Proxy-Authenticate";
	protected static final String PROXY_AUTHORIZATION_HEADER = "Proxy-Authorization";
	protected static final String LOCATION_HEADER = "Location";
	protected static final String USER_AGENT_HEADER = "User-Agent";
	protected static final String USER_AGENT = "Firefly/1.0";
	protected static final String SERVER = "Firefly/1.0";
	protected static final String KEEP_ALIVE = "Keep-Alive";
	protected static final String CLOSE = "close";
	protected static final String CONT_100 = "100-continue";
	protected static final String CHUNKED = "chunked";
	protected static final String BR = "\r\n";
	protected static final char SP = ' ';
	protected static final char DEL = (char) 127;
	protected static final char UNDERSCORE = '_';
	protected static final char BACK_SLASH = '\\';
	protected static final char COLON = ':';
	protected static final String GMT = "GMT";

	protected HttpMethod _method;
	private HttpHeaderList _headers;
	private ByteArrayOutputStream _body;
	private HttpVersion _version;
	private InetAddress _remoteAddress;
	/**
	 * Boxed, so it is null until setMaxSize is called.
	 */
	private Integer _maxSize;
	private HttpMessageCompleteListener _completeListener;

	static
	{
		HTTP_DATE_FORMATE = DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss z", Locale.US).withZone(ZoneId.of(GMT));
	}

	protected HttpMessage()
	{
		_headers = new HttpHeaderList();
		_body = new ByteArrayOutputStream(DFLT_BODY_BUFFER_SIZE);
	}

	public HttpMethod getMethod()
	{
		return _method;
	}

	public void setMethod(HttpMethod method)
	{
		_method = method;
	}

	public void appendBody(int b)
	{
		// The byte is kept only when the message can have a body, but Content-Length is always
		// rewritten, e.g. three appends on a body-bearing message give "3".
		if (hasBody())
		{
			_body.write(b);
		}
		final int contentLength = _body.size();
		setHeader(CONTENT_LENGTH_HEADER, String.valueOf(contentLength));
	}

	public void setBody(byte[] body)
	{
		// Replaces any previous content; null leaves the body empty, giving Content-Length "0".
		if (hasBody())
		{
			_body.reset();
			if (body != null)
			{
				_body.write(body, 0, body.length);
			}
		}
		final int contentLength = _body.size();
		setHeader(CONTENT_LENGTH_HEADER, String.valueOf(contentLength));
	}

	public int getBodySize()
	{
		return _body.size();
	}

	public byte[] getBody()
	{
		return _body.toByteArray();
	}

	public String getBodyAsString()
	{
		// Decodes with the platform default charset.
		return new String(_body.toByteArray());
	}

	public HttpHeaderList getHeaders()
	{
		return _headers;
	}

	public int getNumHeaders()
	{
		return _headers == null ? 0 : _headers.size();
	}

	public void addHeaders(HttpHeaderList headers)
	{
		_headers.addHeaders(headers);
	}

	public void setHeaders(HttpHeaderList headers)
	{
		_headers = headers;
	}

	public String getHeader(String headerName)
	{
		return _headers.getHeader(headerName);
	}

	public List<String> getHeaders(String headerName)
	{
		return _headers.getHeaders(headerName);
	}

	public boolean containsHeader(String headerName)
	{
		return _headers.containsHeader(headerName);
	}

	public void addHeader(String headerName, String headerValue)
	{
		_headers.addHeader(headerName, headerValue);
	}

	public void addHeader(String headerName, Date headerValue)
	{
		// A null date is passed on as null, which the header list stores as an empty string.
		addHeader(headerName, headerValue == null ? null : HTTP_DATE_FORMATE.format(headerValue.toInstant()));
	}

	public void setHeader(String headerName, String headerValue)
	{
		_headers.setHeader(headerName, headerValue);
	}

	public void setHeader(String headerName, Date headerValue)
	{
		setHeader(headerName, headerValue == null ? null : HTTP_DATE_FORMATE.format(headerValue.toInstant()));
	}

	void setConnectionKeepAlive()
	{
		setHeader(CONNECTION_HEADER, KEEP_ALIVE);
	}

	void setConnectionClose()
	{
		setHeader(CONNECTION_HEADER, CLOSE);
	}

	public boolean isConnectionKeepAlive()
	{
		final boolean versionHttp11 = HttpVersion.V11 == _version;
		final boolean connectionCloseHeader = CLOSE.equalsIgnoreCase(getHeader(CONNECTION_HEADER));
		final boolean connectionKeepAliveHeader = KEEP_ALIVE.equalsIgnoreCase(getHeader(CONNECTION_HEADER));
		// A close header always wins; otherwise an explicit keep-alive or HTTP/1.1 keeps the
		// connection. E.g. HTTP/1.0 with no Connection header gives false, HTTP/1.1 with
		// "Connection: close" gives false.
		return !connectionCloseHeader && (connectionKeepAliveHeader || versionHttp11);
	}

	public boolean isConnectionClose()
	{
		return CLOSE.equalsIgnoreCase(getHeader(CONNECTION_HEADER));
	}

	public boolean isTransferEncodingChunked()
	{
		return CHUNKED.equalsIgnoreCase(getHeader(TRANSFER_ENCODING_HEADER));
	}

	void setDateHeader()
	{
		final Date date = new Date();
		setHeader(DATE_HEADER, HTTP_DATE_FORMATE.format(date.toInstant()));
	}

	void setContentLengthHeader()
	{
		int contentLength = 0;
		// Without a body buffer the header is "0".
		if (_body != null)
		{
			contentLength = _body.size();
		}
		setHeader(CONTENT_LENGTH_HEADER, String.valueOf(contentLength));
	}

	public Integer getContentLengthHeader()
	{
		final String contentLengthString = getHeader(CONTENT_LENGTH_HEADER);
		Integer contentLength = null;
		try
		{
			if (contentLengthString != null)
			{
				// Absent or non-numeric values give null, e.g. "12a" yields null rather than an
				// exception.
				contentLength = Integer.parseInt(contentLengthString);
			}
		}
		catch (NumberFormatException e)
		{
		}
		return contentLength;
	}

	public void setVersion(HttpVersion version)
	{
		_version = version;
	}

	public HttpVersion getVersion()
	{
		return _version;
	}

	public String getContentType()
	{
		return getHeader(CONTENT_TYPE_HEADER);
	}

	public void setContentType(String contentType)
	{
		setHeader(CONTENT_TYPE_HEADER, contentType);
	}

	public InetAddress getRemoteAddress()
	{
		return _remoteAddress;
	}

	void setRemoteAddress(InetAddress remoteAddress)
	{
		_remoteAddress = remoteAddress;
	}

	public abstract boolean hasBody();

	public abstract boolean headersAreValid();

	public abstract boolean isResponse();

	public boolean missingRequiredContentLengthHeader()
	{
		// True when a body is possible yet neither Content-Length nor chunked transfer encoding
		// says where it ends.
		return hasBody() && !containsHeader(CONTENT_LENGTH_HEADER) && !isTransferEncodingChunked();
	}

	public void setMaxSize(int httpMessageMaxSize)
	{
		_maxSize = httpMessageMaxSize;
	}

	public Integer getMaxSize()
	{
		return _maxSize;
	}

	public void setCompleteListener(HttpMessageCompleteListener completeListener)
	{
		_completeListener = completeListener;
	}

	public void complete()
	{
		// Does nothing when no listener is set.
		if (_completeListener != null)
		{
			_completeListener.complete();
		}
	}

	/**
	 * Copies element into buffer character by character: characters above space other than DEL
	 * pass through, a space is kept or becomes '_' depending on allowSpace, and control characters
	 * and DEL become a backslash. E.g. "a b" followed by a tab, with allowSpace false, gives
	 * "a_b\".
	 */
	protected void safeWriteHttpElement(String element, boolean allowSpace, StringBuffer buffer)
	{
		final int elementLength = element.length();
		for (int i = 0; i < elementLength; ++i)
		{
			final char c = element.charAt(i);
			if (c > SP && c != DEL || c < 0)
			{
				buffer.append(c);
			}
			else if (c == SP)
			{
				if (allowSpace)
				{
					buffer.append(SP);
				}
				else
				{
					buffer.append(UNDERSCORE);
				}
			}
			else
			{
				buffer.append(BACK_SLASH);
			}
		}
	}
}
