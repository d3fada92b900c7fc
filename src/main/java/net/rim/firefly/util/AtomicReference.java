/*
 * Holds one reference behind a ReentrantReadWriteLock; set, get and the external lock/unlock pair
 * all go through the read lock, so callers can bracket several calls with lock and unlock.
 */
package net.rim.firefly.util;

import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Exposes atomic operations for certain variables.
 */

public class AtomicReference<T>
{
  private final ReadWriteLock _lock;
  private T _reference;

  /**
   * Constructs a new AtomicReference
   * @param reference The reference to be wrapped.
   */
  
  public AtomicReference(T reference)
  {
    super();

    _lock = new ReentrantReadWriteLock();
    _reference = reference;
  }

  /**
   * Changes the reference that the object is currently holding.
   * @param reference The new reference.
   */
  
  public void set(T reference)
  {
    _lock.readLock().lock();
    _reference = reference;
    _lock.readLock().unlock();
  }

  /**
   * Retrieves the reference the object is currently holding.
   * @return The reference the object is holding.
   */
  
  public T get()
  {
    T reference;

    _lock.readLock().lock();
    reference = _reference;
    _lock.readLock().unlock();

    // Returns the value read while locked, after the lock is released.
    return reference;
  }

  /**
   * Acquires a lock to modify the object or execute a method on it. The object which called
   * this method is locked for read access. It should be unlocked by a call to <code>unlock(),
   * in a <code>finally</code> block to ensure that it is unlocked before continuing.
   */
  
  public void lock()
  {
    // The read lock is reentrant, so a thread holding it may still call get and set; each lock
    // must be matched by exactly one unlock or the hold count stays raised.
    _lock.readLock().lock();
  }

  /**
   * Releases the read lock on the AtomicReference.
   */
  
  public void unlock()
  {
    _lock.readLock().unlock();
  }
}
