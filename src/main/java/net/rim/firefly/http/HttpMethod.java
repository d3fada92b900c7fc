/*
 * Defines the fixed set of HTTP methods as singleton constants. Each constant records whether
 * requests and responses with that method carry a body, and whether the method is implemented.
 * Every constructor call registers its instance in a static map under the upper-cased name, so
 * getMethodByName resolves names case-insensitively to the same shared instances.
 */
package net.rim.firefly.http;

import java.util.HashMap;
import java.util.Map;

public class HttpMethod {
    /**
     * This map must stay declared above the constants. Static fields initialize in textual order,
     * so if it came later, the constructors would call put on a null map.
     */
    private static final Map<String, HttpMethod> _methods = new HashMap<String, HttpMethod>();

    public static final HttpMethod GET = new HttpMethod("GET", false, true, true);
    public static final HttpMethod POST = new HttpMethod("POST", true, true, true);
    public static final HttpMethod PUT = new HttpMethod("PUT", true, true, true);
    public static final HttpMethod DELETE = new HttpMethod("DELETE", false, false, true);
    public static final HttpMethod MKCOL = new HttpMethod("MKCOL",false,true,true);
    public static final HttpMethod HEAD = new HttpMethod("HEAD", false, false, true);
    public static final HttpMethod OPTIONS = new HttpMethod("OPTIONS", false, false, false);
    public static final HttpMethod TRACE = new HttpMethod("TRACE", false, true, false);
    public static final HttpMethod CONNECT = new HttpMethod("CONNECT", false, false, false);
    public static final HttpMethod PROPFIND = new HttpMethod("PROPFIND", true, true, true);

    private String _name;
    private boolean _requestHasBody;
    private boolean _responseHasBody;
    private boolean _implemented;

    public static HttpMethod getMethodByName(String name) {
        // The input is upper-cased first, so "get" and "Get" both return GET. Unknown names and
        // null both give null.
        return name == null ? null : _methods.get(name.toUpperCase());
    }

    private HttpMethod(String name, boolean requestHasBody, boolean responseHasBody, boolean implemented) {
        _name = name;
        _requestHasBody = requestHasBody;
        _responseHasBody = responseHasBody;
        _implemented = implemented;
        // Each instance registers itself here. A second instance with the same name would replace
        // the earlier entry.
        _methods.put(name.toUpperCase(), this);
    }

    public String getName() {
        return _name;
    }

    public boolean requestHasBody() {
        return _requestHasBody;
    }

    public boolean responseHasBody() {
        return _responseHasBody;
    }
    
    public String toString() {
        return _name;
    }

    public boolean isImplemented() {
        return _implemented;
    }
}
