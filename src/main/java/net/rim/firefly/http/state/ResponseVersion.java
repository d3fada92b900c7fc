/*
 * Reads the version that opens a status line, up to the first space. It stores the version on the
 * HttpResponse when HttpVersion.getMethodByName finds a supported one, and StatusCode then parses
 * what follows the consumed space. The buffer persists across calls so the token may arrive in
 * pieces.
 */
package net.rim.firefly.http.state;

import java.nio.ByteBuffer;

import net.rim.firefly.http.HttpResponse;
import net.rim.firefly.http.HttpVersion;

public class ResponseVersion implements State
{
    private static final int VERSION_MAX_LENGTH = 32;
    private StringBuffer _buffer;
    private HttpResponse _httpResponse;

    public ResponseVersion( HttpResponse httpResponse )
    {
        _buffer = new StringBuffer();
        _httpResponse = httpResponse;
    }

    public State nextState( ByteBuffer input )
    {
        while( input.remaining() != 0 )
        {
            int in = input.get();    
            
            // Checked before the byte, so a 32-character version fails even when a space comes
            // next.
            if ( _buffer.length() >= VERSION_MAX_LENGTH )
            {
                return new Error( this, in );
            }
            
            if( in == SP )
           {
                HttpVersion version = HttpVersion.getMethodByName( _buffer.toString() );
                
                if ( (version != null) && version.isSupported() )
                {
                    _httpResponse.setVersion( version );
                }
                else
                {
                    return new Error( this, in );
                }

                return new StatusCode( _httpResponse );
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
