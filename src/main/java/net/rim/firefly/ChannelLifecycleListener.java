package net.rim.firefly;

/**
 * Listener for channel lifecycle events.
 * 
 */
public interface ChannelLifecycleListener
{
    /**
     * Notification that a channel has started.
     */
    public void channelStarted();
    
    /**
     * Notification that a channel has been destroyed.
     */
    public void channelDestroyed();
}
