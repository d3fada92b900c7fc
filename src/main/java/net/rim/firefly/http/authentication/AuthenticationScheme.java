/*
 * The HTTP authentication schemes known to this library. A SecurityRealm lists the ones it offers,
 * and a HttpCredentialsProvider is asked for credentials of one of them.
 */
package net.rim.firefly.http.authentication;

public enum AuthenticationScheme
{
    BASIC,
    NTLM
}
