/*
 * Callback that HttpMessage.complete() invokes when registered.
 */
package net.rim.firefly.http;

public interface HttpMessageCompleteListener
{
	public void complete();
}
