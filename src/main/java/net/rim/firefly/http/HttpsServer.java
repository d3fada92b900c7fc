/*
 * HTTPS server, wired like the plain HTTP server but using HttpsServerControllerFactory, so each
 * connection's HTTP controller runs inside an SSL controller. The servlet factory is likewise
 * wrapped for authentication with the configuration's security realm.
 */
package net.rim.firefly.http;

import net.rim.firefly.Server;
import net.rim.firefly.http.authentication.AuthenticationHttpServletFactory;

public class HttpsServer extends Server {
    public HttpsServer(HttpServletFactory httpServletFactory) {
        this(null, httpServletFactory, null);
    }

    public HttpsServer(String name, HttpServletFactory httpServletFactory) {
        this(name, httpServletFactory, null);
    }

    public HttpsServer(HttpServletFactory httpServletFactory, HttpServerConfiguration hsc) {
        this(null, httpServletFactory, hsc);
    }

    public HttpsServer(String name, HttpServletFactory httpServletFactory, HttpServerConfiguration hsc) {
        // A null name yields "HTTPS Server:null". A null configuration gives the authentication
        // wrapper a null realm.
        super("HTTPS Server:" + name,
              new HttpsServerControllerFactory(new AuthenticationHttpServletFactory(httpServletFactory, hsc == null ? null : hsc.getSecurityRealm()),
                                               new HttpServerConfiguration(hsc)),
              hsc);
    }
}
