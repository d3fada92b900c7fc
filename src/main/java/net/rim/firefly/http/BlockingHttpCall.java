/*
 * Gives callers a send-and-wait view of an asynchronous HttpCall. Each send stores the request
 * parts in the shared BlockingHttpClientHandler, starts the call, then parks the calling thread in
 * that handler until a response or an error arrives. The HttpCall and handler are created as a
 * pair by HttpClient, and the handler is the caller-side end of the call's handler chain. Proxy
 * and credential settings go straight to the HttpCall and take effect on the next send.
 */
package net.rim.firefly.http;

import java.net.URL;

import net.rim.firefly.http.authentication.HttpCredentialsProvider;

/**
 * BlockingHttpCall provides a synchronous wrapper around an asynchronous
 * HttpCall.
 * <p>
 * This class cannot be directly instantiated. New instances must be created by
 * calling {@link HttpClient#createBlockingHttpCall(URL)}.
 * <p>
 * BlockingHttpCall does not support pipelining.
 */
public class BlockingHttpCall
{
    /**
     * Does the network work; its chain of handlers ends in _httpClientHandler, which this class
     * reads from.
     */
    private HttpCall _call;
    /**
     * Holds the pending request parts and collects the outcome of the exchange. It is shared with
     * the HttpCall's chain.
     */
    private BlockingHttpClientHandler _httpClientHandler;

    /**
     * Creates a new BlockingHttpCall instance for this HttpCall. Instances
     * should be created using
     * {@link HttpClient#createBlockingHttpCall(URL)}, rather than directly
     * instantiating this class.
     * 
     * @param httpCall
     *            the HttpCall this BlockingHttpCall wraps around
     * @param httpClientHandler
     *            the HttpClientHandler that provides the synchronous
     *            HttpResponse for this call
     */
    BlockingHttpCall(HttpCall httpCall, BlockingHttpClientHandler httpClientHandler)
    {
        _call = httpCall;
        _httpClientHandler = httpClientHandler;
    }
    
    /**
     * Sets the URL for the target proxy.
     * 
     * @param proxy
     *            the url of the target proxy
     */
    public void setProxyUrl(URL proxy)
    {
        _call.setProxyUrl(proxy);
    }
    
    /**
     * Sets the credentials provider to use for authenticating the call, if the
     * target requires authentication.
     * 
     * @param credentialsProvider
     *            the credentials provider to use; set to null to not do any
     *            authentication during the call
     */
    public void setCredentialsProvider(HttpCredentialsProvider credentialsProvider)
    {
        _call.setCredentialsProvider(credentialsProvider);
    }

    /**
     * Sends the request to the target URI using the default method.
     * This method blocks until the server responds.
     * 
     * @return HttpResponse, the synchronous response for this call
     * @throws HttpClientException
     */
    public HttpResponse send()
        throws HttpClientException
    {
        // Null method, URI, headers and body each leave the request as the earlier handlers built
        // it, since the handler copies only non-null parts.
        return send(null, null, null, null);
    }

    /**
     * Sends the HTTP request to the target URI using the specified method.
     * This method blocks until the server responds.
     * 
     * @param method
     *            the HTTP method to use
     * @return HttpResponse, the synchronous response for this call
     * @throws HttpClientException
     */
    public HttpResponse send(HttpMethod method)
        throws HttpClientException
    {
        return send(method, null, null, null);
    }

    /**
     * Sends the HTTP request to the target URI using the specified method,
     * headers and body.
     * This method blocks until the server responds.
     * 
     * @param method
     *            the HTTP method to use
     * @param headers
     *            custom headers that should be added before issuing this request
     * @param body
     *            the request body
     * @throws HttpClientException
     */
    public HttpResponse send(HttpMethod method, HttpHeaderList headers, byte[] body)
        throws HttpClientException
    {
        // A null uri keeps the URI that BasicHttpClientHandler derives from the target URL and
        // proxy setting.
        return send(method, null, headers, body);
    }
    
    /**
     * Sends the HTTP request to the given URI using the specified method,
     * headers and body.
     * This method blocks until the server responds.
     * 
     * @param method
     *            the HTTP method to use
     * @param uri
     *            the URI to use
     * @param headers
     *            custom headers that should be added before issuing this request
     * @param body
     *            the request body
     * @throws HttpClientException
     */
    public HttpResponse send(HttpMethod method, String uri, HttpHeaderList headers, byte[] body)
        throws HttpClientException
    {
        // The parts must be stored, and any previous outcome cleared, before send starts. The
        // chain reads them while building the request, and a stale response from an earlier send
        // must not be returned.
        _httpClientHandler.setHttpRequest(method, uri, headers, body);
        _call.send();
        // Blocks until the handler's receiveHttpResponse or onError runs. An error reported by the
        // chain surfaces here as HttpClientException.
        return _httpClientHandler.getHttpResponse();
    }
}
