/*
 * Reads a request's method token up to the first space, looks it up with
 * HttpMethod.getMethodByName and stores it on the HttpRequest. It then hands off to URI for the
 * request target. Unknown or unimplemented methods, control bytes and over-long tokens give Error,
 * and the buffer persists so the token may span calls.
 */
package net.rim.firefly.http.state;

import java.nio.ByteBuffer;

import net.rim.firefly.http.HttpMethod;
import net.rim.firefly.http.HttpRequest;

public class Method implements State
{
    private static final int METHOD_MAX_LENGTH = 32;
    
    private StringBuffer _buffer;
    private HttpRequest _httpRequest;
    
    public Method( HttpRequest httpRequest )
    {
        _buffer = new StringBuffer();
        _httpRequest = httpRequest;
    }
    
    public State nextState( ByteBuffer input )
    {
        while( input.remaining() != 0 )
        {
            int in = input.get();    
            
            // This is tested before the byte is examined, so once 32 characters are held even a
            // space fails: the longest method accepted is 31 characters.
            if ( _buffer.length() >= METHOD_MAX_LENGTH )
            {
                return new Error( this, in );
            }            
            
            if( in == SP )
           {
                HttpMethod method = HttpMethod.getMethodByName( _buffer.toString() );
                
                if ( (method != null) && method.isImplemented() )
                {
                    _httpRequest.setMethod( method );
                }
                else
                {
                    return new Error( this, in );
                }
                
                return new URI( _httpRequest );
           }
           else if( (in <= SP) || (in == DEL) )
           {
                return new Error( this, in );
           }
           else
           {
               _buffer.append( (char) in );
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
