/*
 * Maps each key to a FIFO list of items and also keeps every item in _orderedItems in insertion
 * order, which is the order of their passivation times, so the oldest item overall comes first.
 * Every mutator keeps both structures in step and drops a key whose list becomes empty. All public
 * methods lock on the map.
 */
package net.rim.firefly.pool;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

class PoolMap<K, V>
{
    private final int _capacityLimit;
    private final int _poolCapacityLimit;
    private final long _ttl;

    private final Map<K, List<PoolMapItem<K, V>>> _itemPoolMap;
    private final List<PoolMapItem<K, V>> _orderedItems;

    PoolMap(int capacityLimit, int poolCapacityLimit, long ttl)
    {
        _capacityLimit = capacityLimit;
        _poolCapacityLimit = poolCapacityLimit;
        _ttl = ttl;
        _itemPoolMap = new HashMap<K, List<PoolMapItem<K, V>>>();
        _orderedItems = new LinkedList<PoolMapItem<K, V>>();
    }

    public synchronized void clear()
    {
        _itemPoolMap.clear();
        _orderedItems.clear();
    }

    public synchronized V remove(K key)
    {
        V value = null;

        List<PoolMapItem<K, V>> itemPool = _itemPoolMap.get(key);
        if (itemPool != null)
        {
            // Takes the item that has waited longest under this key; the same item is then
            // unlinked from _orderedItems by a linear search.
            PoolMapItem<K, V> item = itemPool.remove(0);
            if (itemPool.size() == 0)
            {
                _itemPoolMap.remove(key);
            }
            _orderedItems.remove(item);
            value = item.getValue();
        }
        return value;
    }

    public synchronized void put(K key, V value) throws PoolMapOverCapacityException
    {
        // A per-key limit below 1 makes every put fail. The total limit counts items across all
        // keys.
        if (size() >= _capacityLimit || _poolCapacityLimit < 1)
        {
            throw new PoolMapOverCapacityException();
        }
        List<PoolMapItem<K, V>> itemPool = _itemPoolMap.get(key);
        if (itemPool == null)
        {
            itemPool = new LinkedList<PoolMapItem<K, V>>();
            _itemPoolMap.put(key, itemPool);
        }
        // A new empty list reaches this point only when the limit is at least 1, so a rejected put
        // never leaves an empty list in the map.
        if (itemPool.size() >= _poolCapacityLimit)
        {
            throw new PoolMapOverCapacityException();
        }
        PoolMapItem<K, V> item = new PoolMapItem<K, V>(key, value);
        itemPool.add(item);
        _orderedItems.add(item);
    }

    public synchronized Set<V> removeAll()
    {
        Set<V> all = new HashSet<V>();

        for (PoolMapItem<K, V> item : _orderedItems)
        {
            all.add(item.getValue());
        }
        clear();
        return all;
    }

    public synchronized Set<V> removeExpired(long currentTime)
    {
        Set<V> expired = new HashSet<V>();
        // Stops at the first live item: items were added in time order, so everything after it is
        // younger and also live.
        while (_orderedItems.size() > 0)
        {
            PoolMapItem<K, V> item = _orderedItems.get(0);
            if (item.expired(currentTime))
            {
                remove(0);
                expired.add(item.getValue());
            }
            else
            {
                break;
            }
        }
        return expired;
    }

    /**
     * Called only from removeExpired, which already holds the map's lock.
     */
    private void remove(int index)
    {
        if (_orderedItems.size() > index)
        {
            PoolMapItem<K, V> item = _orderedItems.remove(index);
            K key = item.getKey();
            List<PoolMapItem<K, V>> itemPool = _itemPoolMap.get(key);
            if (itemPool != null)
            {
                itemPool.remove(item);
                if (itemPool.size() == 0)
                {
                    _itemPoolMap.remove(key);
                }
            }
        }
    }

    public synchronized int size()
    {
        return _orderedItems.size();
    }

    private class PoolMapItem<K, V>
    {
        private final K _key;
        private final V _value;
        private final long _passivationTime;

        public PoolMapItem(K key, V value)
        {
            _key = key;
            _value = value;
            _passivationTime = System.currentTimeMillis();
        }

        public K getKey()
        {
            return _key;
        }

        public V getValue()
        {
            return _value;
        }

        /**
         * An item expires strictly after the time-to-live: passivated at 1000 with a ttl of 500,
         * it is live at 1500 and expired at 1501.
         */
        public boolean expired(long currentTime)
        {
            return currentTime > _passivationTime + _ttl;
        }
    }
}
