/*
 * Checks that ExpirableSet removes just the values whose time has passed, including times changed
 * by update, and checks the cross-thread visibility and locking of the project's AtomicReference.
 */
package net.rim.firefly.util;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class UtilTest
{
    @Test
    public void expirableSetRemovesExactlyTheExpiredValues()
    {
        ExpirableSet<String> set = new ExpirableSet<String>();
        long now = System.currentTimeMillis();
        set.put(now - 2000, "old");
        set.put(now - 1000, "older than now");
        set.put(now + 60000, "young");
        set.put(now + 60000, "moved");
        // update moves a value's time either way: moved goes into the past, renewed into the
        // future.
        set.update(now - 500, "moved");
        set.put(now - 100, "renewed");
        set.update(now + 60000, "renewed");
        assertEquals(new HashSet<String>(Arrays.asList("old", "older than now", "moved")), set.removeExpired());
        // Expired values are removed, so a second call finds none.
        assertTrue(set.removeExpired().isEmpty());
        set.update(now - 1, "young");
        assertEquals(new HashSet<String>(Arrays.asList("young")), set.removeExpired());
    }

    @Test
    public void atomicReferenceSeesTheLatestSet() throws Exception
    {
        AtomicReference<String> reference = new AtomicReference<String>("first");
        CompletableFuture.runAsync(() -> reference.set("second")).get(5, TimeUnit.SECONDS);
        reference.lock();
        Thread writer = new Thread(() -> reference.set("fourth"));
        try
        {
            assertEquals("second", reference.get());
            // The thread holding the lock can still set.
            reference.set("third");
            // Another thread's set waits until the holder unlocks.
            writer.start();
            long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(5);
            // Spins until the writer blocks, ends or five seconds pass, so a writer that never
            // blocks fails the check instead of hanging.
            while (writer.getState() != Thread.State.WAITING && writer.isAlive() && System.nanoTime() < deadline)
            {
                Thread.yield();
            }
            assertEquals(Thread.State.WAITING, writer.getState());
            assertEquals("third", reference.get());
        }
        finally
        {
            reference.unlock();
        }
        writer.join(5000);
        // After unlock the writer's value lands and is seen from another thread.
        assertEquals("fourth", CompletableFuture.supplyAsync(reference::get).get(5, TimeUnit.SECONDS));
    }
}
