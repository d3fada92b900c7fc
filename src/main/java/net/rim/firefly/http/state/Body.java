/*
 * Parser state that reads a message body byte by byte into the HttpMessage. It returns Done on
 * reaching the Content-Length, and Error once the body passes the message's maximum size.
 * Otherwise it returns itself and waits for more input.
 */
package net.rim.firefly.http.state;

import java.nio.ByteBuffer;

import net.rim.firefly.http.HttpMessage;
import net.rim.firefly.http.HttpMessageTooLargeException;

public class Body implements State
{
    private final HttpMessage _httpMessage;
    
    private final Integer _contentLengthHeader;
    private final Integer _maxHttpMessageSize;
    private boolean _maxSizeExceeded;

    private int _numBytesRead;
    
    public Body( HttpMessage httpMessage )
    {
        _httpMessage = httpMessage;
        _contentLengthHeader = _httpMessage.getContentLengthHeader();
        _maxHttpMessageSize = httpMessage.getMaxSize();
        // A declared length above the maximum is caught here, so the first nextState call fails
        // before reading any byte.
        _maxSizeExceeded = ( _contentLengthHeader != null ) 
            && ( _maxHttpMessageSize != null )
            && ( _contentLengthHeader > _maxHttpMessageSize );
        
        _numBytesRead = 0;
    }
    
    public State nextState( ByteBuffer input )
    {
        if ( _maxSizeExceeded )
        {
            return new Error( new HttpMessageTooLargeException() );
        }
    
        // Bytes past the Content-Length stay in the buffer. The size bound uses <=, so the loop
        // reads one byte past the maximum, which the check below reports; for example, with a
        // maximum of 100 and no Content-Length, it fails on byte 101.
        while( input.remaining() != 0 &&
               ( _contentLengthHeader == null || _numBytesRead < _contentLengthHeader )
               && (_maxHttpMessageSize == null || _numBytesRead <= _maxHttpMessageSize) )
        {
            int in = input.get();
            
            _httpMessage.appendBody( in );
            _numBytesRead++;
        }
        
        if ( ( _maxHttpMessageSize != null ) && ( _numBytesRead > _maxHttpMessageSize ) )
        {
            return new Error( new HttpMessageTooLargeException() );
        }
    
        if ( ( _contentLengthHeader != null ) && ( _numBytesRead == _contentLengthHeader ) )
        {
            return Done.getInstance();
        }
        
        // Without a Content-Length this is the only non-error result, so such a body never reaches
        // Done here.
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
