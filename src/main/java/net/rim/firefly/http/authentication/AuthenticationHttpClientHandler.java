/*
 * Answers HTTP authentication challenges on the client side with a small state machine. It watches
 * for 401 (target) and 407 (proxy) responses, prefers NTLM over Basic when the challenge offers
 * both, and obtains credentials from the call's HttpCredentialsProvider through the
 * HttpCredentialsRequestor callbacks on this object. It then resends with Authorization or
 * Proxy-Authorization headers. _state says which message is sent next and what the next response
 * means; _mode says whether the target or the proxy is being answered. Responses that need no
 * authentication, or whose schemes are unsupported, go to the next handler and reset the state.
 */
package net.rim.firefly.http.authentication;

import java.util.Iterator;
import java.util.List;

import net.rim.firefly.http.EndpointType;
import net.rim.firefly.http.HttpCall;
import net.rim.firefly.http.HttpClientHandler;
import net.rim.firefly.http.HttpProtocolException;
import net.rim.firefly.http.HttpRequest;
import net.rim.firefly.http.HttpResponse;
import net.rim.firefly.http.authentication.basic.BasicCredentials;
import net.rim.firefly.http.authentication.ntlm.NTLMType1Token;
import net.rim.firefly.http.authentication.ntlm.NTLMType2Token;
import net.rim.firefly.http.authentication.ntlm.NTLMType3Token;
import net.rim.firefly.http.authentication.ntlm.NtlmCredentials;

/**
 * Authentication handler.
 */
public class AuthenticationHttpClientHandler implements HttpClientHandler, HttpCredentialsRequestor
{
    /**
     * The check uses ">", so 21 challenges are answered and the 22nd is passed on. The count is
     * cleared only by reset.
     */
    private static final int MAX_AUTHENTICATION_ATTEMPTS = 20;

    private static final String NTLM = "NTLM";
    private static final String BASIC = "Basic";

    /**
     * getHttpRequest acts only in the SENDING states and receiveHttpResponse only in the receiving
     * ones; a call in the other kind of state does nothing, so sends and responses must alternate.
     */
    private static final int SENDING_REQUEST = 0;
    private static final int RECEIVING_RESPONSE = 1;
    private static final int SENDING_NTLM_TYPE1 = 2;
    private static final int RECEIVEING_NTLM_TYPE2 = 3;
    private static final int SENDING_NTLM_TYPE3 = 4;

    /**
     * Set from the latest status code by setMode. It picks which header is read and written and
     * which endpoint type the provider is asked for.
     */
    private static final int NO_AUTHENTICATION = 0;
    private static final int TARGET_AUTHENTICATION = 1;
    private static final int PROXY_AUTHENTICATION = 2;

    /**
     * _httpRequest is copied into NTLM resends. _httpResponse keeps the challenge so that
     * cancelAuthentication can hand it to the next handler.
     */
    private HttpRequest _httpRequest;
    private HttpResponse _httpResponse;

    private int _state;
    private int _mode;

    /**
     * Header value waiting for the next send. The credentials callbacks set it, and
     * setAuthenticationTokens clears it once it has been written into a request.
     */
    private String _authenticationToken;

    private HttpClientHandler _nextHandler;

    private HttpCall _call;

    private int _authenticationAttempts;

    public AuthenticationHttpClientHandler( HttpCall call )
    {
        _call = call;
        _authenticationAttempts = 0;
        _state = SENDING_REQUEST;
        _mode = NO_AUTHENTICATION;
    }

    public void setNextHandler( HttpClientHandler nextHandler )
    {
        _nextHandler = nextHandler;
    }

    private void setMode( int statusCode )
    {
        if( statusCode == 401 )
        {
            _mode = TARGET_AUTHENTICATION;
        }
        else if( statusCode == 407 )
        {
            _mode = PROXY_AUTHENTICATION;
        }
        else
        {
            _mode = NO_AUTHENTICATION;
        }
    }

    /**
     * The nonce from the NTLM type 2 token is passed as the challenge. Without a provider,
     * authentication is cancelled at once and the stored challenge response goes to the next
     * handler.
     */
    private void getNtlmCredentials(byte[] nonce)
    {
        HttpCredentialsProvider provider = _call.getCredentialsProvider();

        if( provider != null )
        {
            if( _mode == PROXY_AUTHENTICATION )
            {
                provider.getCredentials( AuthenticationScheme.NTLM, EndpointType.PROXY, this, nonce );
            }
            else if( _mode == TARGET_AUTHENTICATION )
            {
                provider.getCredentials( AuthenticationScheme.NTLM, EndpointType.TARGET, this, nonce );
            }
        }
        else
        {
            cancelAuthentication();
        }
    }

