/*
 * Callbacks through which a credentials provider answers: one setter per scheme and endpoint, or
 * cancelAuthentication when it has none. After each setter, AuthenticationHttpClientHandler
 * resends the request.
 */
package net.rim.firefly.http.authentication;

import net.rim.firefly.http.authentication.basic.BasicCredentials;
import net.rim.firefly.http.authentication.ntlm.NtlmCredentials;

public interface HttpCredentialsRequestor
{
    public void setTargetBasicCredentials( BasicCredentials targetBasicCredentials );
    public void setProxyBasicCredentials( BasicCredentials proxyBasicCredentials );
    public void setTargetNtlmCredentials( NtlmCredentials targetNtlmCredentials );
    public void setProxyNtlmCredentials( NtlmCredentials proxyNtlmCredentials );
    public void cancelAuthentication();
}
