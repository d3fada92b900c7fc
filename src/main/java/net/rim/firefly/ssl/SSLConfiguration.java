/*
 * Settings read once by the SSLControllerBase constructor to build its SSLContext and engine. The
 * defaults are the TLS protocol, no client authentication, no SecureRandom and factories that
 * return null. Null managers and a null SecureRandom passed to SSLContext.init make the context
 * use the installed defaults.
 */
package net.rim.firefly.ssl;

import java.security.SecureRandom;

import javax.net.ssl.KeyManager;
import javax.net.ssl.TrustManager;

public class SSLConfiguration
{
    private String _protocolVersion;
    private boolean _requestClientAuthentication = false;
    private boolean _requireClientAuthentication;
    private KeyManagerFactory _keyManagerFactory = new DefaultKeyManagerFactory();
    private TrustManagerFactory _trustManagerFactory = new DefaultTrustManagerFactory();
    /**
     * Null unless set, which SSLContext.init takes as a request for its default source of
     * randomness.
     */
    private SecureRandom _secureRandom;

    public SSLConfiguration()
    {
        // Name given to SSLContext.getInstance; a name the platform does not support makes the
        // SSLControllerBase constructor throw NoSuchAlgorithmException.
        _protocolVersion = "TLS";
    }

    public String getProtocolVersion()
    {
        return _protocolVersion;
    }

    public void setProtocolVersion(String protocolVersion)
    {
        _protocolVersion = protocolVersion;
    }

    public boolean requestClientAuthentication()
    {
        return _requestClientAuthentication;
    }

    public void setRequestClientAuthentication(boolean requestClientAuthentication)
    {
        _requestClientAuthentication = requestClientAuthentication;
    }

    public boolean requireClientAuthentication()
    {
        return _requireClientAuthentication;
    }

    public void setRequireClientAuthentication(boolean requireClientAuthentication)
    {
        _requireClientAuthentication = requireClientAuthentication;
    }

    public KeyManagerFactory getKeyManagerFactory()
    {
        return _keyManagerFactory;
    }

    public void setKeyManagerFactory(KeyManagerFactory keyManagerFactory)
    {
        _keyManagerFactory = keyManagerFactory;
    }

    public TrustManagerFactory getTrustManagerFactory()
    {
        return _trustManagerFactory;
    }

    public void setTrustManagerFactory(TrustManagerFactory trustManagerFactory)
    {
        _trustManagerFactory = trustManagerFactory;
    }

    public SecureRandom getSecureRandom()
    {
        return _secureRandom;
    }

    public void setSecureRandom(SecureRandom secureRandom)
    {
        _secureRandom = secureRandom;
    }

    /**
     * Returning null makes SSLControllerBase pass a null KeyManager array to SSLContext.init.
     */
    private static class DefaultKeyManagerFactory implements KeyManagerFactory
    {
        public KeyManager createKeyManager(String host, int port)
        {
            return null;
        }
    }

    private static class DefaultTrustManagerFactory implements TrustManagerFactory
    {
        public TrustManager createTrustManager(String host, int port)
        {
            return null;
        }
    }
}
