/*
 * Implements every TransportLogger callback by printing a fixed tagged line to standard output,
 * then printing the throwable's stack trace to standard error.
 */
package net.rim.firefly;

/**
 * Default implementation of a <code>TransportLogger</code> that writes
 * to standard output.
 * 
 */
public class DefaultTransportLogger implements TransportLogger
{

    @Override
    public void logDispatcherSelectFailure(Throwable t)
    {
        System.out.println("[Default Transport Logger] Dispatcher select failure");
        // The throwable is used without a null check, so callers must pass a non-null value.
        t.printStackTrace();
    }

    @Override
    public void logDispatcherDispatchFailure(Throwable t)
    {
        System.out.println("[Default Transport Logger] Dispatcher dispatch failure");
        t.printStackTrace();
    }

    @Override
    public void logDispatcherSelectorCloseFailure(Throwable t)
    {
        System.out.println("[Default Transport Logger] Dispatcher selector failure failure");
        t.printStackTrace();
    }

    @Override
    public void logAcceptorAcceptFailure(Throwable t)
    {
        System.out.println("[Default Transport Logger] Acceptor accept failure failure");
        t.printStackTrace();
    }

    @Override
    public void logAcceptorNoThreadToAccept(Throwable t)
    {
        System.out.println("[Default Transport Logger] Acceptor no thread to accept");
        t.printStackTrace();
    }
}
