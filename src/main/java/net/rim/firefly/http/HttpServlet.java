/*
 * Application handler: receive fills in the prepared response for a request, and onError is told
 * about failures on the connection or in receive.
 */
package net.rim.firefly.http;

public interface HttpServlet {
    void receive(HttpRequest request, HttpResponse response);
    void onError(Throwable t);
}
