/*
 * Wraps every servlet made by the given factory in an AuthenticationHttpServlet, with all of them
 * sharing one SecurityRealm, so every request a new servlet handles passes the authentication
 * check first.
 */
package net.rim.firefly.http.authentication;

import net.rim.firefly.http.HttpServlet;
import net.rim.firefly.http.HttpServletFactory;

public class AuthenticationHttpServletFactory implements HttpServletFactory
{
    private HttpServletFactory _httpServletFactory;
    private SecurityRealm _securityRealm;

    public AuthenticationHttpServletFactory( HttpServletFactory httpServletFactory, SecurityRealm securityRealm )
    {
        _httpServletFactory = httpServletFactory;
        _securityRealm = securityRealm;
    }

    public HttpServlet newServlet()
    {
        return new AuthenticationHttpServlet( _httpServletFactory.newServlet(), _securityRealm );
    }
}
