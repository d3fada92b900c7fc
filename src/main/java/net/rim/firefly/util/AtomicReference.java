/*
 * Holds one reference behind a ReentrantReadWriteLock; get goes through the read lock, while set
 * and the external lock/unlock pair go through the write lock, so callers can bracket several
 * calls with lock and unlock and no other thread reads or writes in between.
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
    _lock.writeLock().lock();
    _reference = reference;
    _lock.writeLock().unlock();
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
   * this method is locked for exclusive access. It should be unlocked by a call to <code>unlock(),
   * in a <code>finally</code> block to ensure that it is unlocked before continuing.
   */
  
  public void lock()
  {
    // The write lock is reentrant, and its holder may also take the read lock, so a thread
    // holding it may still call get and set; each lock must be matched by exactly one unlock or
    // the hold count stays raised.
    _lock.writeLock().lock();
  }

  /**
   * Releases the lock on the AtomicReference.
   */
  
  public void unlock()
  {
    _lock.writeLock().unlock();
  }
}
