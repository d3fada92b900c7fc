/*
 * Wraps a SocketChannel so every operation runs under this object's monitor, making reads, writes,
 * close and status queries mutually exclusive across threads. A _closed flag records closing
 * through this wrapper separately from the socket's own open state, and getLock exposes the
 * monitor so callers can group several calls atomically.
 */
package net.rim.firefly;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

/**
A thread safe wrapper around a java socket channel.
<p>
IOChannel is thread-safe for multithreaded access.
Reads and writes are mutually exclusive.

*/
public class IOChannel
{
	private final SocketChannel _sChannel;
	/**
	 * Set only after the underlying close succeeds; if close throws, the flag stays false and a
	 * later call tries again.
	 */
	private boolean _closed;
	
	
	public IOChannel(SocketChannel sChannel)
	{
		_sChannel = sChannel;
		_closed = false;
	}

	
	/**
	Call to write some bytes from a <code>ByteBuffer</code>.
	See <code>SocketChannel.write(ByteBuffer)</code>.
	*/
	public synchronized int write(ByteBuffer buffer) throws IOException
	{
		// In non-blocking mode this may write fewer bytes than remain, including zero; the buffer
		// position shows how far it got.
		return _sChannel.write(buffer);
	}

	
	/**
	Call to read some bytes into a byte buffer.
	See <code>SocketChannel.read(ByteBuffer)</code>.
	*/
	public synchronized int read(ByteBuffer buffer) throws IOException
	{
		return _sChannel.read(buffer);
	}

	
	/**
	Close the underlying java socket channel.  The call is idempotent.
	*/
	public synchronized void close() throws IOException
	{
		if (!_closed)
		{
			_sChannel.close();
			_closed = true;
		}
	}

	
	/**
	The channel is inactive if it has been closed or if its socket is closed.
	*/
	public synchronized boolean isActive()
	{
		// False when closed through this wrapper, and also when the channel was closed by other
		// means, such as through getSocketChannel.
		return (!_closed && _sChannel.isOpen());
	}

	
	/**
	See <code>SocketChannel.finishConnect()</code>
	*/
	public synchronized boolean finishConnect() throws IOException
	{
		return _sChannel.finishConnect();
	}

	
	/**
	See <code>SocketChannel.socket().getInetAddress()</code>
	*/
	public synchronized InetAddress getRemoteAddress()
	{
		return _sChannel.socket().getInetAddress();
	}

	
	/**
	See <code>SocketChannel.socket().getPort()</code>
	*/
	public synchronized int getRemotePort()
	{
		return _sChannel.socket().getPort();
	}

	
	/**
	Returns the closed state of the channel
	 */
	public synchronized boolean isClosed()
	{
		return _closed;
	}

	
	/**
	See <code>SocketChannel.isConnected</code>.
	 */
	public synchronized boolean isConnected()
	{
		return _sChannel.isConnected();
	}

	
	/**
	Returns the identity of the channel object used as lock.
	<P>
	This is the same monitor the synchronized methods of this class use,
	so several operations can be grouped atomically by synchronizing on it.
	 */
	public Object getLock()
	{
		return this;
	}


	/**
	Returns the underlying socket channel
	 */
	public synchronized SocketChannel getSocketChannel()
	{
		// Calls made directly on the returned channel do not take this object's monitor.
		return _sChannel;
	}
	
	
}// ....end of class IOChannel
