/*
 * Writes a request out rather than parsing one. The constructor serializes it once with
 * toByteArray, and each nextState call copies as many pending bytes as fit into the given buffer,
 * which here is the destination. It returns Done once every byte is written and returns itself
 * while some remain.
 */
package net.rim.firefly.http.state;

import java.nio.ByteBuffer;

import net.rim.firefly.http.HttpMessageTooLargeException;
import net.rim.firefly.http.HttpRequest;

public class SerializedHttpRequest implements State
{
    private byte[] _serializedHttpRequest;
    private Integer _maxHttpMessageSize;    
    
    private int _numBytesWritten;
    private int _numBytesToWrite;
    
    public SerializedHttpRequest( HttpRequest httpRequest )
    {
        _serializedHttpRequest = httpRequest.toByteArray();
        _maxHttpMessageSize = httpRequest.getMaxSize();
        
        _numBytesWritten = 0;
        _numBytesToWrite = _serializedHttpRequest.length;
    }

    public State nextState( ByteBuffer input )
    {
        // The length never changes, so an oversized request fails on the first call before
        // anything is written. Example: 300 bytes written into buffers with 128 free take three
        // calls, writing 128, 128, then 44 and returning Done.
        if ( ( _maxHttpMessageSize != null ) && ( _numBytesToWrite > _maxHttpMessageSize ) )
        {
            return new Error( new HttpMessageTooLargeException() );
        }        
        
        while( ( input.remaining() != 0 ) &&
               ( _numBytesWritten < _numBytesToWrite ) )
        {
            input.put( _serializedHttpRequest[_numBytesWritten] );
            _numBytesWritten++;
        }
    
        // An empty serialization reaches Done on the first call.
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
