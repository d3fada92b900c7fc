/*
 * Server-side HTTP settings: everything from HttpConfiguration plus the SecurityRealm that the
 * servers hand to the authentication wrapper.
 */
package net.rim.firefly.http;

import net.rim.firefly.TransportConfiguration;
import net.rim.firefly.http.authentication.SecurityRealm;

public class HttpServerConfiguration extends HttpConfiguration {
    /**
     * Stays null unless it is set or copied from another server configuration.
     */
    private SecurityRealm _securityRealm;

    public HttpServerConfiguration() {
    }
    
    public HttpServerConfiguration(TransportConfiguration transportConfiguration) {
        super(transportConfiguration);
    }
    
    public HttpServerConfiguration(HttpConfiguration httpConfiguration) {
        super(httpConfiguration);
    }
    
    /**
     * Java picks this overload whenever the argument's static type is HttpServerConfiguration, as
     * in the servers. The realm reference is shared with the source, not cloned. With a null
     * source the realm stays null.
     */
    public HttpServerConfiguration(HttpServerConfiguration httpServerConfiguration) {
        super(httpServerConfiguration);
        if (httpServerConfiguration != null) {
            _securityRealm = httpServerConfiguration._securityRealm;
        }
    }

    public SecurityRealm getSecurityRealm() {
        return _securityRealm;
    }

    public void setSecurityRealm(SecurityRealm securityRealm) {
        _securityRealm = securityRealm;
    }
}
