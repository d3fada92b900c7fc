/*
 * Called once per controller and again for every keep-alive request, so each request gets its own
 * servlet.
 */
package net.rim.firefly.http;

public interface HttpServletFactory {
    HttpServlet newServlet();
}
