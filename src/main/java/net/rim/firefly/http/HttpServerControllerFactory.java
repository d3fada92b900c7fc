/*
 * Creates one HttpServerController per accepted channel, giving it the servlet factory and the
 * configured maximum message size.
 */
package net.rim.firefly.http;

import net.rim.firefly.Channel;
import net.rim.firefly.Controller;
import net.rim.firefly.ControllerFactory;

class HttpServerControllerFactory implements ControllerFactory {
    private HttpServletFactory _httpServletFactory;

    private HttpServerConfiguration _hsc;
    
    HttpServerControllerFactory(HttpServletFactory httpServletFactory, HttpServerConfiguration hsc) {
        _httpServletFactory = httpServletFactory;
        
        // A null configuration falls back to defaults, so newController never dereferences null.
        if (hsc == null) {
            _hsc = new HttpServerConfiguration();
        } else {
            _hsc = hsc;
        }
    }
    
    public Controller newController(Channel channel) {
        // The size is read from the stored configuration object on every call, so later changes to
        // that object apply to later connections.
        int maxHttpMessageSize = _hsc.getMaxHttpMessageSize();
        return new HttpServerController(_httpServletFactory, channel, maxHttpMessageSize);
    }
}
