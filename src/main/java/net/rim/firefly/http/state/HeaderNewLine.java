/*
 * Handles the line ends of the header block and is entered after the request line's or a header
 * line's CR has been consumed. After CR LF, a printable byte begins another Header, while a second
 * CR LF ends the headers. At that point the HttpMessage's headers are validated and the state for
 * the body is chosen. _sequence remembers progress so a CRLF may be split across buffers.
 */
package net.rim.firefly.http.state;

import java.nio.ByteBuffer;

import net.rim.firefly.http.HttpMessage;

public class HeaderNewLine implements State
{
    private static final int CR_SEQ = 0;
    private static final int CRLF_SEQ = 1;
    private static final int CRLFCR_SEQ = 2;
    
    private HttpMessage _httpMessage;
    private int _sequence;
    
    public HeaderNewLine( HttpMessage httpMessage )
    {
        _httpMessage = httpMessage;
        _sequence = CR_SEQ;
    }

    public State nextState( ByteBuffer input )
    {
        while( input.remaining() != 0 )
        {
            int in = input.get();    
            
            if( _sequence == CR_SEQ )
            {
                if( in == LF )
                {
                    _sequence = CRLF_SEQ;
                }
                else
                {
                    return new Error( this, in );
                }
            }
            else if( _sequence == CRLF_SEQ )
            {
                // Validity is checked on the blank line's CR, before its LF, so a failure reports
                // this CR as the last input.
                if( in == CR )
                {
                    if ( _httpMessage.headersAreValid() )
                    {
                        _sequence = CRLFCR_SEQ;
                    }
                    else
                    {
                        return new Error( this, in );
                    }
                }
                else if( in >= SP )
                {
                    return new Header( _httpMessage, in );
                }
                else
                {
                    return new Error( this, in );
                }                    
            }
            else if( _sequence == CRLFCR_SEQ )
            {
                if( in == LF )
                {
                    // Order matters: a message without a body is Done even with a Content-Length,
                    // and chunked encoding wins over any Content-Length. For example,
                    // "Content-Length: 0" without chunking gives Done, while "Content-Length: 5"
                    // gives Body, which reads 5 bytes.
                    Integer contentLengthHeader = _httpMessage.getContentLengthHeader();
                    
                    if( !_httpMessage.hasBody() )
                    {
                        // Http Message does not contain a body.
                        return Done.getInstance();
                    }
                    else if( _httpMessage.isTransferEncodingChunked() )
                    {
                        return new ChunkedBody( _httpMessage );                            
                    }
                    else if( ( contentLengthHeader != null ) && ( contentLengthHeader == 0 ) )
                    {
                        // Http message contains a Content-Length = 0; the body must have a 0 length.
                        return Done.getInstance();
                    }
                    else
                    {
                        // Also reached when Content-Length is absent, in which case Body reads
                        // with no fixed end.
                        return new Body( _httpMessage );
                    }
                }
                else
                {
                    return new Error( this, in );
                }
            }
            else
            {
                return new Error( this, in );
            }
        }
    
        return this;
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