    private void getBasicCredentials()
    {
        HttpCredentialsProvider provider = _call.getCredentialsProvider();

        if( provider != null )
        {
            if( _mode == PROXY_AUTHENTICATION )
            {
                provider.getCredentials( AuthenticationScheme.BASIC, EndpointType.PROXY, this, null );
            }
            else if( _mode == TARGET_AUTHENTICATION )
            {
                provider.getCredentials( AuthenticationScheme.BASIC, EndpointType.TARGET, this, null );
            }

        }
        else
        {
            cancelAuthentication();
        }
    }

    /**
     * Stores a pending token on the call's channel under the current mode, so that later requests
     * on that channel carry it through setAuthenticationTokens.
     */
    private void cacheAuthenticationToken()
    {
        if ( _authenticationToken != null )
        {
            if( _mode == PROXY_AUTHENTICATION )
            {
                _call.getChannel().cacheProxyAuthenticationToken( _authenticationToken );
            }
            else if( _mode == TARGET_AUTHENTICATION )
            {
                _call.getChannel().cacheTargetAuthenticationToken( _authenticationToken );
            }
        }
    }

    /**
     * For each of target and proxy, a pending token for the current mode takes precedence over the
     * channel's cached token and is used once, then cleared. Any header set marks the call
     * private. Example: after a 407 and Basic proxy credentials, Proxy-Authorization gets the new
     * token while Authorization gets the cached target token, if the channel holds one.
     */
    private void setAuthenticationTokens( HttpRequest httpRequest )
    {
        String cachedTargetAuthenticationToken = _call.getChannel().targetAuthenticationToken();
        String cachedProxyAuthenticationToken = _call.getChannel().proxyAuthenticationToken();

        if( _mode == TARGET_AUTHENTICATION && _authenticationToken != null )
        {
            _call.markPrivate();
            httpRequest.setAuthorizationHeader( _authenticationToken );
            _authenticationToken = null;
        }
        else if( cachedTargetAuthenticationToken != null )
        {
            _call.markPrivate();
            httpRequest.setAuthorizationHeader( cachedTargetAuthenticationToken );
        }

        if( _mode == PROXY_AUTHENTICATION && _authenticationToken != null )
        {
            _call.markPrivate();
            httpRequest.setProxyAuthorizationHeader( _authenticationToken );
            _authenticationToken = null;
        }
        else if( cachedProxyAuthenticationToken != null )
        {
            _call.markPrivate();
            httpRequest.setProxyAuthorizationHeader( cachedProxyAuthenticationToken );
        }
    }

    /**
     * Writes one token into the header chosen by _mode; a null token or NO_AUTHENTICATION mode
     * writes nothing.
     */
    private void setAuthenticationToken( HttpRequest httpRequest, String token )
    {
        if( token != null )
        {
            if( _mode == PROXY_AUTHENTICATION )
            {
                httpRequest.setProxyAuthorizationHeader( token );
            }
            else if( _mode == TARGET_AUTHENTICATION )
            {
                httpRequest.setAuthorizationHeader( token );
            }
        }
    }

    private String getAuthenticationToken( HttpResponse httpResponse )
    {
        String token = null;
        if( _mode == PROXY_AUTHENTICATION )
        {
            token = httpResponse.getProxyAuthenticatedHeader();
        }
        else if( _mode == TARGET_AUTHENTICATION )
        {
            token = httpResponse.getWwwAuthenticateHeader();
        }
        return token;
    }

    private List<String> getAuthenticationSchemes( HttpResponse httpResponse )
    {
        List<String> authSchemes = null;

        if( _mode == PROXY_AUTHENTICATION )
        {
            authSchemes = httpResponse.getProxyAuthenticatedHeaders();
        }
        else if( _mode == TARGET_AUTHENTICATION )
        {
            authSchemes = httpResponse.getWwwAuthenticateHeaders();
        }

        return authSchemes;
    }

