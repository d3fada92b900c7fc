/*
 * Exercises the non-blocking transport under the HTTP layer with a Server that gives each
 * connection an EchoController, a Client driving a LineClient, and a bare Dispatcher. Each test
 * starts from the TransportConfiguration built in configure and may change it before calling
 * startServer, since the server and client are built from that configuration. The lifecycle
 * listener and the volatile _reject flag are shared with the transport threads. The tests
 * therefore watch channel starts and destroys through an atomic counter and a latch. stop shuts
 * down whichever of server and client a test created.
 */
package net.rim.firefly;

import static net.rim.firefly.http.HttpTests.LOOPBACK;
import static net.rim.firefly.http.HttpTests.freePort;
import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import net.rim.firefly.http.HttpTests;

public class TransportTest
{

    /** Reads a line, answers "echo " and the line, and reads the next one. */
    static class EchoController implements Controller
    {
        /**
         * Holds the current line, newline included, across read calls until process turns it into
         * a reply.
         */
        private final StringBuilder _line = new StringBuilder();
        private ByteBuffer _out;

        public ControllerState init()
        {
            return ControllerState.READING;
        }

        /**
         * Each byte becomes one char, so only single-byte text echoes intact. Returning PROCESSING
         * at the first newline leaves any later bytes in the buffer. At end of stream without a
         * newline the channel completes and the partial line gets no answer.
         */
        public ControllerState read(ByteBuffer buffer, boolean eof)
        {
            while (buffer.hasRemaining())
            {
                char c = (char) buffer.get();
                _line.append(c);
                if (c == '\n')
                {
                    return ControllerState.PROCESSING;
                }
            }
            return eof ? ControllerState.COMPLETE : ControllerState.READING;
        }

        public ControllerState process()
        {
            // The line keeps its newline, so "one\n" becomes "echo one\n" and the peer reads back
            // exactly one line.
            _out = ByteBuffer.wrap(("echo " + _line).getBytes());
            _line.setLength(0);
            return ControllerState.WRITING;
        }

        public ControllerState write(ByteBuffer buffer)
        {
            // Copies only what fits, so a long reply takes several write calls in WRITING. Once
            // _out is drained the controller goes back to reading the next line on the same
            // connection.
            while (_out.hasRemaining() && buffer.hasRemaining())
            {
                buffer.put(_out.get());
            }
            return _out.hasRemaining() ? ControllerState.WRITING : ControllerState.READING;
        }

        public ControllerState resume()
        {
            return ControllerState.READING;
        }

        public void onError(Throwable t)
        {
        }
    }

    /** Waits suspended until resumed, then sends a line and completes with the reply or the error. */
    static class LineClient extends CompletableFuture<String> implements Controller
    {
        /**
         * The whole request line is put into the transport's buffer in a single write call.
         */
        private final ByteBuffer _out = ByteBuffer.wrap("hello\n".getBytes());
        private final StringBuilder _in = new StringBuilder();

        public ControllerState init()
        {
            // Starting suspended keeps the channel idle after openChannel until Channel.resume,
            // which the tests check with isDone before resuming.
            return ControllerState.SUSPENDED;
        }

        public ControllerState resume()
        {
            return ControllerState.WRITING;
        }

        public ControllerState write(ByteBuffer buffer)
        {
            buffer.put(_out);
            return ControllerState.READING;
        }

        public ControllerState read(ByteBuffer buffer, boolean eof)
        {
            while (buffer.hasRemaining())
            {
                _in.append((char) buffer.get());
            }
            // The reply may arrive over several reads, so the collected text is checked for the
            // newline each time. Completing the future is what releases get in the tests.
            if (_in.toString().endsWith("\n"))
            {
                complete(_in.toString());
                return ControllerState.COMPLETE;
            }
            return eof ? ControllerState.COMPLETE : ControllerState.READING;
        }

        public ControllerState process()
        {
            return ControllerState.READING;
        }

        public void onError(Throwable t)
        {
            // Transport errors such as connect or I/O timeouts reach the waiting test as the cause
            // of an ExecutionException.
            completeExceptionally(t);
        }
    }

    /**
     * Counts channels the server started; a rejected connection must not add to it.
     */
    private final AtomicInteger _started = new AtomicInteger();
    /**
     * Released by the first destroyed channel, so a test can wait until the server has torn down a
     * closed connection.
     */
    private final CountDownLatch _destroyed = new CountDownLatch(1);
    /**
     * Read by the acceptor filter on a transport thread, hence volatile. The tests expect a true
     * result to turn a new connection away.
     */
    private volatile boolean _reject;
    private TransportConfiguration _configuration;
    private Server _server;
    private int _port;
    private Client _client;

