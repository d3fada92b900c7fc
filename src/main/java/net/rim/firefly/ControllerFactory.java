package net.rim.firefly;

/**
 * Factory used to construct <code>Controller</code> instances.
 * 
 */
public interface ControllerFactory
{
    /**
     * Constructs a <code>Controller</code> for the specified <code>Channel</code>.
     *  
     * @param channel  the <code>Channel</code> to return a new <code>Controller</code> for
     * @return the newly created <code>Controller</code> instance
     * @throws ControllerCreationException  if an exception is thrown when creating the
     *                                      <code>Controller</code> instance
     */
    public Controller newController(Channel channel) throws ControllerCreationException;
}
