/*
 * Answers credential requests from a fixed domain, username and password given at construction,
 * calling the requestor back before getCredentials returns. Only target endpoints get credentials.
 * A proxy request, a null username or password, or a scheme other than Basic or NTLM ends in
 * cancelAuthentication.
 */
package net.rim.firefly.http.authentication;

import net.rim.firefly.http.EndpointType;
import net.rim.firefly.http.authentication.basic.BasicCredentials;
import net.rim.firefly.http.authentication.ntlm.NtlmCredentials;

public class SimpleHttpCredentialsProvider implements HttpCredentialsProvider
{
    private String _domain;
    private String _username;
    private String _password;

    public SimpleHttpCredentialsProvider( String username, String password )
    {
        // The two-argument form uses an empty domain for both Basic and NTLM credentials.
        _domain = "";
        _username = username;
        _password = password;
    }
    
    public SimpleHttpCredentialsProvider( String domain, String username, String password )
    {
        _domain = domain;
        _username = username;
        _password = password;
    }

    public void getCredentials( AuthenticationScheme authScheme, EndpointType endpointType, HttpCredentialsRequestor requestor, byte[] challenge )
    {
        if( endpointType == EndpointType.TARGET )
        {
            if( _username != null && _password != null )
            {
                if( authScheme == AuthenticationScheme.BASIC )
                {
                    BasicCredentials bc = new BasicCredentials( _domain, _username, _password );
                    requestor.setTargetBasicCredentials( bc );
                }
                else if( authScheme == AuthenticationScheme.NTLM )
                {
                    // The challenge bytes, which are the nonce from the server's NTLM type 2
                    // token, go into the credentials together with the stored values.
                    NtlmCredentials nc = new NtlmCredentials( _domain, _username, _password, "", challenge );
                    requestor.setTargetNtlmCredentials( nc );
                }
                else
                {
                    requestor.cancelAuthentication();
                }
            }
            else
            {
                requestor.cancelAuthentication();
            }
        }
        else
        {
            requestor.cancelAuthentication();
        }
    }
}
