/*
 * SSLControllerBase in server mode: the engine answers the handshake as the server, applies the
 * configured client-authentication flags and does no endpoint identification.
 */
package net.rim.firefly.ssl;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLException;

import net.rim.firefly.Controller;

public class SSLServerController extends SSLControllerBase
{
    public SSLServerController(String host, int port, Controller controller, SSLConfiguration sslConfiguration)
            throws NoSuchAlgorithmException, KeyManagementException, SSLException
    {
        super(host, port, controller, sslConfiguration, false);
    }
}
