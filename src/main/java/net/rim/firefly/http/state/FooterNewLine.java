/*
 * Tracks the CRLF that follows a trailer line or the zero-size chunk line; the previous state has
 * already consumed its CR. After that LF, a printable byte starts another Footer, while CR LF ends
 * the message with Done. Anything else is an Error, and _sequence keeps its place across calls.
 */
package net.rim.firefly.http.state;

import java.nio.ByteBuffer;

import net.rim.firefly.http.HttpMessage;

public class FooterNewLine implements State
{
    private static final int CR_SEQ = 0;
    private static final int CRLF_SEQ = 1;
    private static final int CRLFCR_SEQ = 2;
    
    private HttpMessage _httpMessage;
    private int _sequence;
    
    public FooterNewLine( HttpMessage httpMessage )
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
                if( in == CR )
                {
                    _sequence = CRLFCR_SEQ;
                }
                else if( in >= SP )
                {
                    return new Footer( _httpMessage, in );
                }
                else
                {
                    return new Error( this, in );
                }                    
            }
            else if( _sequence == CRLFCR_SEQ )
            {
                // This is the blank line that ends the trailers; any bytes after it stay in the
                // buffer.
                if( in == LF )
                {
                    // Done.
                    return Done.getInstance();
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
