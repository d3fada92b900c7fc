/*
 * Reads one trailer line of the form "name: value" after a chunked body and adds it to the
 * HttpMessage as a header. It starts with the byte FooterNewLine already consumed. On CR it stores
 * the trimmed pair and passes to FooterNewLine for the LF. The last byte of each buffer is kept in
 * _firstByte and handled at the start of the next call, so a line may span calls.
 */
package net.rim.firefly.http.state;

import java.nio.ByteBuffer;

import net.rim.firefly.http.HttpMessage;

public class Footer implements State
{
    private static final int FOOTER_NAME = 0;
    private static final int FOOTER_VALUE = 1;
    
    private static final int FOOTER_NAME_MAX_LENGTH = 512;
    private static final int FOOTER_VALUE_MAX_LENGTH = 4096;
    
    /**
     * Compared with the message's total header count, which also includes headers read before the
     * body, since both go through addHeader.
     */
    private static final int MAX_NUM_HEADERS = 512;
    
    private StringBuffer _name;
    private StringBuffer _value;
    private HttpMessage _httpMessage;
    private int _substate;
    private int _firstByte;
    
    public Footer( HttpMessage httpMessage, int first )
    {
        _httpMessage = httpMessage;
        _name = new StringBuffer();
        _value = new StringBuffer();
        _firstByte = first;
        _substate = FOOTER_NAME;
    }

    public State nextState( ByteBuffer input )
    {
        int in = _firstByte;
        do
        {
            // The CR is consumed here, and FooterNewLine starts by expecting the LF.
            if( (in == CR) )
            {
                if ( _httpMessage.getNumHeaders() >= MAX_NUM_HEADERS )
                {
                    return new Error( this, in );
                }
                
                String name = _name.toString().trim();
                String value = _value.toString().trim();
                
                if( name.length() == 0 )
                {
                    return new Error( this, in );
                }
                
                _httpMessage.addHeader( name, value );
                return new FooterNewLine( _httpMessage );
                
            }
            else if( (in == ':') && (_substate == FOOTER_NAME) )
            {
                _substate = FOOTER_VALUE;
            }
            else if( ( ( in < SP ) || ( in == DEL ) ) && (in >= 0) )
            {
                return new Error( this, in );
            }
            else if( _substate == FOOTER_NAME )
            {
                // Appending is refused once 512 characters are held, so a 513th name character
                // errors.
                if ( _name.length() >= FOOTER_NAME_MAX_LENGTH )
                {
                    return new Error( this, in );
                }
                
                _name.append((char) (in & 0xFF));
            }
            else if( _substate == FOOTER_VALUE )
            {
                if ( _value.length() >= FOOTER_VALUE_MAX_LENGTH )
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
