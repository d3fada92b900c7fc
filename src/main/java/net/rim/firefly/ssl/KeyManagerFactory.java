/*
 * Supplies the KeyManager for a host and port; a null result means none is passed to
 * SSLContext.init.
 */
package net.rim.firefly.ssl;

import javax.net.ssl.KeyManager;

public interface KeyManagerFactory
{
    public KeyManager createKeyManager(String host, int port);
}
