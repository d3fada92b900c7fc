/*
 * Resolves a host name once, at construction, into all its addresses in random order. It then
 * hands out one new non-blocking SocketChannel per address through next, each connecting to the
 * same port. Once every address has been used, next returns null.
 */
package net.rim.firefly;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.nio.channels.SocketChannel;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * A channel provider for clients of the firefly transport.
 * The provider will perform a DNS lookup and extract a list of ip addresses associated
 * with a particular host name.  If it finds multiple ones, it shuffles them.
 * The provider then returns one new non blocking socket channel, connecting to the
 * given port, for every address of the shuffled list.
 */
public class DnsRRSocketChannelProvider implements SocketChannelProvider
{
    /**
     * Advances once per next call and is never reset, so each address is tried at most once per
     * provider.
     */
    private Iterator<InetAddress> _addressIterator;
    private int _port;


    public DnsRRSocketChannelProvider(String host, int port) throws UnknownHostException
    {
        List<InetAddress> addresses = resolveHost(host);
        _addressIterator = addresses.iterator();
        _port = port;
    }


    private List<InetAddress> resolveHost(String host) throws UnknownHostException
    {
        InetAddress[] addressesArray = InetAddress.getAllByName(host);
        // An empty result is treated as an unresolvable host, so the iterator always starts with
        // at least one address.
        if (addressesArray == null || addressesArray.length < 1) throw new UnknownHostException(host);

        List<InetAddress> addresses = new LinkedList<InetAddress>();
        for (InetAddress address : addressesArray) addresses.add(address);

        // For example, addresses A, B and C may come out as C, A, B, so separate providers spread
        // their connections across the addresses.
        if (addresses.size() > 1) Collections.shuffle(addresses);

        return addresses;
    }

    public SocketChannel next() throws IOException
    {
        SocketChannel sChannel = null;

        if (_addressIterator.hasNext())
        {
            InetAddress inetAddress = _addressIterator.next();

            InetSocketAddress iSocketAddress = new InetSocketAddress(inetAddress, _port);

            // transparently provide non blocking sockets back to the client
            try
            {
                sChannel = SocketChannel.open();
                sChannel.configureBlocking(false);
                // In non-blocking mode connect can return before the connection is established;
                // the caller completes it with finishConnect.
                sChannel.connect(iSocketAddress);
            }
            // release the channel opened so far before rethrowing
            catch (IOException e)
            {
                // Closing on failure leaves no open socket behind after a failed configure or
                // connect; close errors are suppressed so the original exception is rethrown.
                if (sChannel != null)
                {
                    try { sChannel.close(); } catch (IOException ce) {}
                }
                throw e;
            }
        }

        return sChannel;
    }
}
