/*
 * Static factory, with a private constructor, that hands out TimerScheduler instances by name;
 * each call makes a new one.
 */
package net.rim.firefly.util.scheduler;

/**
 * Creates schedulers based on a specified implementation of java.util.Timer.
 */

public class SchedulerFactory
{
  private SchedulerFactory()
  {
  }

  /**
   * Creates a new scheduler based on java.util.Timer.
   * @param name The name of this scheduler.
   * @return The scheduler.
   */
  
  public static Scheduler createTimerScheduler(String name)
  {
    return new TimerScheduler(name);
  }
}