    @Before
    public void configure() throws Exception
    {
        _configuration = new TransportConfiguration();
        _configuration.setAcceptorFilter(address -> _reject);
        _configuration.setChannelLifecycleListener(new ChannelLifecycleListener()
        {
            public void channelStarted()
            {
                _started.incrementAndGet();
            }

            public void channelDestroyed()
            {
                _destroyed.countDown();
            }
        });
    }

    private void startServer() throws Exception
    {
        // Every connection gets its own EchoController, so line buffers are never shared between
        // sockets.
        _server = new Server(channel -> new EchoController(), _configuration);
        // HttpTests.start returns the port the server listens on, which every socket in these
        // tests connects to.
        _port = HttpTests.start(_server);
    }

    @After
    public void stop()
    {
        // Not every test creates a client or a server, and a test that fails early leaves them
        // null.
        if (_client != null)
        {
            _client.stop(5000);
        }
        if (_server != null)
        {
            _server.stop(5000);
        }
    }

    private static String echo(Socket socket, String line) throws Exception
    {
        // The timeout turns a missing reply into a failure instead of a hang. readLine strips the
        // newline, so expected strings have none.
        socket.setSoTimeout(5000);
        socket.getOutputStream().write((line + "\n").getBytes());
        return new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine();
    }

    @Test
    public void serverDrivesControllersFiltersAndReportsLifecycle() throws Exception
    {
        startServer();
        try (Socket socket = new Socket(LOOPBACK, _port))
        {
            // Two lines on one socket show the controller cycles back to READING after each reply.
            assertEquals("echo one", echo(socket, "one"));
            assertEquals("echo two", echo(socket, "two"));
        }
        // Closing the socket must make the server destroy that channel within five seconds.
        assertTrue(_destroyed.await(5, TimeUnit.SECONDS));
        _reject = true;
        try (Socket socket = new Socket(LOOPBACK, _port))
        {
            socket.setSoTimeout(5000);
            // A rejected connection is closed unanswered, so the first read sees end of stream
            // (-1), and _started stays at 1.
            assertEquals(-1, socket.getInputStream().read());
        }
        assertEquals(1, _started.get());
    }

    @Test
    public void acceptingPausesAboveTheConnectionLimit() throws Exception
    {
        // With the limit at 1, the first two sockets are still served and only the third waits.
        // The test thus expects accepting to pause once the count is above the maximum and to
        // resume at the drop-to value.
        _configuration.setMaxNumberConnections(1);
        _configuration.setCcDropToNumberConnections(1);
        startServer();
        Socket first = new Socket(LOOPBACK, _port);
        Socket second = new Socket(LOOPBACK, _port);
        assertEquals("echo 1", echo(first, "1"));
        assertEquals("echo 2", echo(second, "2"));
        try (Socket third = new Socket(LOOPBACK, _port))
        {
            third.setSoTimeout(300);
            // The line sits in the unaccepted connection's socket buffer; the 300 ms read timeout
            // shows no controller answers yet.
            third.getOutputStream().write("3\n".getBytes());
            try
            {
                third.getInputStream().read();
                fail();
            }
            catch (SocketTimeoutException e)
            {
            }
            // Closing both served sockets lowers the count, accepting resumes, and the buffered
            // "3" line is then echoed.
            first.close();
            second.close();
            third.setSoTimeout(5000);
            assertEquals("echo 3", new BufferedReader(new InputStreamReader(third.getInputStream())).readLine());
        }
    }

    @Test
    public void clientRunsItsControllerAfterResume() throws Exception
    {
        startServer();
        _client = new Client(_configuration);
        _client.start();
        LineClient controller = new LineClient();
        Channel channel = _client.openChannel("localhost", _port, controller);
        assertFalse(controller.isDone());
        channel.resume();
        // The reply keeps its newline because LineClient collects raw bytes rather than reading
        // lines.
        assertEquals("echo hello\n", controller.get(5, TimeUnit.SECONDS));
    }

