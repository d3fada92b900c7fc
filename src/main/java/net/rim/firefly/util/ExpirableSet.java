/*
 * Tracks values with absolute expiry times in two indexes kept in step: a TreeMap from expiry to
 * the values due then, earliest first, and a HashMap from value to its expiry for direct removal.
 * Every public method is synchronized, and update and removeExpired reuse put and remove so both
 * maps change together.
 */
package net.rim.firefly.util;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * A Set of elements, each of which has an associated expiry. Elements may be
 * stored in the set along with an expiry time, after which they are removed
 * from the set by <code>removeExpired()</code>.
 */

public class ExpirableSet<V>
{
  private final SortedMap<Long, Set<V>> _expiryToValuesMap;
  private final Map<V, Long> _valueToExpiryMap;

  /**
   * Constructs a new ExpirableSet.
   */
  
  public ExpirableSet()
  {
    _expiryToValuesMap = new TreeMap<Long, Set<V>>();
    _valueToExpiryMap = new HashMap<V, Long>();
  }
  
  /**
   * Puts a value into the set with a specified expiration time. A value should be stored
   * only once. To update the expiry of an existing value, use <code>ExpirableSet.update().
   * @param expiry The absolute time at which the value expires.
   * @param value The value with a predefined expiry.
   */
  
  public synchronized void put(long expiry, V value)
  {
    Set<V> values = _expiryToValuesMap.get(expiry);
    
    if (values == null)
    {
      values = new HashSet<V>();
      _expiryToValuesMap.put(expiry, values);
    }
    
    values.add(value);

    // The value must not already be present: its old expiry here would be overwritten while it
    // stayed in the old bucket, which is why update calls remove before put.
    _valueToExpiryMap.put(value, expiry);
  }

  /**
   * Replaces the expiry of the specified value.
   * @param expiry The new expiry time of the value.
   * @param value The value.
   */
  
  public synchronized void update(long expiry, V value)
  {
    remove(value);
    put(expiry, value);
  }
  
  /**
   * Removes the specified value, if it is stored in the set.
   * @param value The value to remove.
   */
  
  public synchronized void remove(V value)
  {
    Long expiry = _valueToExpiryMap.remove(value);

    if (expiry != null)
    {
      Set<V> values = _expiryToValuesMap.get(expiry);

      if (values != null)
      {
        values.remove(value);

        if (values.size() == 0)
          _expiryToValuesMap.remove(expiry);
      }
    }
  }

  /**
   * Removes all expired values from the set, and returns them.
   * @return the expired values
   */
  
  public synchronized Set<V> removeExpired()
  {
    Set<V> expiredValues = new HashSet<V>();
    
    long currentTime = System.currentTimeMillis();

    // Keys iterate in ascending order, so the loop stops at the first expiry not yet passed; e.g.
    // at time 100, buckets 50 and 99 are collected and bucket 100 stops it.
    for (long expiry : _expiryToValuesMap.keySet())
    {
      if (currentTime <= expiry)
        break;

      expiredValues.addAll(_expiryToValuesMap.get(expiry));
    }

    // Removal runs after the loop because removing inside it would change the TreeMap being
    // iterated.
    for (V expiredValue : expiredValues)
      remove(expiredValue);

    return expiredValues;
  }
}
