/*
 * Collects the reason phrase after the status code until CR, stores it on the HttpResponse and
 * hands over to HeaderNewLine. Control bytes other than space, and DEL, produce an Error.
 */
package net.rim.firefly.http.state;

import java.nio.ByteBuffer;

import net.rim.firefly.http.HttpResponse;

public class StatusDescription implements State
{

    private static int STATUS_DESC_MAX_LENGTH = 512;
    private StringBuffer _buffer = new StringBuffer();
    private HttpResponse _httpResponse;

    public StatusDescription(HttpResponse httpResponse)
    {
        _httpResponse = httpResponse;
    }

    public State nextState(ByteBuffer buffer)
    {
        State retState = this;

        while (buffer.remaining() != 0)
        {
            final int in = buffer.get();

            // The limit is checked before the CR test, so the longest phrase accepted is 511
            // characters. With 512 held, even the closing CR gives Error.
            if (_buffer.length() >= STATUS_DESC_MAX_LENGTH)
            {
                retState = new Error(this, in);
                break;
            }
            else if (in == State.CR)
            {
                final String statusDescription = _buffer.toString();
                if (statusDescription == null)
                {
                    retState = new Error(this, in);
                    break;
                }
                _httpResponse.setStatusDescription(statusDescription);
                retState = new HeaderNewLine(_httpResponse);
                break;
            }
            else if ((in < State.SP || in == State.DEL) && in >= 0)
            {
                // Unlike StatusCode, spaces and bytes from 0x80 up (negative after the signed get)
                // are accepted.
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
