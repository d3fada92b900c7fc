/*
 * Tests HttpClient against two peers. One is an HttpServer whose servlet redirects /a, /b and
 * /loop, closes on /close, and otherwise echoes method, URI, X-A header and body. The other is a
 * raw socket server that replays scripted response text, so framing, interim responses and resends
 * can be checked byte by byte. start builds the server and a client whose idle pooled channels
 * expire quickly, and the server's lifecycle listener feeds _connections and _destroyed so tests
 * can tell whether a connection was reused. The last tests check header lists, keep-alive rules
 * and Date formatting directly on request and response objects.
 */
package net.rim.firefly.http;

import static net.rim.firefly.http.HttpTests.*;
import static org.junit.Assert.*;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import net.rim.firefly.ChannelLifecycleListener;
import net.rim.firefly.ControllerState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class HttpClientTest
{
    private HttpServer _server;
    private int _port;
    /**
     * A value of 1 after several calls means the client reused one pooled connection.
     */
    private final AtomicInteger _connections = new AtomicInteger();
    /**
     * Counts only hits on /loop, measuring how many redirects the client followed.
     */
    private final AtomicInteger _loops = new AtomicInteger();
    private final CountDownLatch _destroyed = new CountDownLatch(1);
    private HttpClient _client;
    private ServerSocket _plain;
    /**
     * Raw text of each request the plain server read, in arrival order. It is copy-on-write
     * because the server thread appends while the test reads.
     */
    private final List<String> _plainRequests = new CopyOnWriteArrayList<String>();

    @Before
    public void start() throws Exception
    {
        HttpServerConfiguration hsc = new HttpServerConfiguration();
        hsc.setChannelLifecycleListener(new ChannelLifecycleListener()
        {
            public void channelStarted()
            {
                _connections.incrementAndGet();
            }

            public void channelDestroyed()
            {
                _destroyed.countDown();
            }
        });
        _server = new HttpServer(servlets((request, response) -> {
            // Redirect answers still carry the echo body. An absent X-A header prints as null,
            // hence expected strings like "GET /c null ".
            String uri = request.getRequestUri();
            if (uri.equals("/a") || uri.equals("/loop"))
            {
                _loops.addAndGet(uri.equals("/loop") ? 1 : 0);
                response.setStatusCode(302);
                // /a points relatively to /b, while /loop points at itself, so following it never
                // ends on its own.
                response.setHeader("Location", uri.equals("/a") ? "/b" : "/loop");
            }
            else if (uri.equals("/b"))
            {
                response.setStatusCode(301);
                // The absolute URL uses _port, which is assigned after the server starts and
                // before any request arrives.
                response.setHeader("Location", "http://127.0.0.1:" + _port + "/c");
            }
            else if (uri.equals("/close"))
            {
                response.setHeader("Connection", "close");
            }
            response.setBody((request.getMethod() + " " + uri + " " + request.getHeader("X-A") + " "
                + request.getBodyAsString()).getBytes());
            response.complete();
        }), hsc);
        _port = HttpTests.start(_server);
        HttpClientConfiguration hcc = new HttpClientConfiguration();
        // A short TTL and maintenance delay let idle pooled channels expire within a test.
        hcc.setPooledPublicChannelTtl(200);
        hcc.setChannelPoolMaintananceDelay(100);
        _client = new HttpClient(hcc);
        _client.start();
    }

    @After
    public void stop() throws Exception
    {
        _client.stop(5000);
        _server.stop(5000);
        // Only tests that started a plain server set _plain. Closing it makes the plain thread's
        // accept fail, so the thread returns.
        if (_plain != null)
        {
            _plain.close();
        }
    }

    private URL url(String path) throws Exception
    {
        return new URL("http://127.0.0.1:" + _port + path);
    }

    /**
     * A plain server that reads each request and writes the next scripted answer on the same
     * connection. A null answer closes the connection unanswered, and an HTTP/1.0 answer closes it
     * after it is written.
     */
    private int plainServer(String... answers) throws Exception
    {
        ServerSocket plain = new ServerSocket(0, 50, LOOPBACK);
        _plain = plain;
        Thread thread = new Thread(() -> {
            int next = 0;
            // Accepts one connection at a time and takes the next only after the current one ends,
            // while answers continue in order across connections.
            while (next < answers.length)
            {
                try (Socket socket = plain.accept())
                {
                    InputStream in = socket.getInputStream();
                    OutputStream out = socket.getOutputStream();
                    String request;
                    // readResponse from HttpTests reads one request's text off the stream; null
                    // ends this connection.
                    while (next < answers.length && (request = readResponse(in)) != null)
                    {
                        _plainRequests.add(request);
                        String answer = answers[next++];
                        // Breaking here closes the socket unanswered through try-with-resources,
                        // which the client sees as a failed exchange.
                        if (answer == null)
                        {
                            break;
                        }
                        out.write(answer.getBytes());
                        // HTTP/1.0 answers close the socket after writing, which also ends a body
                        // that has no length.
                        if (answer.startsWith("HTTP/1.0"))
                        {
                            break;
                        }
                    }
                }
                catch (Exception e)
                {
                    // Any I/O error, including accept failing once _plain is closed, ends the
                    // thread.
                    return;
                }
            }
        });
        // Daemon, so a thread still blocked in accept never keeps the JVM alive.
        thread.setDaemon(true);
        thread.start();
        return _plain.getLocalPort();
    }

    /**
     * Completes with the first response or error. The empty getHttpRequest leaves the request as
     * the call built it.
     */
    private static class FutureHandler extends CompletableFuture<HttpResponse> implements HttpClientHandler
    {
        public void getHttpRequest(HttpRequest request) throws Exception
        {
        }

        public void receiveHttpResponse(HttpResponse response) throws Exception
        {
            complete(response);
        }

        public void onError(Throwable t)
        {
            completeExceptionally(t);
        }
    }

    @Test
    public void asynchronousCallFillsRequestAndGetsResponse() throws Exception
    {
        FutureHandler handler = new FutureHandler()
        {
            public void getHttpRequest(HttpRequest request)
            {
                // Method, header and body are all set in the callback, and the echo shows each
                // reached the server.
                request.setMethod(HttpMethod.PUT);
                request.setHeader("X-A", "one");
                request.setBody("payload".getBytes());
            }
        };
        _client.createHttpCall(url("/put"), handler).send();
        assertEquals("PUT /put one payload", handler.get(5, TimeUnit.SECONDS).getBodyAsString());
    }

    @Test
    public void readsChunkedAndCloseDelimitedBodies() throws Exception
    {
        // The first answer is chunked, with chunks of 5 and 6 bytes joined into "hello world" and
        // ended by the zero chunk. The second is HTTP/1.0 without Content-Length, so its body is
        // whatever arrives before the close.
        int port = plainServer(
            "HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n5\r\nhello\r\n6\r\n world\r\n0\r\n\r\n",
            "HTTP/1.0 200 OK\r\n\r\nuntil the end");
        for (String expected : new String[] {"hello world", "until the end"})
        {
            FutureHandler handler = new FutureHandler();
            _client.createHttpCall(new URL("http://127.0.0.1:" + port + "/"), handler).send();
            assertEquals(expected, handler.get(5, TimeUnit.SECONDS).getBodyAsString());
        }
    }

    @Test
    public void skipsInterimResponseAndReadsNoBodyWhereNoneIsAllowed() throws Exception
    {
        // The 100 Continue must be skipped for the 200 after it, and a 204 has no body. The HEAD
        // answer announces 10 bytes but sends none; a client waiting for them would take "last" as
        // that body. Four recorded requests show nothing was resent.
        int port = plainServer(
            "HTTP/1.1 100 Continue\r\n\r\nHTTP/1.1 200 OK\r\nContent-Length: 2\r\n\r\nok",
            "HTTP/1.1 204 No Content\r\n\r\n",
            "HTTP/1.1 200 OK\r\nContent-Length: 10\r\n\r\n",
            "HTTP/1.1 200 OK\r\nContent-Length: 4\r\n\r\nlast");
        BlockingHttpCall call = _client.createBlockingHttpCall(new URL("http://127.0.0.1:" + port + "/"));
        assertEquals("ok", call.send().getBodyAsString());
        HttpResponse noContent = call.send();
        assertEquals(204, noContent.getStatusCode());
        assertEquals("", noContent.getBodyAsString());
        assertEquals("", call.send(HttpMethod.HEAD).getBodyAsString());
        assertEquals("last", call.send().getBodyAsString());
        assertEquals(4, _plainRequests.size());
    }

    @Test
    public void blockingCallReturnsResponseOrThrows() throws Exception
    {
        HttpHeaderList headers = new HttpHeaderList();
        headers.addHeader("X-A", "two");
        // The header list and body go with the POST and are echoed back as "two" and "body".
        HttpResponse response = _client.createBlockingHttpCall(url("/post")).send(HttpMethod.POST, headers, "body".getBytes());
        assertEquals(200, response.getStatusCode());
        assertEquals("POST /post two body", response.getBodyAsString());
        try
        {
            // The test expects nothing to listen on freePort, so the call throws
            // HttpClientException wrapping the connection failure.
            _client.createBlockingHttpCall(new URL("http://127.0.0.1:" + freePort() + "/")).send();
            fail();
        }
        catch (HttpClientException e)
        {
            assertNotNull(e.getCause());
        }
    }

    @Test
    public void followsRedirectsOfGetOnly() throws Exception
    {
        // The chain is /a, then 302 to /b, then 301 to an absolute /c. Both hops are followed, and
        // the final GET has no X-A header and no body.
        HttpResponse followed = _client.createBlockingHttpCall(url("/a")).send();
        assertEquals(200, followed.getStatusCode());
        assertEquals("GET /c null ", followed.getBodyAsString());
        // A POST to /a gets the 302 back unfollowed.
        assertEquals(302, _client.createBlockingHttpCall(url("/a")).send(HttpMethod.POST, null, "x".getBytes()).getStatusCode());
        // The client returns the last 302 instead of failing. _loops shows 9 requests: the first
        // plus eight followed redirects.
        assertEquals(302, _client.createBlockingHttpCall(url("/loop")).send().getStatusCode());
        assertEquals(9, _loops.get());
    }

    @Test
    public void resendsOnceAfterAFailure() throws Exception
    {
        // The first connection closes unanswered; the client resends once and gets "second".
        plainServer(null, "HTTP/1.0 200 OK\r\n\r\nsecond");
        assertEquals("second", _client.createBlockingHttpCall(new URL("http://127.0.0.1:" + _plain.getLocalPort() + "/")).send().getBodyAsString());
        _plain.close();
        _plainRequests.clear();
        // Two unanswered requests in a row make the client give up with a protocol error after its
        // one resend. Only 2 requests reach the server, so "third" is never sent.
        int port = plainServer(null, null, "HTTP/1.0 200 OK\r\n\r\nthird");
        try
        {
            _client.createBlockingHttpCall(new URL("http://127.0.0.1:" + port + "/")).send();
            fail();
        }
        catch (HttpClientException e)
        {
            assertTrue(e.getCause() instanceof HttpProtocolException);
        }
        assertEquals(2, _plainRequests.size());

        // A resend after a redirect goes to the redirected URI.
        _plain.close();
        _plainRequests.clear();
        // After the 302 to /new, the first request to /new is dropped. The resend must repeat
        // /new, not /old, so the third recorded request starts with "GET /new ".
        port = plainServer("HTTP/1.0 302 Found\r\nLocation: /new\r\nContent-Length: 0\r\n\r\n", null, "HTTP/1.0 200 OK\r\n\r\nmoved");
        assertEquals("moved", _client.createBlockingHttpCall(new URL("http://127.0.0.1:" + port + "/old")).send().getBodyAsString());
        assertTrue(_plainRequests.get(2), _plainRequests.get(2).startsWith("GET /new "));
    }

    @Test
    public void poolsKeepAliveChannelsAndExpiresIdleOnes() throws Exception
    {
        BlockingHttpCall call = _client.createBlockingHttpCall(url("/x"));
        // Two sends on one call share one connection.
        call.send();
        call.send();
        assertEquals(1, _connections.get());
        // The /close answer carries Connection: close, so the next send on call must open a second
        // connection.
        _client.createBlockingHttpCall(url("/close")).send();
        call.send();
        assertEquals(2, _connections.get());
        // By now at least one server channel was destroyed, by that close or by idle expiry.
        assertTrue(_destroyed.await(5, TimeUnit.SECONDS));
    }

    @Test
    public void sendingAgainRightAfterAResponseWorks() throws Exception
    {
        BlockingHttpCall call = _client.createBlockingHttpCall(url("/again"));
        // One hundred alternating GET and POST sends on one call check that each response leaves
        // the call ready at once. GET bodies are empty, so their expected text ends in a space.
        for (int i = 0; i < 100; i++)
        {
            HttpMethod method = i % 2 == 0 ? HttpMethod.GET : HttpMethod.POST;
            String body = method == HttpMethod.POST ? "n" + i : "";
            assertEquals(method + " /again null " + body, call.send(method, null, body.getBytes()).getBodyAsString());
        }
        CompletableFuture<HttpResponse> second = new CompletableFuture<HttpResponse>();
        // The array lets the handler reach the call created in the same statement.
        HttpCall[] holder = new HttpCall[1];
        holder[0] = _client.createHttpCall(url("/twice"), new FutureHandler()
        {
            public void receiveHttpResponse(HttpResponse response)
            {
                // isDone tells the two responses apart. On the first, the handler completes this
                // future and sends the same call again from inside the response callback.
                if (isDone())
                {
                    second.complete(response);
                }
                else
                {
                    complete(response);
                    holder[0].send();
                }
            }

            public void onError(Throwable t)
            {
                second.completeExceptionally(t);
            }
        });
        holder[0].send();
        assertEquals("GET /twice null ", second.get(5, TimeUnit.SECONDS).getBodyAsString());
    }

    @Test
    public void aFailedExchangeLeavesTheChannelReadyForTheNext() throws Exception
    {
        FutureHandler throwing = new FutureHandler()
        {
            public void receiveHttpResponse(HttpResponse response)
            {
                // The exception thrown after completing must not spoil the pooled connection, as
                // the /y call reusing it (still one connection) shows.
                complete(response);
                throw new IllegalStateException("handler");
            }
        };
        _client.createHttpCall(url("/x"), throwing).send();
        throwing.get(5, TimeUnit.SECONDS);
        assertEquals("GET /y null ", _client.createBlockingHttpCall(url("/y")).send().getBodyAsString());
        assertEquals(1, _connections.get());

        // Driven directly without a transport, to see the state resume returns.
        HttpClientController controller = new HttpClientController(1000);
        FutureHandler failing = new FutureHandler()
        {
            public void getHttpRequest(HttpRequest request)
            {
                throw new IllegalStateException("request");
            }
        };
        controller.setHttpClientHandler(failing);
        // When building the request throws, the handler receives the error and the controller
        // stays SUSPENDED instead of writing.
        assertEquals(ControllerState.SUSPENDED, controller.resume());
        assertTrue(failing.isCompletedExceptionally());
        FutureHandler next = new FutureHandler()
        {
            public void getHttpRequest(HttpRequest request)
            {
                request.setRequestUri("/next");
                request.setHostHeader("a");
            }
        };
        controller.setHttpClientHandler(next);
        // A handler that supplies URI and Host moves the controller to WRITING. It is not done yet
        // because no response has been read.
        assertEquals(ControllerState.WRITING, controller.resume());
        assertFalse(next.isDone());
    }

    @Test
    public void dateHeadersFormatAlikeOnManyThreads() throws Exception
    {
        // Expected strings are first formatted on one thread for dates i * 7919000000 ms apart.
        // The long literal keeps the product in long arithmetic, e.g. i = 1999 gives
        // 15830081000000.
        HttpResponse single = new HttpResponse();
        String[] expected = new String[2000];
        for (int i = 0; i < expected.length; i++)
        {
            single.setHeader("Date", new Date(i * 7919000000L));
            expected[i] = single.getHeader("Date");
        }
        ExecutorService threads = Executors.newFixedThreadPool(4);
        try
        {
            List<Future<Integer>> mismatches = new ArrayList<Future<Integer>>();
            for (int t = 0; t < 4; t++)
            {
                // Four threads repeat the same formatting on their own responses, and each
                // thread's mismatch count must be 0.
                mismatches.add(threads.submit(() -> {
                    HttpResponse response = new HttpResponse();
                    int count = 0;
                    for (int i = 0; i < expected.length; i++)
                    {
                        response.setHeader("Date", new Date(i * 7919000000L));
                        count += expected[i].equals(response.getHeader("Date")) ? 0 : 1;
                    }
                    return count;
                }));
            }
            for (Future<Integer> count : mismatches)
            {
                assertEquals(Integer.valueOf(0), count.get(10, TimeUnit.SECONDS));
            }
        }
        finally
        {
            threads.shutdownNow();
        }
    }

    @Test
    public void headerAndKeepAliveRules()
    {
        HttpRequest request = new HttpRequest();
        // Names match case-insensitively: getHeader returns the first value, getHeaders all of
        // them in order, and a missing name gives an empty list.
        request.addHeader("Accept", "a");
        request.addHeader("ACCEPT", "b");
        assertEquals("a", request.getHeader("accept"));
        assertEquals(java.util.Arrays.asList("a", "b"), request.getHeaders("Accept"));
        assertTrue(request.getHeaders("missing").isEmpty());
        // setHeader replaces every header of that name, leaving one.
        request.setHeader("accept", "c");
        assertEquals(1, request.getNumHeaders());
        HttpHeaderList more = new HttpHeaderList();
        more.addHeader("ACCEPT", "d");
        // addHeaders with a name already present replaces that header, so the count stays 1 and
        // the value becomes "d".
        request.addHeaders(more);
        assertEquals(1, request.getNumHeaders());
        assertEquals("d", request.getHeader("Accept"));
        // Under HTTP/1.0, keep-alive needs an explicit Connection: Keep-Alive; under 1.1,
        // Connection: close turns it off.
        request.setVersion(HttpVersion.V10);
        assertFalse(request.isConnectionKeepAlive());
        request.setHeader("Connection", "Keep-Alive");
        assertTrue(request.isConnectionKeepAlive());
        request.setVersion(HttpVersion.V11);
        request.setHeader("Connection", "close");
        assertFalse(request.isConnectionKeepAlive());
        assertTrue(request.isConnectionClose());
    }
}
