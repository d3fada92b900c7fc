/*
 * Supplies the TrustManager for a host and port; a null result means none is passed to
 * SSLContext.init.
 */
package net.rim.firefly.ssl;

import javax.net.ssl.TrustManager;

public interface TrustManagerFactory
{
    public TrustManager createTrustManager(String host, int port);
}
