package net.rim.firefly.util.scheduler;

/**
 * Scheduler is used to create schedule objects that receive timed events on
 * specified schedule listeners. Schedulers should be started before use.
 */

public interface Scheduler
{
  /**
   * Starts the scheduler. This method must be called before using
   * the Scheduler.
   */
  
  void start();

  /**
   * Stops the scheduler.
   */
  
  void stop();

  /**
   * Creates a new schedule that receives timer events for the specified
   * <code>ScheduleListener.
   * @param scheduleListener The receiver of schedule events.
   * @return The schedule.
   */
  
  Schedule createSchedule(ScheduleListener scheduleListener);
}