    /**
     * Matching is case-insensitive and by prefix on each challenge entry, stopping at the first
     * match; for example, an entry starting "basic realm=" matches BASIC.
     */
    private boolean authenticationSchemeSupported( HttpResponse httpResponse, String scheme )
    {
        String uScheme = scheme.toUpperCase();
        boolean authenticationSchemeSupported = false;

        List<String> authenticationSchemes = getAuthenticationSchemes( httpResponse );

        if( authenticationSchemes != null )
        {
            for( Iterator<String> i = authenticationSchemes.iterator(); i.hasNext() && !authenticationSchemeSupported; )
            {
                String authenticationScheme = i.next();

                if( authenticationScheme != null )
                {
                    String uAuthenticationScheme = authenticationScheme.toUpperCase();

                    if( uAuthenticationScheme.startsWith( uScheme ) )
                    {
                        authenticationSchemeSupported = true;
                    }
                }
            }
        }

        return authenticationSchemeSupported;
    }

    /**
     * A fresh send has the next handler fill the request, caches any pending token on the channel,
     * and then applies tokens. The NTLM steps instead copy the stored request, so the next handler
     * is not asked again.
     */
    public void getHttpRequest( HttpRequest httpRequest ) throws Exception
    {
        if( _state == SENDING_REQUEST )
        {
            // We must store request for potential resend purposes.
            _nextHandler.getHttpRequest( httpRequest );

            // Store for potential resend.
            _httpRequest = httpRequest;

            cacheAuthenticationToken();

            setAuthenticationTokens( httpRequest );

            // Next state will be receiving.
            _state = RECEIVING_RESPONSE;
        }
        else if( _state == SENDING_NTLM_TYPE1 )
        {
            // Copy stored request into the current one.
            httpRequest.copyFrom( _httpRequest );

            // The header value is the scheme name, a space, and the type 1 token, placed under the
            // header for the current mode.
            NTLMType1Token tp1 = new NTLMType1Token( "", "" );

            setAuthenticationToken( httpRequest, "NTLM " + tp1.getType1Token() );

            // Next state will be receiving.
            _state = RECEIVEING_NTLM_TYPE2;
        }
        else if( _state == SENDING_NTLM_TYPE3 )
        {
            // Copy stored request into the current one.
            httpRequest.copyFrom( _httpRequest );

            // Here _authenticationToken holds the type 3 value set by the NTLM credentials
            // callback, and setAuthenticationTokens writes it under the current mode.
            setAuthenticationTokens( httpRequest );

            _state = RECEIVING_RESPONSE;
        }
    }

    public void receiveHttpResponse( HttpResponse httpResponse ) throws Exception
    {
        if( _state == RECEIVING_RESPONSE )
        {
            // The mode is recomputed from every response, so a 200 after authentication falls into
            // the pass-through branch and resets the state.
            setMode( httpResponse.getStatusCode() );

            if( _mode == NO_AUTHENTICATION || _authenticationAttempts > MAX_AUTHENTICATION_ATTEMPTS )
            {
                // Inform next handler.
                reset();

                _nextHandler.receiveHttpResponse( httpResponse );
            }
            else if( authenticationSchemeSupported( httpResponse, NTLM ) )
            {
                // NTLM is tested before Basic, so a challenge listing both is answered with NTLM.
                _authenticationAttempts++;

                // The state is set before the send because the send leads back into
                // getHttpRequest, which must see SENDING_NTLM_TYPE1.
                _state = SENDING_NTLM_TYPE1;

                // Now send type1 message. Let's create a new HTTP connection if the current connection is
                // of type "Connection: close".
                newConnection( httpResponse.isConnectionClose() );
            }
            else if ( authenticationSchemeSupported( httpResponse, BASIC ) )
            {
                _authenticationAttempts++;

                // The Basic retry goes through the fresh-send branch, so the next handler builds
                // the request again and the new token is cached on the channel before it is
                // applied.
                _state = SENDING_REQUEST;

                _httpResponse = httpResponse;

                // The provider may answer before this returns (SimpleHttpCredentialsProvider does)
                // or later; either way one of the requestor callbacks below continues the
                // exchange.
                getBasicCredentials();
            }
            else
            {
                // Inform next handler.
                reset();

                _nextHandler.receiveHttpResponse( httpResponse );
            }
        }
        else if( _state == RECEIVEING_NTLM_TYPE2 )
        {
            // Check type2 repsonse.
            setMode( httpResponse.getStatusCode() );

            // Next state is to send type3.
            _state = SENDING_NTLM_TYPE3;

            String type2Token = getAuthenticationToken( httpResponse );

            // The length must exceed 5 because the first five characters, the scheme name and a
            // space, are cut off; for example, "NTLM abc" leaves "abc" for decoding.
            if( type2Token != null && type2Token.length() > 5 )
            {
                NTLMType2Token tp2 = new NTLMType2Token( type2Token.substring( 5 ) );
                byte[] nonce = tp2.getNonce();

                _httpResponse = httpResponse;

                getNtlmCredentials(nonce);
            }
            else
            {
                // onError resets the state and passes the error on, ending the exchange.
                onError( new HttpProtocolException( "NTLM type2 token is invalid" ) );
            }
        }
    }

