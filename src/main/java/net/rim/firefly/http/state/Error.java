/*
 * Terminal state that carries the failure which stopped parsing or writing. nextState always
 * returns itself, and getError exposes the Throwable. The first two constructors wrap an
 * HttpProtocolException whose message names the previous state's class and, in the second, the
 * offending byte.
 */
package net.rim.firefly.http.state;

import java.nio.ByteBuffer;

import net.rim.firefly.http.HttpProtocolException;

public class Error implements State
{
    private final Throwable _t;

    public Error( State previousState )
    {
        String errorMessage = "Error:" +
            ( ( previousState == null ) ? "" : " [Last State=" + previousState.getClass().getName() + "]" );
        
        _t = new HttpProtocolException( errorMessage );
    }

    public Error( State previousState, int input )
    {
        // The byte is printed as signed, so 0x0D shows as 13 and 0xFF shows as -1.
        String errorMessage = "Error:" +
            ( ( previousState == null ) ? "" : " [Last State=" + previousState.getClass().getName() + "]" ) +
            " [Last Input=" + (byte)input + "]";           
        
        _t = new HttpProtocolException( errorMessage );
    }    
    
    public Error( Throwable t )
    {
        _t = t;
    }

    public State nextState( ByteBuffer input )
    {
        return this;
    }    
    
    public boolean isErrorState()
    {
        return true;
    }    
    
    public boolean isDoneState()
    {
        return false;
    } 
    
    public Throwable getError()
    {
        return _t;
    }
}
