/*
 * Server-side policy that AuthenticationHttpServlet consults for each method and URI: whether
 * authentication is needed, which schemes and realm name to offer, whether Basic credentials are
 * valid, and whether the authenticated principal may proceed.
 */
package net.rim.firefly.http.authentication;

import java.util.List;

import net.rim.firefly.http.HttpMethod;
import net.rim.firefly.http.authentication.basic.BasicCredentials;

public interface SecurityRealm
{
    public boolean authenticationRequired( HttpMethod method, String uri );
    public List<AuthenticationScheme> chooseAuthenticationSchemes( HttpMethod method, String uri );
    public String getAuthenticationRealm( HttpMethod method, String uri );
    public boolean authenticate( HttpMethod method, String uri, BasicCredentials basicCredentials );
    public boolean authorize( HttpMethod method, String uri, String principal );
}
