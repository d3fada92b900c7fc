/*
 * Wraps the failure behind a refused thread allocation so callers can inspect it through getCause.
 */
package net.rim.firefly.thread;

/**
 * Throwable by thread allocators when a error occurs while allocating a thread
 * or adding a task to a thread pool.
 */

public class ThreadAllocationException extends Exception
{
  private Throwable _cause;

  /**
   * Constructs a new <code>ThreadAllocationException</code>.
   * @param cause
   */
  
  ThreadAllocationException(Throwable cause)
  {
    // Kept in a private field, which the overridden getCause returns.
    _cause = cause;
  }

  /**
   * Returns the exception's cause.
   * @return The cause.
   */
  
  public Throwable getCause()
  {
    return _cause;
  }
}
