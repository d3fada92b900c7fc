/*
 * SSLControllerBase in client mode: the engine starts the handshake as the client and, when a host
 * is given, checks the server's identity with HTTPS endpoint identification.
 */
package net.rim.firefly.ssl;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLException;

import net.rim.firefly.Controller;

public class SSLClientController extends SSLControllerBase
{
    public SSLClientController(String host, int port, Controller controller, SSLConfiguration sslConfiguration)
            throws NoSuchAlgorithmException, KeyManagementException, SSLException
    {
        super(host, port, controller, sslConfiguration, true);
    }
}
