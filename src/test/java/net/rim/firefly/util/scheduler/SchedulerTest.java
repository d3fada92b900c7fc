/*
 * Starts a timer scheduler and checks that a schedule fires once after its delay, that
 * rescheduling replaces a pending event, that cancelling drops it, and that a throwing listener
 * does not stop later events.
 */
package net.rim.firefly.util.scheduler;

import static org.junit.Assert.*;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class SchedulerTest
{
    @Test
    public void eventFiresOnceAndIsReplacedOrCancelled() throws Exception
    {
        LinkedBlockingQueue<Long> fired = new LinkedBlockingQueue<Long>();
        Scheduler scheduler = SchedulerFactory.createTimerScheduler("test");
        scheduler.start();
        try
        {
            Schedule schedule = scheduler.createSchedule(() -> fired.add(System.nanoTime()));
            long start = System.nanoTime();
            schedule.scheduleEvent(100);
            Long first = fired.poll(5, TimeUnit.SECONDS);
            assertNotNull(first);
            // The check allows the event to come up to 10 ms short of the 100 ms delay.
            assertTrue(first - start >= TimeUnit.MILLISECONDS.toNanos(90));

            schedule.scheduleEvent(50);
            schedule.scheduleEvent(100);
            assertNotNull(fired.poll(5, TimeUnit.SECONDS));

            schedule.scheduleEvent(50);
            schedule.cancelEvent();
            Schedule marker = scheduler.createSchedule(() -> fired.add(-1L));
            marker.scheduleEvent(300);
            // The marker fires at 300 ms; a cancelled event or a second firing of the replaced one
            // would arrive first and fail this check.
            assertEquals(Long.valueOf(-1), fired.poll(5, TimeUnit.SECONDS));
            assertTrue(fired.isEmpty());

            // A listener that throws leaves the scheduler working for every schedule.
            scheduler.createSchedule(() -> {
                fired.add(-2L);
                throw new IllegalStateException("listener");
            }).scheduleEvent(0);
            assertEquals(Long.valueOf(-2), fired.poll(5, TimeUnit.SECONDS));
            schedule.scheduleEvent(10);
            assertNotNull(fired.poll(5, TimeUnit.SECONDS));
        }
        finally
        {
            // Stopping in finally shuts the scheduler down even when an assertion fails.
            scheduler.stop();
        }
    }
}
