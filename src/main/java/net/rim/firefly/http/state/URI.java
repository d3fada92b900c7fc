/*
 * Reads the request target of an HTTP request line byte by byte and stores it on the shared
 * HttpRequest. A space ends the target and hands over to RequestVersion. A CR ends it with no
 * version and goes straight to HeaderNewLine. Control bytes, DEL and an overlong target produce an
 * Error state; bytes left after the delimiter remain in the buffer for whichever state is
 * returned.
 */
package net.rim.firefly.http.state;

import java.nio.ByteBuffer;

import net.rim.firefly.http.HttpRequest;

/*
 5.1.2 Request-URI

 The Request-URI is a Uniform Resource Identifier and identifies the
 resource upon which to apply the request.

 Request-URI    = "*" | absoluteURI | abs_path | authority

 The four options for Request-URI are dependent on the nature of the
 request. The asterisk "*" means that the request does not apply to a
 particular resource, but to the server itself, and is only allowed
 when the method used does not necessarily apply to a resource. One
 example would be

 OPTIONS * HTTP/1.1

 The absoluteURI form is REQUIRED when the request is being made to a
 proxy. The proxy is requested to forward the request or service it
 from a valid cache, and return the response. Note that the proxy MAY
 forward the request on to another proxy or directly to the server
 specified by the absoluteURI. In order to avoid request loops, a
 proxy MUST be able to recognize all of its server names, including
 any aliases, local variations, and the numeric IP address. An example
 Request-Line would be:

 GET http://www.w3.org/pub/WWW/TheProject.html HTTP/1.1

 To allow for transition to absoluteURIs in all requests in future
 versions of HTTP, all HTTP/1.1 servers MUST accept the absoluteURI
 form in requests, even though HTTP/1.1 clients will only generate
 them in requests to proxies.

 The authority form is only used by the CONNECT method (section
 9.9).

 The most common form of Request-URI is that used to identify a
 resource on an origin server or gateway. In this case the absolute
 path of the URI MUST be transmitted (see section 3.2.1, abs_path) as
 the Request-URI, and the network location of the URI (authority) MUST
 be transmitted in a Host header field. For example, a client wishing
 to retrieve the resource above directly from the origin server would
 create a TCP connection to port 80 of the host "www.w3.org" and send
 the lines:

 GET /pub/WWW/TheProject.html HTTP/1.1
 Host: www.w3.org

 followed by the remainder of the Request. Note that the absolute path
 cannot be empty; if none is present in the original URI, it MUST be
 given as "/" (the server root).

 The Request-URI is transmitted in the format specified in section
 3.2.1. If the Request-URI is encoded using the "% HEX HEX" encoding
 [42], the origin server MUST decode the Request-URI in order to
 properly interpret the request. Servers SHOULD respond to invalid
 Request-URIs with an appropriate status code.

 A transparent proxy MUST NOT rewrite the "abs_path" part of the
 received Request-URI when forwarding it to the next inbound server,
 except as noted above to replace a null abs_path with "/".

 Recipients of an HTTP/0.9 request MUST NOT pass unrecognized HTTP
 headers along in forwarded requests, since this could lead to protocol
 failure.

 Note: The "no rewrite" rule prevents the proxy from changing the
 meaning of the request when the origin server is improperly using a
 non-reserved URI character for a reserved purpose.  Implementors
 should be aware that some pre-HTTP/1.1 proxies have been known to
 rewrite the Request-URI.

 */
public class URI implements State
{
    /**
     * Cap on characters held in _buffer. Because the check runs before each byte, the longest
     * target that can still be closed by a space or CR is 2047 characters.
     */
    private static final int URI_MAX_LENGTH = 2048;

    private StringBuffer _buffer = new StringBuffer();
    private HttpRequest _httpRequest;

    public URI(HttpRequest httpRequest)
    {
        _httpRequest = httpRequest;
    }

    /**
     * Returns this when input runs out mid-target, keeping the partial target in _buffer so the
     * next call continues where this one stopped.
     */
    public State nextState(ByteBuffer buffer)
    {
        State retState = this;

        while (buffer.remaining() != 0)
        {
            final int in = buffer.get();

            // The limit test comes first, so on a 2048-character target even the closing space or
            // CR is turned into an Error.
            if (_buffer.length() >= URI_MAX_LENGTH)
            {
                retState = new Error(this, in);
                break;
            }
            else if (in == State.SP)
            {
                final String uri = _buffer.toString();
                if (uri == null)
                {
                    retState = new Error(this, in);
                    break;
                }
                // An empty target (a space right after the method) is stored as the empty string;
                // nothing here rejects it.
                _httpRequest.setRequestUri(uri);
                retState = new RequestVersion(_httpRequest);
                break;
            }
            else if (in == State.CR)
            {
                final String uri = _buffer.toString();
                if (uri == null)
                {
                    retState = new Error(this, in);
                    break;
                }
                // CR here means the line carried no version, so this state never hands over to
                // RequestVersion in that case.
                _httpRequest.setRequestUri(uri);
                retState = new HeaderNewLine(_httpRequest);
                break;
            }
            else if ((in <= State.SP || in == State.DEL) && in >= 0)
            {
                // SP was matched above, so this catches only bytes below space and DEL. High bytes
                // are negative after the signed get, fail the in >= 0 test and are appended like
                // any other character.
                retState = new Error(this, in);
                break;
            }
            _buffer.append((char) in);
        }
        return retState;
    }

    public boolean isErrorState()
    {
        return false;
    }

    public boolean isDoneState()
    {
        return false;
    }
}