    /**
     * The pending token and the stored request and response are left in place; only the counter,
     * state and mode are cleared.
     */
    private void reset()
    {
        _authenticationAttempts = 0;
        _state = SENDING_REQUEST;
        _mode = NO_AUTHENTICATION;
    }

    public void onError( Throwable t )
    {
        reset();

        _nextHandler.onError( t );
    }

    /**
     * Null credentials leave no pending token, so the resend goes out without a new header. An
     * inactive channel forces a new connection.
     */
    public void setTargetBasicCredentials(BasicCredentials targetBasicCredentials)
    {
        _authenticationToken = targetBasicCredentials == null ? null : targetBasicCredentials.getToken();

        newConnection( !isConnectionActive() );
    }

    public void setProxyBasicCredentials(BasicCredentials proxyBasicCredentials)
    {
        _authenticationToken = proxyBasicCredentials == null ? null : proxyBasicCredentials.getToken();

        newConnection( !isConnectionActive() );
    }

    /**
     * The type 3 reply must go on the connection that carried the type 2 challenge, so an inactive
     * channel cancels instead of reconnecting. With null credentials, the pending token is left as
     * it was.
     */
    public void setTargetNtlmCredentials(NtlmCredentials targetNtlmCredentials)
    {
        if( targetNtlmCredentials != null )
        {
            NTLMType3Token tp3 = new NTLMType3Token( targetNtlmCredentials );

            _authenticationToken = "NTLM " + tp3.getType3Token();
        }

        if( isConnectionActive() )
        {
            // Connection open, send on the same connection.
            _call.send( HttpCall.ChannelControl.SAME );
        }
        else
        {
            // Connection is long gone. Cancel authentication.
            cancelAuthentication();
        }
    }

    public void setProxyNtlmCredentials(NtlmCredentials proxyNtlmCredentials)
    {
        if( proxyNtlmCredentials != null )
        {
            NTLMType3Token tp3 = new NTLMType3Token( proxyNtlmCredentials );

            _authenticationToken = "NTLM " + tp3.getType3Token();
        }

        if( isConnectionActive() )
        {
            // Connection open, send on the same connection.
            _call.send( HttpCall.ChannelControl.SAME );
        }
        else
        {
            // Connection is long gone. Cancel authentication.
            cancelAuthentication();
        }
    }

    /**
     * Hands the kept challenge response to the next handler as the final result. Anything that
     * handler throws is routed through onError, which resets again and reports the error.
     */
    public void cancelAuthentication()
    {
        // Inform next handler.

        reset();

        try
        {
            _nextHandler.receiveHttpResponse( _httpResponse );
        }
        catch( Throwable t )
        {
            onError( t );
        }
    }

    /**
     * The connection is reused only when the call goes via a proxy, a target (401) challenge is
     * being answered, and no new connection is forced. A direct call, or any 407, always gets a
     * new channel.
     */
    private void newConnection(boolean forceNewConnection)
    {
        boolean reuseConnection = ( _call.viaProxy() && // Do only if request/response are send via proxy.
                _mode == TARGET_AUTHENTICATION ) &&
                !forceNewConnection;

        if( reuseConnection )
        {
            // Connection open, send on the same connection.
            _call.send( HttpCall.ChannelControl.SAME );
        }
        else
        {
            // New connection is needed.
            _call.send( HttpCall.ChannelControl.NEW );
        }
    }

    private boolean isConnectionActive()
    {
        return _call.getChannel().isActive();
    }

}
