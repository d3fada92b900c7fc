/*
 * Runs one NIO selector on its own thread and calls the Dispatchable attached to each selected
 * key. Other threads register channels and change or cancel interest while holding the read side
 * of _stateLock. start, stop and the dispatch thread's final step to Done take the write side.
 * _selectorLock and _selectorBlocked let callers wake select only while a select call is in
 * progress. start must come before any register, and stop waits on _stopCondition until run
 * signals Done, aborting if the timeout passes first.
 */
package net.rim.firefly;

import java.io.IOException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Nio style multiplexer of IO (non blocking) events.
 * Incorporates logic for registration, interest updates, key cancellation and dispatching.
 * <p>
 * When the dispatcher is started, a thread internally is launched.
 * The dispatcher needs to be stopped via a call to stop().
 * <p>
 * Dispatcher is constructed as Ready.
 * After construction and start up, Dispatcher will progress sequentially
 * through the states: <br/>
 * Ready -> Running -> Stopping -> (Aborting) -> Done
 * <ul>
 * <li/><code>Ready:    </code> The initial state of the Dispatcher.
 * In this state the selector is open, but the dispatcher is not yet running.
 *
 * <li/><code>Running:  </code> The operational state of the Dispatcher.
 * In this state the dispatcher registers channels and dispatches the
 * selected nio selection keys.
 *
 * <li/><code>Stopping: </code> The shutdown state of the Dispatcher.
 * In this state the dispatcher stops taking new requests for registration,
 * but still accepts interest updates and continues to dispatch already
 * registered events until no keys remain.
 *
 * <li/><code>Aborting: </code> Entered when the dispatcher could not stop
 * within the given timeout.  The dispatcher destroys all registered
 * dispatchables and stops dispatching.  Only key cancellation is accepted.
 *
 * <li/><code>Done:     </code> The final state of the Dispatcher.
 * The selector has been closed and the dispatcher cannot be started again.
 * </ul>
 */
public class Dispatcher implements Runnable
{
    private static enum State {READY, RUNNING, STOPPING, ABORTING, DONE}

    private final String _name;
    private final TransportLogger _logger;

    private final Selector _selector;
    private final Thread _thread;
    /**
     * Guards _selectorBlocked and is held across wakeup plus register, so the dispatch thread
     * cannot begin a new select between the two.
     */
    private final Object _selectorLock;
    private final ReadWriteLock _stateLock;
    /**
     * Created from the write lock, so both stop's await and run's signal must hold the write lock.
     */
    private final Condition _stopCondition;

    /**
     * Milliseconds passed to select, which bounds how long the loop can block without re-reading
     * _state when no event or wakeup arrives.
     */
    private final long _selectorPeriodicWakeupDelay;
    private boolean _selectorBlocked;

    private State _state;


    public Dispatcher(String name, long selectorPeriodicWakeupDelay, TransportLogger logger) throws IOException
    {
        _name = name;
        _selectorPeriodicWakeupDelay = selectorPeriodicWakeupDelay;
        _logger = logger;
        _selector = Selector.open();
        // The thread is only created here; start launches it, so run never executes before start.
        _thread = new Thread(this);
        _selectorLock = new Object();
        _stateLock = new ReentrantReadWriteLock();
        _stopCondition = _stateLock.writeLock().newCondition();
        _selectorBlocked = false;
        _state = State.READY;
    }

    /**
     * Registers a channel and a dispatchable onto the dispatcher.
     * @param channel       A selectable channel to include for multiplexing
     *                      (see SelectableChannel#register).
     * @param dispatchable  A handler that is called back when the registration
     *                      of the channel gets events that have satisfied the given
     *                      <code>interest</code>.
     * @param interest      A hint of interest (see SelectionKey) on the given channel,
     *                      in that,  the given <code>dispatchable</code> will be called
     *                      when events are ready that satisfy the given <code>interest</code>.
     *
     * @return  the selection key from which the given <code> interest</code> can be updated.
     *
     * @throws IllegalArgumentException  if either the <code>channel</code> or <code>dispatchable</code> is <code>null</code>.
     * @throws IllegalStateException  if this Dispatcher is not in the Running state.
     * @throws ClosedChannelException  if the given <code>channel</code> is already closed.
     */
    public SelectionKey register(SelectableChannel channel, Dispatchable dispatchable, int interest) throws ClosedChannelException
    {
        SelectionKey sKey;

        if (channel == null || dispatchable == null) throw new IllegalArgumentException();

        _stateLock.readLock().lock();
        try
        {
            // Only Running accepts new registrations; in Stopping a new key would keep the key set
            // non-empty and hold off the exit check in run.
            if (_state != State.RUNNING) throw new IllegalStateException();

            synchronized (_selectorLock)
            {
                // Registration can block while a select is in progress on the same selector, so
                // the selector is woken first. Because _selectorLock is still held, the dispatch
                // thread stalls at its own synchronized block after select returns and cannot
                // select again until register completes.
                if (_selectorBlocked) _selector.wakeup();
                sKey = channel.register(_selector, interest, dispatchable);
            }
        }
        finally
        {
            _stateLock.readLock().unlock();
        }
        return sKey;
    }

