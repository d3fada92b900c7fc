/*
 * Runs submitted Runnables on a fixed set of worker threads started by the constructor.
 * allocateThread puts each job on a bounded ThreadSafeQueue and wakes one waiting worker; each
 * worker loops in run, taking jobs and waiting on the pool's monitor when the queue is empty. That
 * monitor guards the idle count and the stop flag, which destroy sets before waking and joining
 * every worker.
 */
package net.rim.firefly.thread;

import net.rim.firefly.util.queue.QueueOverflowException;
import net.rim.firefly.util.queue.ThreadSafeQueue;

/**
 * Provides methods to execute threads and handler to handler worker threads
 * in a thread pool.
 */

public class ThreadPool implements ThreadAllocator, Runnable
{
  /**
   * Number of workers currently blocked in wait; allocateThread notifies only when this is above
   * zero.
   */
  private int _numIdlingThreads;
  private boolean _stopping;
  private Thread[] _threads;

  // Used to queue up client requests while the new thread is being allocated.
  private ThreadSafeQueue<Runnable> _taskQueue;

  /**
   * Creates a new ThreadPool with a specified number of threads and the maximum length
   * of a queue for client requests that are pending execution. 
   * @param name The name of the thread pool.
   * @param numThreads The number of threads to use.
   * @param taskQueueSize The maximum length of a queue for client requests that are pending execution. 
   */
  
  public ThreadPool(String name, int numThreads, int taskQueueSize)
  {
    _numIdlingThreads = 0;
    _stopping = false;

    _taskQueue = new ThreadSafeQueue<Runnable>(taskQueueSize);

    // A non-positive count still yields one worker, e.g. numThreads 0 gives a single thread.
    _threads = new Thread[numThreads > 0 ? numThreads : 1];
    
    for (int i = 0; i < _threads.length; i++)
    {
      _threads[i] = new Thread(this);
      _threads[i].setName("Thread Pool thread #" + i + ":" + name);
      _threads[i].start();
    }
  }

  /**
   * Adds a job to the thread pool work queue. If there are no threads available,
   * and the job queue is full, an exception is thrown.
   * @param job A job for the thread to execute.
   * @throws ThreadAllocationException if the thread cannot be allocated.
   */
  
  public void allocateThread(Runnable job) throws ThreadAllocationException
  {
    try
    {
      _taskQueue.enqueue(job);
    }
    catch (QueueOverflowException e)
    {
      // A full queue reaches the caller as an allocation failure carrying the overflow exception.
      throw new ThreadAllocationException(e);
    }

    synchronized (this)
    {
      if (_numIdlingThreads > 0)
        notify();
    }
  }

  /**
   * Destroys the thread pool and clears its work queue.
   */
  
  public void destroy()
  {
    synchronized (this)
    {
      _stopping = true;
      
      notifyAll();
    }

    for (int i = 0; i < _threads.length; i++)
    {
      try
      {
        _threads[i].join();
      }
      catch (InterruptedException e)
      {
      }
    }
  }

  // For worker thread pool threads.
  
  public void run()
  {
    Runnable task;

    while (true)
    {
      task = _taskQueue.dequeue();

      if (task == null)
      {
        synchronized (this)
        {
          // Checked under the monitor so a worker does not start waiting after destroy has already
          // issued notifyAll, nor after a job was queued once its dequeue found none: that job's
          // allocateThread saw no idle worker and sent no notify.
          if (!_stopping && _taskQueue.isEmpty())
          {
            _numIdlingThreads++;

            try
            {
              wait();
            }
            catch (InterruptedException e)
            {
            }

            _numIdlingThreads--;
          }
        }
      }
      else
      {
        // Any uncaught exception will halt the thread.
        
        try
        {
          task.run();
        }
        catch (Throwable t)
        {
        }
      }

      // Workers leave only here, after a wait or a finished task, so a stop request is seen once
      // the current job completes.
      synchronized (this)
      {
        if (_stopping)
          break;
      }
    }
  }
}
