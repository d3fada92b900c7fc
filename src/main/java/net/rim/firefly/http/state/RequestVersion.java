/*
 * Reads the version at the end of the request line up to CR, resolves it with
 * HttpVersion.getMethodByName, and stores it on the message when supported. The CR is consumed
 * here, so the returned HeaderNewLine begins by expecting the LF. A space, a control byte, a byte
 * with the high bit set, or a version over the length limit gives Error.
 */
package net.rim.firefly.http.state;

import java.nio.ByteBuffer;

import net.rim.firefly.http.HttpMessage;
import net.rim.firefly.http.HttpRequest;
import net.rim.firefly.http.HttpVersion;

public class RequestVersion implements State
{
    private static final int VERSION_MAX_LENGTH = 32;
    private StringBuffer _buffer;
    private HttpMessage _httpRequest;
    
    public RequestVersion( HttpRequest httpRequest )
    {
        _buffer = new StringBuffer();
        _httpRequest = httpRequest;
    }

    public State nextState( ByteBuffer input )
    {
        while( input.remaining() != 0 )
        {
            int in = input.get();    
            
            // As in Method, the check precedes the byte, so at most 31 characters are accepted
            // before the CR.
            if ( _buffer.length() >= VERSION_MAX_LENGTH )
            {
                return new Error( this, in );
            }            
            
            if( in == CR )
           {
                HttpVersion version = HttpVersion.getMethodByName( _buffer.toString() );
                
                if ( (version != null) && version.isSupported() )
                {
                    _httpRequest.setVersion( version );
                }
                else
                {
                    return new Error( this, in );
                }

                return new HeaderNewLine( _httpRequest );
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
