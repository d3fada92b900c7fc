/*
 * Guards another servlet on the server side. For each request it asks the SecurityRealm whether
 * authentication is needed, and it forwards the request only if no authentication is required or
 * if a Basic Authorization header both authenticates and is authorized. Otherwise it completes the
 * response itself, with a 401 Basic challenge or a 403.
 */
package net.rim.firefly.http.authentication;

import java.util.List;

import net.rim.firefly.http.HttpMethod;
import net.rim.firefly.http.HttpRequest;
import net.rim.firefly.http.HttpResponse;
import net.rim.firefly.http.HttpServlet;
import net.rim.firefly.http.authentication.basic.BasicCredentials;

public class AuthenticationHttpServlet implements HttpServlet
{
    private static final int UNAUTHORIZED_STATUS_CODE = 401;
    private static final int FORBIDDEN_STATUS_CODE = 403;

    private static final String UNAUTHORIZED_DESCRIPTION =  "Unauthorized";
    private static final String FORBIDDEN_DESCRIPTION = "Forbidden";

    private static final String WWW_AUTHENTICATE_BASIC =  "Basic";

    private static final byte[] UNAUTHORIZED_BODY = "<htlm>Authentication Required</html>".getBytes();
    private static final byte[] FORBIDDEN_BODY = "<htlm>Required authentication scheme for this resource is not supported by server implementation</html>".getBytes();

    private static final String UPPER_BASIC = "BASIC";

    private HttpServlet _nextServlet;
    private SecurityRealm _securityRealm;

    public AuthenticationHttpServlet( HttpServlet nextServlet, SecurityRealm securityRealm )
    {
        _nextServlet = nextServlet;
        _securityRealm = securityRealm;
    }

    public void receive( HttpRequest httpRequest, HttpResponse httpResponse )
    {
        HttpMethod method = httpRequest.getMethod();
        String uri = httpRequest.getRequestUri();

        // A null realm lets every request through unchecked.
        if( _securityRealm != null && _securityRealm.authenticationRequired( method, uri ) )
        {
            List<AuthenticationScheme> schemes = _securityRealm.chooseAuthenticationSchemes( method, uri );

            // Basic is the only scheme handled, so when the realm's schemes are null or lack BASIC
            // the request is refused with 403 and no challenge.
            if( schemes != null && schemes.contains( AuthenticationScheme.BASIC ) )
            {
                String token = httpRequest.getAuthorizationHeader();

                if( token != null )
                {
                    String uToken = token.toUpperCase();

                    // The prefix check ignores case, so "basic ..." and "BASIC ..." are both
                    // accepted. The whole header value is then given to BasicCredentials.
                    if( uToken.startsWith( UPPER_BASIC ) )
                    {
                        BasicCredentials basicCredentials = new BasicCredentials( token );

                        if( _securityRealm.authenticate( method, uri, basicCredentials ) )
                        {
                            String principal = basicCredentials.getUsername();

                            // Authorization uses the username from the credentials. A failed
                            // authorization gives 403, while a failed authentication gives a fresh
                            // 401 so the client may try other credentials.
                            if( _securityRealm.authorize( method, uri, principal ) )
                            {
                                _nextServlet.receive( httpRequest, httpResponse );
                            }
                            else
                            {
                                sendForbidden( httpResponse );
                            }
                        }
                        else
                        {
                            String realm = _securityRealm.getAuthenticationRealm( method, uri );

                            sendAuthenticationRequest( realm, httpResponse );
                        }
                    }
                    else
                    {
                        // A header with some other scheme is treated like a missing one and gets
                        // the Basic challenge.
                        String realm = _securityRealm.getAuthenticationRealm( method, uri );

                        sendAuthenticationRequest( realm, httpResponse );
                    }
                }
                else
                {
                    String realm = _securityRealm.getAuthenticationRealm( method, uri );

                    sendAuthenticationRequest( realm, httpResponse );
                }
            }
            else
            {
                sendForbidden( httpResponse );
            }
        }
        else
        {
            _nextServlet.receive( httpRequest, httpResponse );
        }
    }

    private void sendAuthenticationRequest( String realm, HttpResponse httpResponse )
    {
        // Example: realm "files" gives the header value Basic realm="files"; a null realm gives an
        // empty quoted realm.
        String wwwAuthenticateRealm = " realm=\"" + ( realm == null ? "" : realm ) + "\"";

        httpResponse.setStatusCode( UNAUTHORIZED_STATUS_CODE );
        httpResponse.setStatusDescription( UNAUTHORIZED_DESCRIPTION );
        httpResponse.setWwwAuthenticateHeader(  WWW_AUTHENTICATE_BASIC + wwwAuthenticateRealm );
        httpResponse.setBody( UNAUTHORIZED_BODY );
        // complete finishes the response here, and the next servlet is never called for this
        // request.
        httpResponse.complete();
    }

    private void sendForbidden( HttpResponse httpResponse )
    {
        // No WWW-Authenticate header is set, so the client is not asked to retry with credentials.
        httpResponse.setStatusCode( FORBIDDEN_STATUS_CODE );
        httpResponse.setStatusDescription( FORBIDDEN_DESCRIPTION );
        httpResponse.setBody( FORBIDDEN_BODY );
        httpResponse.complete();
    }

    public void onError( Throwable t )
    {
        _nextServlet.onError( t );
    }
}
