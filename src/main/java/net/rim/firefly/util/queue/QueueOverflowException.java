package net.rim.firefly.util.queue;

/**
 * This exception is thrown by a queue when a request is enqueued but the
 * queue is full.
 */

public class QueueOverflowException extends Exception
{
  /**
   * Constructs a new <code>QueueOverflowException</code>.
   */
  
  QueueOverflowException()
  {
  }
}
