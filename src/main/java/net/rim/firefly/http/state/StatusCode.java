/*
 * Parses the status code of a response status line one byte at a time, possibly across several
 * calls. A space parses the collected text, stores the number on the shared HttpResponse and hands
 * over to StatusDescription. A CR does the same but goes straight to HeaderNewLine. Any control
 * byte, DEL or high byte yields an Error state.
 */
package net.rim.firefly.http.state;

import java.nio.ByteBuffer;

import net.rim.firefly.http.HttpResponse;

public class StatusCode implements State
{

    StringBuffer _buffer = new StringBuffer();
    HttpResponse _httpResponse;

    public StatusCode(HttpResponse httpResponse)
    {
        _httpResponse = httpResponse;
    }

    /**
     * Returns this when the buffer runs dry before a delimiter, so the partial code survives in
     * _buffer for the next call; after a switch, the bytes past the delimiter stay in the buffer
     * for the returned state. Example: "200 OK" stores 200 and returns StatusDescription
     * positioned at "OK".
     */
    public State nextState(ByteBuffer buffer)
    {
        State retState = this;

        while (buffer.remaining() != 0)
        {
            final int in = buffer.get();
            if (in == State.SP)
            {
                final String statusCodeString = _buffer.toString();
                if (statusCodeString == null)
                {
                    retState = new Error(this, in);
                    break;
                }
                try
                {
                    // An empty code (a space first) or one beyond int range makes parseInt throw,
                    // which ends in Error.
                    final int statusCode = Integer.parseInt(statusCodeString);
                    _httpResponse.setStatusCode(statusCode);
                    retState = new StatusDescription(_httpResponse);
                    break;
                }
                catch (final NumberFormatException e)
                {
                    //not an integer or not in the expected format
                    retState = new Error(this, in);
                    break;
                }
            }
            else if (in == State.CR)
            {
                final String statusCodeString = _buffer.toString();
                if (statusCodeString == null)
                {
                    retState = new Error(this, in);
                    break;
                }
                try
                {
                    final int statusCode = Integer.parseInt(statusCodeString);
                    _httpResponse.setStatusCode(statusCode);
                    retState = new HeaderNewLine(_httpResponse);
                    break;
                }
                catch (final NumberFormatException e)
                {
                    //not an integer or not in the expected format
                    retState = new Error(this, in);
                    break;
                }
            }
            else if (in <= State.SP || in == State.DEL)
            {
                // Bytes from 0x80 up land here too, because ByteBuffer.get returns a signed byte;
                // other printable bytes, not only digits, are appended and left for parseInt to
                // reject.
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