    @Test
    public void clientReportsRefusedAndSilentPeers() throws Exception
    {
        // Both timeouts are short so the failures below arrive well inside assertError's
        // five-second wait.
        _configuration.setIoTimeout(300);
        _configuration.setConnectionTimeout(300);
        _client = new Client(_configuration);
        _client.start();
        // Every queued socket, including the one that timed out, is kept so it can be closed after
        // the check. The 50-socket cap fails the test instead of looping forever.
        java.util.List<Socket> queued = new java.util.ArrayList<Socket>();
        try (ServerSocket silent = new ServerSocket(0, 1, LOOPBACK))
        {
            // A listener that never accepts answers no more connects once its queue is full.
            for (boolean full = false; !full; )
            {
                assertTrue("the queue never filled", queued.size() < 50);
                Socket socket = new Socket();
                queued.add(socket);
                try
                {
                    socket.connect(silent.getLocalSocketAddress(), 200);
                }
                catch (SocketTimeoutException e)
                {
                    full = true;
                }
            }
            LineClient timedOut = new LineClient();
            _client.openChannel("127.0.0.1", silent.getLocalPort(), timedOut).resume();
            // With the listener's queue full, the client's connect cannot finish within the 300 ms
            // connection timeout.
            assertError(ConnectionTimeoutException.class, timedOut);
            for (Socket socket : queued)
            {
                socket.close();
            }
        }
        try (ServerSocket silent = new ServerSocket(0, 50, LOOPBACK))
        {
            // The test expects nothing to listen on freePort, so the connect is refused and the
            // cause is a plain ConnectException.
            int closedPort = freePort();
            LineClient refused = new LineClient();
            _client.openChannel("127.0.0.1", closedPort, refused).resume();
            assertError(ConnectException.class, refused);
            LineClient unanswered = new LineClient();
            // This listener has backlog room, so the connection completes but nobody reads or
            // answers, and the I/O timeout fires instead.
            _client.openChannel("127.0.0.1", silent.getLocalPort(), unanswered).resume();
            assertError(IOTimeoutException.class, unanswered);
        }
    }

    private static void assertError(Class<?> expected, CompletableFuture<String> future) throws Exception
    {
        try
        {
            future.get(5, TimeUnit.SECONDS);
            fail();
        }
        catch (java.util.concurrent.ExecutionException e)
        {
            // The exact class is compared, so a subclass of the expected exception fails the
            // assertion.
            assertEquals(expected, e.getCause().getClass());
        }
    }

    @Test
    public void transportStatesAreEnforced() throws Exception
    {
        // The dispatcher is never started, so register must refuse with IllegalStateException.
        Dispatcher dispatcher = new Dispatcher("unstarted", 1000, null);
        try (SocketChannel socketChannel = SocketChannel.open())
        {
            dispatcher.register(socketChannel, new EchoDispatchable(), 0);
            fail();
        }
        catch (IllegalStateException e)
        {
        }
        Server unstarted = new Server(channel -> new EchoController());
        try
        {
            // The test expects this start overload to reject port 0 rather than pick any free
            // port.
            unstarted.start(0);
            fail();
        }
        catch (IllegalArgumentException e)
        {
        }
        startServer();
        try
        {
            // Starting a server that is already running is refused.
            _server.start(LOOPBACK, _port);
            fail();
        }
        catch (IllegalStateException e)
        {
        }
        try (Socket socket = new Socket(LOOPBACK, _port))
        {
            assertEquals("echo open", echo(socket, "open"));
            // Stopping with a live connection destroys its channel, and the peer then reads end of
            // stream.
            _server.stop(100);
            assertTrue(_destroyed.await(5, TimeUnit.SECONDS));
            assertEquals(-1, socket.getInputStream().read());
        }
    }

    @Test
    public void failedBindReleasesWhatStartStarted() throws Exception
    {
        startServer();
        Server second = new Server("second", channel -> new EchoController(), _configuration);
        try
        {
            // The port is held by the first server, so the bind fails after start may already have
            // spawned threads.
            second.start(LOOPBACK, _port);
            fail();
        }
        catch (java.io.IOException e)
        {
        }
        // Every thread named with the ":second" suffix must end within five seconds, showing the
        // failed start stopped what it began.
        for (Thread thread : Thread.getAllStackTraces().keySet())
        {
            if (thread.getName().endsWith(":second"))
            {
                thread.join(5000);
                assertFalse(thread.getName(), thread.isAlive());
            }
        }
    }

    @Test
    public void interruptedStopAbortsAndKeepsTheInterrupt() throws Exception
    {
        Dispatcher dispatcher = new Dispatcher("interrupted", 100, null);
        dispatcher.start();
        CountDownLatch destroyed = new CountDownLatch(1);
        try (SocketChannel socketChannel = SocketChannel.open())
        {
            socketChannel.configureBlocking(false);
            dispatcher.register(socketChannel, new EchoDispatchable()
            {
                public void destroy()
                {
                    destroyed.countDown();
                }
            }, 0);
            // With the interrupt flag already set, the test expects stop not to wait out its
            // limit. It must still destroy the registered dispatchable and leave the flag set for
            // the caller.
            Thread.currentThread().interrupt();
            dispatcher.stop(60000);
            // Thread.interrupted both checks and clears the flag.
            assertTrue(Thread.interrupted());
            assertEquals(0, destroyed.getCount());
        }
        finally
        {
            // Clears the flag even after a failed assertion, so the interrupt does not leak into
            // later tests on this thread.
            Thread.interrupted();
        }
    }

    /**
     * Does nothing, which is enough for register to accept a channel.
     */
    private static class EchoDispatchable implements Dispatchable
    {
        public void dispatch()
        {
        }

        public void destroy()
        {
        }
    }
}
