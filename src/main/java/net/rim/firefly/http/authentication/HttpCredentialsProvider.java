/*
 * Supplies credentials by calling back one of the requestor's setters, or its
 * cancelAuthentication.
 */
package net.rim.firefly.http.authentication;

import net.rim.firefly.http.EndpointType;

public interface HttpCredentialsProvider
{
    public void getCredentials( AuthenticationScheme authScheme, EndpointType endpointType, HttpCredentialsRequestor requestor, byte[] challenge );
}
