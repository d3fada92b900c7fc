/*
 * Thrown by PoolMap.put when the total or per-key limit is reached.
 */
package net.rim.firefly.pool;

class PoolMapOverCapacityException extends Exception
{

}
