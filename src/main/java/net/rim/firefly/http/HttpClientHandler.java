/*
 * Callbacks that the client controller makes per exchange, in order: getHttpRequest to fill the
 * request, then receiveHttpResponse with the result. onError is called instead when building,
 * sending, parsing or handling fails.
 */
package net.rim.firefly.http;

public interface HttpClientHandler
{
	/**
	 * Called to fill in the request to send. The request fields have already been initialized with some defaults.
	 * 
	 * @param request
	 * @throws Exception
	 */
	public void getHttpRequest(HttpRequest request) throws Exception;

	/**
	 * Called with the received response.
	 * 
	 * @param httpResponse
	 * @throws Exception
	 */
	public void receiveHttpResponse(HttpResponse httpResponse) throws Exception;

	/**
	 * Called with errors that occur during a client request.
	 * 
	 * @param t
	 *            The throwable that generated the event.
	 */
	public void onError(Throwable t);
}
