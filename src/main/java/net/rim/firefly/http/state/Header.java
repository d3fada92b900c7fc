/*
 * Reads one header line of the form "name: value" into the HttpMessage, starting with the byte
 * HeaderNewLine already consumed. On CR it stores the trimmed pair and returns HeaderNewLine to
 * check the LF and what follows. The last byte of each buffer is held in _firstByte and handled
 * first in the next call, so a line may span buffers. Name length, value length and the message's
 * header count are all bounded.
 */
package net.rim.firefly.http.state;

import java.nio.ByteBuffer;

import net.rim.firefly.http.HttpMessage;

public class Header implements State
{
    private enum HeaderSubstate
    {
        HEADER_NAME, HEADER_VALUE
    }
    
    private static int HEADER_NAME_MAX_LENGTH = 512;
    private static int HEADER_VALUE_MAX_LENGTH = 4096;
    
    /**
     * Compared with getNumHeaders on CR, so a line is refused once 512 headers already exist in
     * the message.
     */
    private static int MAX_NUM_HERADERS = 512;
    
    private StringBuffer _name;
    private StringBuffer _value;
    private HttpMessage _httpMessage;
    private HeaderSubstate _substate;
    private int _firstByte;
    
    public Header( HttpMessage httpMessage, int first )
    {
        _httpMessage = httpMessage;
        _name = new StringBuffer();
        _value = new StringBuffer();
        _firstByte = first;
        _substate = HeaderSubstate.HEADER_NAME;
    }
    
    public State nextState( ByteBuffer input )
    {
        int in = _firstByte;
        do
        {
            if( in == CR )
            {
                if ( _httpMessage.getNumHeaders() >= MAX_NUM_HERADERS )
                {
                    return new Error( this, in );
                }
                
                String name = _name.toString().trim();
                String value = _value.toString().trim();
                
                // A line such as ": x" or "   : x" has an empty name after trimming and is
                // refused.
                if( name.length() == 0 )
                {
                    return new Error( this, in );
                }
                
                _httpMessage.addHeader( name, value );
                return new HeaderNewLine( _httpMessage );
            }
            else if( (in == ':') && (_substate == HeaderSubstate.HEADER_NAME) )
            {
                _substate = HeaderSubstate.HEADER_VALUE;
            }
            else if( ( (in < SP) || (in == DEL) ) && (in >= 0) && (in != 0x9) )
            {
                return new Error( this, in );
            }
            else if( _substate == HeaderSubstate.HEADER_NAME )
            {
                // The check comes before appending, so a name holds at most 512 characters and a
                // value at most 4096.
                if ( _name.length() >= HEADER_NAME_MAX_LENGTH )
                {
                    return new Error( this, in );
                }
                
                _name.append((char) (in & 0xFF));
            }
            else if( _substate == HeaderSubstate.HEADER_VALUE )
            {
                if ( _value.length() >= HEADER_VALUE_MAX_LENGTH )
                {
                    return new Error( this, in );
                }                
                
                _value.append((char) (in & 0xFF));
            }
            else
            {
                return new Error( this, in );
            }
            in = input.get();
        } while( input.remaining() != 0 );
        
        _firstByte = in;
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