    public void updateInterest(SelectionKey sKey, int interest)
    {
        _stateLock.readLock().lock();
        try
        {
            if (_state != State.RUNNING && _state != State.STOPPING) throw new IllegalStateException();

            // Skips redundant updates: if the key already has exactly this interest, neither the
            // ops nor the selector are touched.
            if (sKey.interestOps() != interest)
            {
                sKey.interestOps(interest);
                synchronized (_selectorLock)
                {
                    // A blocked select does not act on the new ops until it runs again, so it is
                    // woken, but only when one is in progress.
                    if (_selectorBlocked) _selector.wakeup();
                }
            }
        }
        finally
        {
            _stateLock.readLock().unlock();
        }
    }

    public void cancelInterest(SelectionKey sKey)
    {
        _stateLock.readLock().lock();
        try
        {
            if (_state != State.RUNNING && _state != State.STOPPING) throw new IllegalStateException();

            // Unlike updateInterest, no wakeup follows; the zero interest applies from the next
            // selection pass, which the periodic wakeup delay bounds.
            sKey.interestOps(0);
        }
        finally
        {
            _stateLock.readLock().unlock();
        }
    }

    public void cancelKey(SelectionKey sKey)
    {
        _stateLock.readLock().lock();
        try
        {
            if (_state != State.RUNNING && _state != State.STOPPING && _state != State.ABORTING) throw new IllegalStateException();

            sKey.cancel();
            // A cancelled key leaves the key set only during the next selection, so the selector
            // is woken unconditionally; in Stopping this lets run see an empty key set and exit
            // promptly.
            _selector.wakeup();
        }
        finally
        {
            _stateLock.readLock().unlock();
        }
    }

    /**
     * Start this Dispatcher into the Running state.
     * This is a non-blocking call.
     * <p>
     * By transitioning into the Running state (via this call), an internal thread is
     * launched which selects and dispatches events on the nio selector.
     *
     * @throws IllegalStateException if invoked in a state other than Ready.
     */
    public void start()
    {
        _stateLock.writeLock().lock();
        try
        {
            if (_state != State.READY) throw new IllegalStateException();
            // The state changes before the thread starts, and the write lock is held until start
            // returns, so the first state read in run always sees Running.
            _state = State.RUNNING;
            _thread.setName("Dispatcher thread:" + _name);
            _thread.start();
        }
        finally
        {
            _stateLock.writeLock().unlock();
        }
    }

    /**
     * Same as stop(Long.MAX_VALUE)
     */
    public void stop()
    {
        // Long.MAX_VALUE milliseconds makes the graceful wait effectively unbounded.
        stop(Long.MAX_VALUE);
    }

    /**
     * Transition the state of this Dispatcher from Running to Stopping.
     * Once in the Stopping state, the Dispatcher will cease
     * taking any new requests for registration of channels, i.e.,
     * calls to register() will be denied.
     * <p>
     * The call then waits up to the given <code>timeout</code> for
     * the Dispatcher to finish its processing and reach the Done state.
     * If it does not, the Dispatcher is aborted and the call waits
     * until the abort has completed.
     * <p>
     * This is a blocking call.
     *
     * @param timeout the amount of time, in milliseconds, to allow
     *                for the shutdown of this <code>Dispatcher</code>
     *                prior to forcing its abort.
     * @throws IllegalStateException   if invoked during a state
     *                                 other than <code>Running</code>.
     */
    public void stop(long timeout)
    {
        _stateLock.writeLock().lock();
        try
        {
            if (_state != State.RUNNING) throw new IllegalStateException();

            // From here register is refused, while interest updates and cancellation still work,
            // so existing connections can wind down.
            _state = State.STOPPING;

            // Wakes a blocked select so run re-reads the state now rather than after the periodic
            // delay.
            _selector.wakeup();

            try
            {
                // await releases the write lock while waiting, which the dispatch thread needs for
                // its per-loop read lock and for the final Done transition. It returns on the
                // signal, on timeout or spuriously, so the state is checked afterwards.
                _stopCondition.await(timeout, TimeUnit.MILLISECONDS);

                // Example: stop(5000) with one channel still registered after 5 s finds the state
                // still Stopping and escalates to abort.
                if (_state != State.DONE) abort();
            }
            catch (InterruptedException e)
            {
                // An interrupted wait gives up the graceful stop: the dispatcher is aborted, and
                // the interrupt is kept for the caller once the abort has finished.
                abort();
                Thread.currentThread().interrupt();
            }
        }
        finally
        {
            _stateLock.writeLock().unlock();
        }
    }

