/*
 * Checked exception from PoolableChannelBuilder that carries the underlying failure, which
 * getTargetException returns to ChannelPool callers.
 */
package net.rim.firefly.pool;

public class PoolableChannelBuilderException extends Exception
{
    private final Throwable _targetException;

    public PoolableChannelBuilderException(Throwable targetException)
    {
        _targetException = targetException;
    }

    public Throwable getTargetException()
    {
        return _targetException;
    }
}
