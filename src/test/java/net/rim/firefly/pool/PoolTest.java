/*
 * Exercises PoolMap's per-key and total limits and its expiry, then ChannelPool's handling of
 * inactive channels and of its own destruction. TestChannel stores its key, can be switched
 * inactive and records whether destroy was called, so the test can see what the pool did to each
 * channel.
 */
package net.rim.firefly.pool;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;

public class PoolTest
{
    private static class TestChannel implements PoolableChannel
    {
        private String _key;
        boolean _active = true;
        boolean _destroyed;

        public String getKey()
        {
            return _key;
        }

        public void setKey(String key)
        {
            _key = key;
        }

        public boolean isActive()
        {
            return _active;
        }

        public void destroy()
        {
            _destroyed = true;
        }
    }

    @Test
    public void poolMapHoldsItsCapacitiesAndExpiresOldestFirst() throws Exception
    {
        // Each key takes two entries and the map three in all, so the third a and then c are
        // refused.
        PoolMap<String, String> map = new PoolMap<String, String>(3, 2, 1000);
        map.put("a", "a1");
        map.put("a", "a2");
        try
        {
            map.put("a", "a3");
            fail();
        }
        catch (PoolMapOverCapacityException e)
        {
        }
        map.put("b", "b1");
        try
        {
            map.put("c", "c1");
            fail();
        }
        catch (PoolMapOverCapacityException e)
        {
        }
        // remove gives back the oldest entry for the key, a1.
        assertEquals("a1", map.remove("a"));
        map.put("a", "a3");
        long now = System.currentTimeMillis();
        assertTrue(map.removeExpired(now).isEmpty());
        // At the current time nothing has expired; five seconds on, all three entries go.
        assertEquals(new HashSet<String>(Arrays.asList("a2", "b1", "a3")), map.removeExpired(now + 5000));
        assertNull(map.remove("a"));
        assertEquals(0, map.size());
    }

    @Test
    public void channelPoolSkipsAndDestroysInactiveChannels() throws Exception
    {
        TestChannel built = new TestChannel();
        ChannelPool pool = new ChannelPool(10, 10, 60000, (url, key, usePool) -> built);
        TestChannel stale = new TestChannel();
        TestChannel live = new TestChannel();
        stale.setKey("k");
        live.setKey("k");
        pool.returnChannel(stale);
        pool.returnChannel(live);
        stale._active = false;
        // The inactive channel is destroyed and skipped, so live is handed out.
        assertSame(live, pool.borrowChannel(null, "k", true));
        assertTrue(stale._destroyed);
        // With no pooled channel left for the key, the factory's channel is returned and given the
        // requested key.
        assertSame(built, pool.borrowChannel(null, "k", true));
        assertEquals("k", built.getKey());

        pool.returnChannel(live);
        // Destroying the pool destroys the channels it holds, and a channel returned afterwards is
        // destroyed at once.
        pool.destroy();
        assertTrue(live._destroyed);
        TestChannel late = new TestChannel();
        pool.returnChannel(late);
        assertTrue(late._destroyed);
    }
}
