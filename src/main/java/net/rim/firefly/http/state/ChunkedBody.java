/*
 * Parses a chunked body as a repeated sequence: a hex size line, that many data bytes, then CRLF.
 * A zero size ends the chunks and hands off to FooterNewLine for trailer lines. The substate keeps
 * its place across calls, so input may split anywhere, even inside a size or a CRLF. Data bytes go
 * to the HttpMessage and count toward its maximum size, and any malformed byte ends in Error.
 */
package net.rim.firefly.http.state;

import java.nio.ByteBuffer;

import net.rim.firefly.http.HttpMessage;
import net.rim.firefly.http.HttpMessageTooLargeException;

public class ChunkedBody implements State
{
    private enum ChunkedBodySubstate
    {
        /**
         * SIZE collects hex digits. SIZE_LINE_PARAM skips whatever follows the digits up to CR.
         * SIZE_CR expects the LF of the size line. CHUNK copies data. DONE_CHUNK and CHUNK_CR
         * expect the CRLF that ends the data.
         */
        SIZE, SIZE_LINE_PARAM, SIZE_CR, CHUNK, DONE_CHUNK, CHUNK_CR
    }

    /**
     * The length of "7fffffff", so 8 significant digits at most.
     */
    private static final int MAX_CHUNK_SIZE_DIGITS = Integer.toHexString( Integer.MAX_VALUE ).length();

    private final Integer _maxHttpMessageSize;

    private int _numBytesRead;
    private int _chunkNumBytesRead;
    private int _chunkNumBytesToRead;

    private HttpMessage _httpMessage;
    private StringBuffer _chunkSizeBuffer;
    private ChunkedBodySubstate _substate;

    public ChunkedBody( HttpMessage httpMessage )
    {
        _maxHttpMessageSize = httpMessage.getMaxSize();
        _numBytesRead = 0;
        _chunkNumBytesRead = 0;
        _httpMessage = httpMessage;
        _substate = ChunkedBodySubstate.SIZE;
        _chunkSizeBuffer = new StringBuffer();
    }

    public State nextState( ByteBuffer input )
    {
        while( input.remaining() != 0 )
        {
            int in = input.get();

            if( _substate == ChunkedBodySubstate.SIZE )
            {
                // The CR ends the size line, and its LF is checked in SIZE_CR. A zero size goes
                // straight to FooterNewLine, which then expects this line's LF. The sum is taken
                // as long so that a large size cannot wrap past the maximum check.
                if( in == CR )
                {
                    int chunkSize = getSize();

                    if( chunkSize < 0 )
                    {
                        return new Error( this, in );
                    }
                    else if( _maxHttpMessageSize != null && (long) _numBytesRead + chunkSize > _maxHttpMessageSize )
                    {
                        return new Error( new HttpMessageTooLargeException() );
                    }
                    else if( chunkSize == 0 )
                    {
                        return new FooterNewLine( _httpMessage );
                    }

                    _chunkNumBytesRead = 0;
                    _chunkNumBytesToRead = chunkSize;
                    _substate = ChunkedBodySubstate.SIZE_CR;
                }
                else if( isHexDigit( in ) )
                {
                    // Leading zeros are dropped so they don't count toward the digit limit: "000A"
                    // is read as "A". A lone "0" leaves the buffer empty, which getSize turns into
                    // size 0, the last chunk.
                    if( _chunkSizeBuffer.length() == 0 && in == _0 )
                    {
                        continue;
                    }
                    // A ninth significant digit is refused here. Eight digits such as "ffffffff"
                    // still overflow int, which getSize reports as -1.
                    if( _chunkSizeBuffer.length() >= MAX_CHUNK_SIZE_DIGITS )
                    {
                        return new Error( this, in );
                    }
                    _chunkSizeBuffer.append( (char) in );
                }
                else
                {
                    // Any non-hex byte, such as ';' or a space, ends the digits, and the rest of
                    // the line is ignored until CR.
                    _substate = ChunkedBodySubstate.SIZE_LINE_PARAM;
                }
            }
            else if( _substate == ChunkedBodySubstate.SIZE_LINE_PARAM )
            {
                if( in == CR )
                {
                    int chunkSize = getSize();

                    if( chunkSize < 0 )
                    {
                        return new Error( this, in );
                    }
                    else if( _maxHttpMessageSize != null && (long) _numBytesRead + chunkSize > _maxHttpMessageSize )
                    {
                        return new Error( new HttpMessageTooLargeException() );
                    }
                    else if( chunkSize == 0 )
                    {
                        return new FooterNewLine( _httpMessage );
                    }

                    _chunkNumBytesRead = 0;
                    _chunkNumBytesToRead = chunkSize;
                    _substate = ChunkedBodySubstate.SIZE_CR;
                }
            }
            else if( _substate == ChunkedBodySubstate.SIZE_CR )
            {
                if( in == LF )
                {
                    _substate = ChunkedBodySubstate.CHUNK;
                }
                else
                {
                    return new Error( this, in );
                }
            }
            else if( _substate == ChunkedBodySubstate.CHUNK )
            {
                // The size is at least 1 here because zero was handled on the size line, so every
                // byte in this substate is data. After the last one, such as the 26th byte of a
                // "1A" chunk, the next byte must be CR.
                if( _chunkNumBytesRead < _chunkNumBytesToRead )
                {
                    _httpMessage.appendBody( in );
                    _numBytesRead++;
                    _chunkNumBytesRead++;
                }

                if( _chunkNumBytesRead == _chunkNumBytesToRead )
                {
                    _substate = ChunkedBodySubstate.DONE_CHUNK;
                }
            }
            else if( _substate == ChunkedBodySubstate.DONE_CHUNK )
            {
                if( in == CR )
                {
                    _substate = ChunkedBodySubstate.CHUNK_CR;
                }
                else
                {
                    return new Error( this, in );
                }
            }
            else if( _substate == ChunkedBodySubstate.CHUNK_CR )
            {
                if( in == LF )
                {
                    _substate = ChunkedBodySubstate.SIZE;
                    // A fresh buffer is needed because SIZE appends to it and getSize reads all of
                    // it.
                    _chunkSizeBuffer = new StringBuffer();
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

    /**
     * Parses the collected digits as hex. It returns 0 for an empty buffer and -1 when parsing
     * fails, such as on int overflow; callers treat a negative result as an error.
     */
    private int getSize()
    {
        String sizeString = _chunkSizeBuffer.toString().trim();
        int chunkedSize = 0;
        if( sizeString.length() > 0 )
        {
            try
            {
                chunkedSize = Integer.parseInt( sizeString, 16 );
            }
            catch( NumberFormatException e )
            {
                chunkedSize = -1;
            }
        }
        return chunkedSize;
    }

    /**
     * Accepts ASCII 0-9, A-F and a-f.
     */
    private boolean isHexDigit( int in )
    {
        if( ( _A <= in && in <= _F ) || ( _a <= in && in <= _f ) || ( _0 <= in && in <= _9 ) )
        {
            return true;
        }
        return false;
    }
}
