/*
 * Fills ThreadPool's workers and queue, repeats a hand-off between one worker and a one-slot queue
 * many times, and checks ThreadSafeQueue's order and bound. Every wait is capped at five seconds,
 * so a lost job fails an assertion instead of hanging the test.
 */
package net.rim.firefly.thread;

import static org.junit.Assert.*;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import net.rim.firefly.util.queue.ThreadSafeQueue;

import org.junit.Test;

public class ThreadPoolTest
{
    @Test
    public void runsJobsOnWorkersAndRefusesWhenTheQueueIsFull() throws Exception
    {
        // Two workers and two queue slots: two blocking jobs hold both workers, two more fill the
        // queue and a fifth is refused.
        ThreadAllocator pool = new ThreadPool("test", 2, 2);
        CountDownLatch release = new CountDownLatch(1);
        CountDownLatch running = new CountDownLatch(2);
        Runnable blocked = () -> {
            running.countDown();
            try
            {
                release.await(5, TimeUnit.SECONDS);
            }
            catch (InterruptedException e)
            {
            }
        };
        CountDownLatch queued = new CountDownLatch(2);
        try
        {
            pool.allocateThread(blocked);
            pool.allocateThread(blocked);
            // Waiting until both jobs run means the next two go to the queue, not to a free
            // worker.
            assertTrue(running.await(5, TimeUnit.SECONDS));
            pool.allocateThread(queued::countDown);
            pool.allocateThread(queued::countDown);
            try
            {
                pool.allocateThread(() -> {});
                fail();
            }
            catch (ThreadAllocationException e)
            {
            }
            release.countDown();
            assertTrue(queued.await(5, TimeUnit.SECONDS));
        }
        finally
        {
            // Counting down again does no harm after success and frees the workers if an assertion
            // failed before the first release.
            release.countDown();
            ((ThreadPool) pool).destroy();
        }
    }

    @Test
    public void aJobQueuedWhileTheWorkerTurnsIdleStillRuns() throws Exception
    {
        ThreadPool pool = new ThreadPool("wakeup", 1, 1);
        try
        {
            for (int i = 0; i < 20000; i++)
            {
                CountDownLatch ran = new CountDownLatch(1);
                // The job lingers a varying few microseconds after it is seen to run, so the next
                // job is queued at varying points of the worker's return to idle.
                long linger = (i % 64) * 1000L;
                // The linger runs from 0 to 63 µs; i = 70, for example, spins for 6 * 1000 = 6000
                // ns.
                pool.allocateThread(() -> {
                    ran.countDown();
                    for (long end = System.nanoTime() + linger; System.nanoTime() < end; )
                    {
                    }
                });
                // A job left in the queue without the worker waking for it would make this wait
                // time out.
                assertTrue("job " + i + " waited", ran.await(5, TimeUnit.SECONDS));
            }
        }
        finally
        {
            pool.destroy();
        }
    }

    @Test
    public void queueIsFirstInFirstOutWithinItsSize() throws Exception
    {
        ThreadSafeQueue<String> queue = new ThreadSafeQueue<String>(2);
        queue.enqueue("a");
        queue.enqueue("b");
        try
        {
            queue.enqueue("c");
            fail();
        }
        catch (net.rim.firefly.util.queue.QueueOverflowException e)
        {
        }
        assertEquals("a", queue.dequeue());
        // Taking a out frees a slot, so c fits behind b; the empty queue then yields null instead
        // of blocking.
        queue.enqueue("c");
        assertEquals("b", queue.dequeue());
        assertEquals("c", queue.dequeue());
        assertNull(queue.dequeue());
    }
}
