/*
 * Final state of a finished message: nextState returns the same instance without consuming input,
 * and isDoneState is true. It holds no fields, so one lazily created instance serves every
 * message.
 */
package net.rim.firefly.http.state;

import java.nio.ByteBuffer;

public class Done implements State
{
    private static Done _instance;
    
    public static Done getInstance()
    {
        if (_instance == null)
        {
            _instance = new Done();
        }
        return _instance;
    }

    private Done()
    {
    }

    public State nextState( ByteBuffer input )
    {
        return this;
    }

    public boolean isErrorState()
    {
        return false;
    }    
    
    public boolean isDoneState()
    {
        return true;
    }
}
