/*
 * Fixed HTTP version constants. Parsing maps HTTP/1.0 and HTTP/1.1 case-insensitively to their own
 * constants, any other name starting with "HTTP/" to the unsupported OTHER, and anything else to
 * null.
 */
package net.rim.firefly.http;

public class HttpVersion {
    public static final HttpVersion V10 = new HttpVersion("HTTP/1.0", true);
    public static final HttpVersion V11 = new HttpVersion("HTTP/1.1", true);
    public static final HttpVersion OTHER = new HttpVersion("HTTP/*", false);

    private static final String HTTP_VERSION_PREFIX = "HTTP/";
    
    private String _name;
    private boolean _supported;
    
    private HttpVersion(String name, boolean supported) {
        _name = name;
        _supported = supported;
    }

    /**
     * Examples: "http/1.1" gives V11, and "HTTP/2.0" gives OTHER. "http/2.0" gives null because
     * the prefix check is case-sensitive, and null gives null because equalsIgnoreCase(null) is
     * false.
     */
    public static HttpVersion getMethodByName(String name) {
        if (V10.getName().equalsIgnoreCase(name)) {
            return V10;
        } else if (V11.getName().equalsIgnoreCase(name)) {
            return V11;
        } else if (name != null && name.startsWith(HTTP_VERSION_PREFIX)) {
            return OTHER;
        } else {
            return null;
        }
    }

    public String getName() {
        return _name;
    }
    
    public String toString() {
        return _name;
    }

    public boolean isSupported() {
        return _supported;
    }
}
