/*
 * The two endpoints a call may have to authenticate to: the target server (answered after a 401)
 * or the proxy between (answered after a 407).
 */
package net.rim.firefly.http;

public enum EndpointType
{
    TARGET,
    PROXY
}
