/*
 * Writes a response out: toByteArray serializes it once in the constructor, and each nextState
 * call copies pending bytes into the given buffer, which is the destination. It returns Done after
 * the last byte and returns itself until then.
 */
package net.rim.firefly.http.state;

import java.nio.ByteBuffer;

import net.rim.firefly.http.HttpMessageTooLargeException;
import net.rim.firefly.http.HttpResponse;

public class SerializedHttpResponse implements State
{
    private byte[] _serializedHttpResponse;
    private Integer _maxHttpMessageSize;    
    
    private int _numBytesWritten;
    private int _numBytesToWrite;
    
    public SerializedHttpResponse( HttpResponse httpResponse )
    {
        _serializedHttpResponse = httpResponse.toByteArray();
        _maxHttpMessageSize = httpResponse.getMaxSize();
        
        _numBytesWritten = 0;
        _numBytesToWrite = _serializedHttpResponse.length;
    }

    public State nextState( ByteBuffer input )
    {
        // Checked on every call, but since the length is fixed, an oversized response fails on the
        // first call before any byte is written.
        if ( ( _maxHttpMessageSize != null ) && ( _numBytesToWrite > _maxHttpMessageSize ) )
        {
            return new Error( new HttpMessageTooLargeException() );
        }
        
        while( ( input.remaining() != 0 ) &&
               ( _numBytesWritten < _numBytesToWrite ) )
        {
            input.put( _serializedHttpResponse[_numBytesWritten] );
            _numBytesWritten++;
        }
    
        // Partial progress is kept in _numBytesWritten. For example, 200 bytes with 150 free per
        // buffer take two calls, writing 150 and then 50 and returning Done.
        if( _numBytesWritten == _numBytesToWrite )
        {
            return Done.getInstance();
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
