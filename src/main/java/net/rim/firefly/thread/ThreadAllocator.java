package net.rim.firefly.thread;

/**
 * Implemented by thread allocators to specify methods by which
 * a new thread can be allocated.
 */

public interface ThreadAllocator
{
  /**
   * Allocates a thread, specifying a runnable to execute, or adds a job
   * to a thread pool whose threads execute runnables. The allocation may be
   * performed asynchronously.
   * @param job A job to execute.
   * @throws ThreadAllocationException if the thread cannot be allocated.
   */
  
  void allocateThread(Runnable job) throws ThreadAllocationException;
}
