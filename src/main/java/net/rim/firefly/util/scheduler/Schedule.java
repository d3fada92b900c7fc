package net.rim.firefly.util.scheduler;

/**
 * A schedule is an object that can be used to create future events, by invoking
 * its methods. Events are received by a specified <code>ScheduleListener. The
 * operations performed on a schedule are thread safe.
 */

public interface Schedule
{
  /**
   * Starts a future event timer of specified duration. If a previous timer exists, it
   * is canceled.
   * @param delay the timer length.
   */
  
  void scheduleEvent(long delay);

  /**
   * Cancels a pending schedule timer.
   */
  
  void cancelEvent();

  /**
   * Retrieves the <code>ScheduleListener that receives events from this schedule.
   * @return The schedule listener.
   */
  
  ScheduleListener getScheduleListener();
}