    /**
     * Transition to Aborting to force the immediate abort of processing.
     * <p>
     * The dispatch thread destroys all registered dispatchables and ends.
     * <p>
     * This call is a blocking call. It returns only once the dispatch thread
     * has signalled its transition into the Done state.
     * Must be called while holding the write lock.
     */
    private void abort()
    {
        // Set under the write lock held by stop, so run sees Aborting on its next state read.
        _state = State.ABORTING;

        _selector.wakeup();

        try
        {
            // Waits with no limit; the dispatch thread destroys every dispatchable, sets Done and
            // then signals.
            _stopCondition.await();
        }
        catch (InterruptedException e)
        {
        }
    }


    public void run()
    {
        while (true)
        {
            _stateLock.readLock().lock();
            // The state is copied and the read lock released at once, so no lock is held across
            // select or dispatch.
            final State state = _state;
            _stateLock.readLock().unlock();

            // A graceful stop ends only when every key has been cancelled and deregistered; until
            // then Stopping keeps selecting and dispatching.
            if (state == State.STOPPING && _selector.keys().isEmpty()) break;
            if (state == State.ABORTING)
            {
                // Aborting skips dispatch entirely: every attached dispatchable is destroyed and
                // the loop ends.
                destroyAllDispatchables();
                break;
            }

            try
            {
                select();
            }
            catch (Throwable t)
            {
                // dispatch catches its own failures, so anything caught here comes from select or
                // the key loop. It ends the dispatcher even without a stop request, after which
                // stop throws IllegalStateException because the state is Done.
                logDispatcherSelectFailure(t);
                destroyAllDispatchables();
                break;
            }
        }

        _stateLock.writeLock().lock();
        try
        {
        	// Done is set before the selector closes and before the signal, so a stop that wakes
        	// finds Done and does not abort.
        	_state = State.DONE;
            try
            {
                _selector.close();
            }
            catch (IOException e)
            {
                logDispatcherSelectorCloseFailure(e);
            }
            // If no stop is waiting, the signal has no effect, and any later stop sees Done.
            _stopCondition.signal();
        }
        finally
        {
            _stateLock.writeLock().unlock();
        }        
    }

    
    private void select() throws IOException
    {
        synchronized (_selectorLock)
        {
            // True only for the span of the select call, telling other threads that a wakeup is
            // needed.
            _selectorBlocked = true;
        }
        // Returns on ready keys, on a wakeup or after the delay; with a delay of 0 it waits for
        // one of the first two.
        _selector.select(_selectorPeriodicWakeupDelay);
        synchronized (_selectorLock)
        {
            _selectorBlocked = false;
        }

        Set<SelectionKey> selectedKeys = _selector.selectedKeys();
        for (SelectionKey key : selectedKeys)
        {
            // A key with a null attachment is passed on and skipped by dispatch.
            Dispatchable dispatchable = (Dispatchable) key.attachment();
            dispatch(dispatchable);
        }
        // The selector never removes keys from the selected set itself; clearing it keeps handled
        // keys from being dispatched again on the next pass.
        selectedKeys.clear();
    }
    
    
    private void destroyAllDispatchables()
    {
    	// Covers every key still in the key set, including keys that were never cancelled.
    	for (SelectionKey sKey : _selector.keys())
    	{
            final Dispatchable dispatchable = (Dispatchable) sKey.attachment();
    		destroyDispatchable(dispatchable);
    	}
    }
    
    
    private void dispatch(Dispatchable dispatchable)
    {
        if (dispatchable != null)
        {
            try
            {
                // Runs on the dispatch thread, so a slow dispatch delays every other key in the
                // same pass.
                dispatchable.dispatch();
            }
            catch (Throwable t)
            {
                logDispatcherDispatchFailure(t);
                // A throwing dispatchable is logged and destroyed, but its key is not cancelled
                // here, and the loop goes on to the other selected keys.
                destroyDispatchable(dispatchable);
            }
        }
    }

    private void destroyDispatchable(Dispatchable dispatchable)
    {
        if (dispatchable != null)
        {
            // Failures in destroy are swallowed, so one dispatchable's cleanup cannot stop the
            // others' or end the dispatch thread.
            try
            {
                dispatchable.destroy();
            }
            catch (Throwable t)
            {
            }
        }
    }


    /**
     * With no logger the failure is dropped, and a throwing logger is ignored, so logging can
     * never break the dispatch loop; the other two log helpers follow the same pattern.
     */
    private void logDispatcherSelectFailure(Throwable t)
    {
        if (_logger != null)
        {
            try
            {
                _logger.logDispatcherSelectFailure(t);
            }
            catch (Throwable t2)
            {
            }
        }
    }

    private void logDispatcherDispatchFailure(Throwable t)
    {
        if (_logger != null)
        {
            try
            {
                _logger.logDispatcherDispatchFailure(t);
            }
            catch (Throwable t2)
            {
            }
        }
    }

    private void logDispatcherSelectorCloseFailure(Throwable t)
    {
        if (_logger != null)
        {
            try
            {
                _logger.logDispatcherSelectorCloseFailure(t);
            }
            catch (Throwable t2)
            {
            }
        }
    }
}  // ....end of class Dispatcher
