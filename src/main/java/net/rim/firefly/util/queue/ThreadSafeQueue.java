/*
 * Bounded FIFO over a fixed circular array: enqueue writes at _tail, dequeue reads at _head, both
 * wrapping modulo the capacity, with _size telling full from empty since _head equals _tail in
 * both cases. Every method is synchronized on the queue.
 */
package net.rim.firefly.util.queue;

/**
 * Represents a thread-safe queue.
 */

public class ThreadSafeQueue<T>
{
  private Object[] _objects;
  private int _head;
  private int _tail;
  private int _size;

  /**
   * Constructs a new thread-safe queue, specifying the maximum
   * size of the queue.
   * @param maxSize The maximum size of the queue.
   */
  
  public ThreadSafeQueue(int maxSize)
  {
    _size = 0;
    _head = 0;
    _tail = 0;

    // Capacity is at least one; e.g. maxSize 0 gives a one-slot queue.
    _objects = new Object[maxSize > 0 ? maxSize : 1];
  }

  /**
   * Queues a client request.
   * @param object The client request.
   * @throws QueueOverflowException when the queue is full.
   */
  
  public synchronized void enqueue(T object) throws QueueOverflowException
  {
    if (_size >= _objects.length)
      throw new QueueOverflowException();

    _objects[_tail] = object;
    // With capacity 3 and _tail 2, the next write index wraps to 0.
    _tail = (_tail + 1) % _objects.length;
    _size++;
  }

  /**
   * Dequeues a client request.
   * @return The client request, or null if the queue is empty.
   */
  
  public synchronized T dequeue()
  {
    T object;

    // Returns null at once instead of blocking; callers such as ThreadPool arrange their own
    // waiting.
    if (_size == 0)
    {
      object = null;
    }
    else
    {
      object = (T)_objects[_head];

      // Clearing the slot drops the queue's reference to the returned object.
      _objects[_head] = null;
      _head = (_head + 1) % _objects.length;
      _size--;
    }

    return object;
  }
  
  /**
   * Retrieves a handle to the client request at the head of
   * the queue, without removing it from the queue.
   * @return If the queue is not empty, the client request. If it is, null.
   */
  
  public synchronized Object peek()
  {
    Object object;
    
    if (_size == 0)
      object = null;
    else
      object = _objects[_head];

    return object;
  }

  /**
   * Determines whether the queue is empty.
   * @return True if the queue is empty, false otherwise.
   */
  
  public synchronized boolean isEmpty()
  {
    return (_size == 0);
  }
}
