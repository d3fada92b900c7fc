/*
 * Plain HTTP server. It wraps the application's servlet factory in
 * AuthenticationHttpServletFactory using the configuration's security realm. It then hands a
 * HttpServerControllerFactory, built on a copy of the configuration, to Server. The shorter
 * constructors pass null for the name and/or configuration.
 */
package net.rim.firefly.http;

import net.rim.firefly.Server;
import net.rim.firefly.http.authentication.AuthenticationHttpServletFactory;

public class HttpServer extends Server {
    public HttpServer(HttpServletFactory httpServletFactory) {
        this(null, httpServletFactory, null);
    }

    public HttpServer(String name, HttpServletFactory httpServletFactory) {
        this(name, httpServletFactory, null);
    }

    public HttpServer(HttpServletFactory httpServletFactory, HttpServerConfiguration hsc) {
        this(null, httpServletFactory, hsc);
    }

    public HttpServer(String name, HttpServletFactory httpServletFactory, HttpServerConfiguration hsc) {
        // A null name yields "HTTP Server:null" through string concatenation. A null configuration
        // gives a null security realm to the authentication wrapper.
        super("HTTP Server:" + name,
              new HttpServerControllerFactory(new AuthenticationHttpServletFactory(httpServletFactory, hsc == null ? null : hsc.getSecurityRealm()), 
                                              new HttpServerConfiguration(hsc)),
              hsc);
    }
}
