/*
 * Receives internal transport failures. Dispatcher and Processor call the dispatcher methods
 * inside try/catch blocks that ignore any Throwable, and skip them when no logger is configured.
 */
package net.rim.firefly;

/**
 * An interface for logging the internal failures of the transport.
 *
 * <p>
 * External subsystems for logging may be plugged into the transport by
 * use of <code>TransportConfiguration.setTransportLogger</code>.
 */
public interface TransportLogger
{
    public void logDispatcherSelectFailure(Throwable t);

    public void logDispatcherDispatchFailure(Throwable t);

    public void logDispatcherSelectorCloseFailure(Throwable t);

    public void logAcceptorAcceptFailure(Throwable t);

    public void logAcceptorNoThreadToAccept(Throwable t);
}
