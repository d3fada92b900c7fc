/*
 * Sits at the end of an HttpCall handler chain and acts as a meeting point between the thread that
 * sends and the thread that delivers the outcome. setHttpRequest records the request parts and
 * clears the previous result. getHttpRequest copies the non-null parts into the outgoing request,
 * and receiveHttpResponse or onError records the outcome and wakes the thread blocked in
 * getHttpResponse. All shared fields are guarded by this object's monitor.
 */
package net.rim.firefly.http;

/**
 * BlockingHttpClientHandler is an
 * {@link net.rim.firefly.http.HttpClientHandler} implementation that provides a
 * synchronous HttpResponse object to the caller of a
 * {@link net.rim.firefly.http.BlockingHttpCall} when the response is received.
 * This handler should be passed into the
 * {@link HttpClient#createHttpCall(URL, HttpClientHandler)} method when the
 * desired call interaction is simple and blocking behaviour is acceptable.
 * <p>
 * BlockingHttpClientHandler does not support pipelining.
 */
public class BlockingHttpClientHandler implements HttpClientHandler
{
    private HttpMethod _requestMethod;
    private String _requestUri;
    private HttpHeaderList _requestHeaders;
    private byte[] _requestBody;
    private HttpResponse _httpResponse;
    private Throwable _exception;
    private boolean _receivedResponse = false;
    
    public synchronized void setHttpRequest(HttpMethod method, String uri, HttpHeaderList headers, byte[] body)
    {
        _requestMethod = method;
        _requestUri = uri;
        _requestHeaders = headers;
        _requestBody = body;
        // Forget the outcome of any previous request
        _receivedResponse = false;
        _httpResponse = null;
        _exception = null;
    }

    /**
     * Waits and returns the HttpResponse once it is sent from the server. If an
     * error occurs instead of a valid response, an exception is thrown.
     * 
     * @return the HTTP response
     * @throws HttpClientException
     */
    public synchronized HttpResponse getHttpResponse()
        throws HttpClientException
    {
        // If the outcome arrived before the caller got here, the flag is already set and no wait
        // happens, so a fast response is not missed. A wakeup without an outcome waits again.
        while (!_receivedResponse)
        {
            try
            {
                wait();
            }
            catch (InterruptedException e)
            {
                Thread.currentThread().interrupt();
                throw new HttpClientException(e);
            }
        }
        
        // An error recorded by onError takes precedence; in that case the response field is still
        // null.
        if (_exception != null)
        {
            throw new HttpClientException(_exception);
        }
        
        return _httpResponse;
    }

    @Override
    public void getHttpRequest(HttpRequest httpRequest)
        throws Exception
    {
        // This handler runs after BasicHttpClientHandler, so a non-null URI or method here
        // overrides what it set. Null parts keep the earlier values.
        if (_requestMethod != null)
        {
            httpRequest.setMethod(_requestMethod);
        }
        if (_requestUri != null)
        {
            httpRequest.setRequestUri(_requestUri);
        }
        if (_requestHeaders != null)
        {
            httpRequest.addHeaders(_requestHeaders);
        }
        if (_requestBody != null)
        {
            httpRequest.setBody(_requestBody);
        }
    }

    @Override
    public synchronized void receiveHttpResponse(HttpResponse httpResponse) 
        throws Exception
    {
        _receivedResponse = true;
        _httpResponse = httpResponse;
        // Flag and value are set under the same lock before waking the single waiter, so it sees
        // both once it resumes.
        notify();
    }

    @Override
    public synchronized void onError(Throwable t)
    {
        _receivedResponse = true;
        _exception = t;
        notify();
    }
}
