/*
 * Builds the controller stack for each HTTPS connection. An HttpServerController handles the HTTP
 * exchange and is wrapped in an SSLServerController that uses the configuration's SSL settings and
 * the channel's remote host and port. The checked exceptions from SSL setup are turned into
 * ControllerCreationException, so callers handle a single failure type.
 */
package net.rim.firefly.http;

import java.net.InetAddress;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLException;

import net.rim.firefly.Channel;
import net.rim.firefly.Controller;
import net.rim.firefly.ControllerCreationException;
import net.rim.firefly.ControllerFactory;
import net.rim.firefly.ssl.SSLConfiguration;
import net.rim.firefly.ssl.SSLServerController;

class HttpsServerControllerFactory implements ControllerFactory {
    private HttpServletFactory _httpServletFactory;
    private HttpServerConfiguration _hsc;
    
    /**
     * Uses a default configuration when none is supplied.
     */
    HttpsServerControllerFactory(HttpServletFactory httpServletFactory) {
        _httpServletFactory = httpServletFactory;
        _hsc = new HttpServerConfiguration();
    }
    
    HttpsServerControllerFactory(HttpServletFactory httpServletFactory, HttpServerConfiguration hsc) {
        _httpServletFactory = httpServletFactory;
        
        // A null configuration falls back to defaults, so newController never dereferences null.
        if (hsc == null) {
            _hsc = new HttpServerConfiguration();
        } else {
            _hsc = hsc;
        }
    }

    public Controller newController(Channel channel) throws ControllerCreationException {
        InetAddress remoteAddress = channel.getRemoteAddress();
        int remotePort = channel.getRemotePort();
        // SSL settings and the message size limit are read from the stored configuration for each
        // new connection.
        SSLConfiguration sslConfiguration = _hsc.getSslConfiguration();
        int maxHttpMessageSize = _hsc.getMaxHttpMessageSize();
        HttpServerController httpServerController = new HttpServerController(_httpServletFactory, channel, maxHttpMessageSize);
        // InetAddress.getHostName may perform a reverse name lookup for every new connection
        // before the SSL controller is built.
        String host = remoteAddress.getHostName();
        SSLServerController sslServerController;
        try {
            // The HTTP controller becomes the inner controller of the SSL layer. Callers get back
            // the SSL controller, not the HTTP one.
            sslServerController = new SSLServerController(host, remotePort, httpServerController, sslConfiguration);
        } catch (NoSuchAlgorithmException e) {
            throw new ControllerCreationException(e);
        } catch (KeyManagementException e) {
            throw new ControllerCreationException(e);
        } catch (SSLException e) {
            throw new ControllerCreationException(e);
        }
        return sslServerController;
    }
}
