/*
 * Implements Scheduler on one java.util.Timer created by start and cancelled by stop. Each
 * ScheduleImpl keeps at most one pending TimerTask that calls its listener, and schedules onto the
 * enclosing scheduler's current timer, so start must precede scheduleEvent.
 */
package net.rim.firefly.util.scheduler;

import java.util.Timer;
import java.util.TimerTask;

/**
 * This implementation of a scheduler uses a java.util.Timer to create schedule events.
 */

class TimerScheduler implements Scheduler
{
  private Timer _timer;
  private boolean _running;
  private final String _name;

  TimerScheduler(String name)
  {
    _name = name;
    _running = false;
  }

  /**
   * Starts the scheduler.
   */
  
  public synchronized void start()
  {
    if (!_running)
    {
      _running = true;
      // A new Timer with its own thread is made on each start, since a cancelled Timer cannot take
      // further tasks.
      _timer = new Timer("Scheduler timer:" + _name);
    }
  }

  /**
   * Stops the scheduler.
   */
  
  public synchronized void stop()
  {
    if (_running)
    {
      _running = false;
      _timer.cancel();
    }
  }

  /**
   * Creates a new schedule that sends timer events to the <code>scheduleListener.
   * @param scheduleListener The receiver of schedule events.
   * @return The schedule.
   */
  
  public Schedule createSchedule(ScheduleListener scheduleListener)
  {
    return new ScheduleImpl(scheduleListener);
  }

  private class ScheduleImpl implements Schedule
  {
    private final ScheduleListener _scheduleListener;
    private ScheduleEventTask _scheduleEventTask;

    private ScheduleImpl(ScheduleListener scheduleListener)
    {
      if (scheduleListener == null)
        throw new IllegalArgumentException();

      _scheduleListener = scheduleListener;
    }

    public synchronized void scheduleEvent(long delay)
    {
      // Cancelling the previous task first means only the latest delay fires, e.g. scheduling 500
      // then 100 yields one event after 100 ms.
      if (_scheduleEventTask != null)
        _scheduleEventTask.cancel();

      _scheduleEventTask = new ScheduleEventTask();
      
      // The timer is read under the scheduler's lock, as start and stop write it.
      synchronized (TimerScheduler.this)
      {
        _timer.schedule(_scheduleEventTask, delay);
      }
    }

   
    public synchronized void cancelEvent()
    {
      if (_scheduleEventTask != null)
      {
        _scheduleEventTask.cancel();
        _scheduleEventTask = null;
      }
    }

 
    public ScheduleListener getScheduleListener()
    {
      return _scheduleListener;
    }

    private class ScheduleEventTask extends TimerTask
    {
      
      public void run()
      {
        // Runs on the Timer's single thread, so a slow listener delays every other schedule of
        // this scheduler. A throwing listener is ignored, since it would end that thread and
        // cancel the Timer for every schedule.
        try
        {
          _scheduleListener.receiveScheduleEvent();
        }
        catch (Throwable t)
        {
        }
      }
    }
  }
}
