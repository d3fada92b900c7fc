package net.rim.firefly.util.scheduler;

/**
 * A callback object that receives timer events from a matching schedule object.
 */

public interface ScheduleListener
{
  /**
   * Instructs a receiving object to process a schedule event. The object should
   * be processed quickly to ensure the accuracy of future timer events. The
   * implementation of this method must be thread safe.
   */
  
  void receiveScheduleEvent();
}
