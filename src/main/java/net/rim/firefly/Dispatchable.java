package net.rim.firefly;

/**
 * An object that provides a <code>dispatch()</code> operation and
 * can be registered with a <code>Dispatcher</code> for event notification.
 * 
 */
public interface Dispatchable
{
    /**
     * Dispatches the <code>Dispatchable</code> and allows activity to be performed.
     * <br><b>Note:</b> it is recommended that <code>dispatch()</code> not
     * block for long time periods.
     */
    public void dispatch();
    
    /**
     * Destroys the <code>Dispatchable</code>.
     */
    public void destroy();
}
