/*
 * Runs a Dispatchable's dispatch on a thread obtained from a ThreadAllocator instead of the
 * dispatcher thread. start hands this object to the allocator, which later calls run. A dispatch
 * that throws is logged and the dispatchable destroyed, and failures of the logging and of the
 * destroy are themselves swallowed.
 */
package net.rim.firefly;

import net.rim.firefly.thread.ThreadAllocationException;
import net.rim.firefly.thread.ThreadAllocator;

/**
 * A thin wrapper around a Dispatchable in the form of a runnable processor that
 * can be executed on a configurable ThreadAllocator, that is, on a thread other
 * than the Dispatcher thread itself.
 */
public class Processor implements Runnable
{
    //--- Instance Members ---------------------------------------------------------------
    private final ThreadAllocator _ta;
    private final Dispatchable _dispatchable;
    private final TransportLogger _logger;


    //--- Constructors -------------------------------------------------------------------
    public Processor(Dispatchable dispatchable, ThreadAllocator ta, TransportLogger logger)
    {
        _ta = ta;
        _dispatchable = dispatchable;
        _logger = logger;
    }

    //--- Own Methods --------------------------------------------------------------------
    public void start() throws ThreadAllocationException
    {
        // Failure to obtain a thread propagates as ThreadAllocationException, and the dispatch
        // never runs.
        _ta.allocateThread(this);
    }


    //--- Methods of Interface Runnable --------------------------------------------------
    public void run()
    {
        // With a null dispatchable, run does nothing.
        if (_dispatchable != null)
        {
            // no attempt is made to preempt the dispatch or prematurely drop the thread;
            // that is left to the dispatchable itself
            try
            {
                _dispatchable.dispatch();
            }
            catch (Throwable t)
            {
                // The exception is not rethrown, so the allocator's thread never sees it.
                logDispatcherDispatchFailure(t);
                destroyDispatchable(_dispatchable);
            }
        }
    }
    
    //--- Helpers ------------------------------------------------------------------------
    private void logDispatcherDispatchFailure(Throwable t)
    {
        // No logger means the failure is dropped; a throwing logger is ignored.
        if (_logger != null)
        {
            try
            {
                _logger.logDispatcherDispatchFailure(t);
            }
            catch (Throwable lt)
            {
            }
        }
    }

    private void destroyDispatchable(Dispatchable dispatchable)
    {
        if (dispatchable != null)
        {
            try
            {
                dispatchable.destroy();
            }
            catch (Throwable dt)
            {
                // failures of the dispatchable's own clean up are ignored
            }
        }
    }
}  // ....end of class Processor
