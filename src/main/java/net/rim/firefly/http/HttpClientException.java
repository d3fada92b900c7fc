/*
 * Checked exception that only wraps another Throwable as its cause.
 */
package net.rim.firefly.http;

public class HttpClientException extends Exception
{
	public HttpClientException(Throwable t)
	{
		super(t);
	}
}
