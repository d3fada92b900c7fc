/*
 * A fixed set of five shared states, each with a name and an id 0 to 4. A Controller returns one
 * of them from every callback, and Channel compares them with ==. That works because the
 * constructor is private, so no other instances can be created.
 */
package net.rim.firefly;

/**
 * The current state of Controller.
 * 
 */
public class ControllerState
{
    // ///////////////
    // Fields
    // ///////////////
    
    private String _name;
    /**
     * Each state gets a different id, which getId returns.
     */
    private int _id;
    
    /**
     * The Controller is waiting to read data from the Channel and expects
     * to read data sometime in the future.
     */
    static public ControllerState READING = new ControllerState("Reading", 0);
    
    /**
     * The Controller has data available for writing or is waiting for
     * data to become available to it for writing.
     */
    static public ControllerState WRITING = new ControllerState("Writing", 1);
    
    /**
     * The Controller has nothing more to do with the channel.
     */
    static public ControllerState COMPLETE = new ControllerState("Complete", 2);
        
    /**
     * The Controller has data to process.
     */
    static public ControllerState PROCESSING = new ControllerState("Processing", 3);
    
    /**
     * The Controller is suspended.
     */
    static public ControllerState SUSPENDED = new ControllerState("Suspended", 4);
    
    // ///////////////
    // Construction
    // ///////////////
    
    private ControllerState(String name, int id)
    {
        _name = name;
        _id = id;
    }
    
    // ///////////////
    // Methods
    // ///////////////
    
    /**
     * Returns the name of the ControllerState.
     *
     * @return name of the ControllerState
     */
    public String getName()
    {
        return _name;
    }
    
    /**
     * Returns the unique identifier of the ControllerState.
     *
     * @return the identifier
     */
    public int getId()
    {
        return _id;
    }
}
