/*
 * HttpProtocolException subtype with no-argument and message constructors, adding no state.
 */
package net.rim.firefly.http;

public class HttpMessageTooLargeException extends HttpProtocolException
{
	public HttpMessageTooLargeException()
	{
		super();
	}

	public HttpMessageTooLargeException(String msg)
	{
		super(msg);
	}
}
