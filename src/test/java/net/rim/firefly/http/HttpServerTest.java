package net.rim.firefly.http;

import static net.rim.firefly.http.HttpTests.*;
import static org.junit.Assert.*;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class HttpServerTest
{
    private HttpServer _server;
    private int _port;

    @Before
    public void startServer() throws Exception
    {
        HttpServerConfiguration hsc = new HttpServerConfiguration();
        hsc.setMaxHttpMessageSize(400);
        _server = new HttpServer(servlets((request, response) -> {
            String uri = request.getRequestUri();
            if (uri.equals("/throw"))
            {
                throw new IllegalStateException("broken servlet");
            }
            if (uri.equals("/later"))
            {
                new Thread(() -> {
                    response.setBody("done later".getBytes());
                    response.complete();
                }).start();
                return;
            }
            String trailer = request.getHeader("X-Trailer");
            response.setBody((request.getMethod() + " " + uri + " " + request.getBodyAsString()
                + (trailer == null ? "" : " trailer=" + trailer)).getBytes());
            response.complete();
        }), hsc);
        _port = start(_server);
        SERVLET_ERRORS.clear();
    }

    @After
    public void stopServer()
    {
        _server.stop();
    }

    @Test
    public void servesRequestsOnOneKeepAliveConnection() throws Exception
    {
        try (Socket socket = connect(_port))
        {
            OutputStream out = socket.getOutputStream();
            InputStream in = socket.getInputStream();
            out.write("POST /echo HTTP/1.1\r\nHost: a\r\nContent-Length: 5\r\n\r\nhello".getBytes());
            String first = readResponse(in);
            assertTrue(first, first.startsWith("HTTP/1.1 200 "));
            assertTrue(first, first.endsWith("POST /echo hello"));
            out.write("GET /again HTTP/1.1\r\nHost: a\r\n\r\n".getBytes());
            assertTrue(readResponse(in).endsWith("GET /again "));
        }
    }

    @Test
    public void readsChunkedBodyWithParametersAndTrailer() throws Exception
    {
        String response = exchange(_port, "POST /c HTTP/1.1\r\nHost: a\r\nTransfer-Encoding: chunked\r\n\r\n"
            + "5;name=value\r\nhello\r\n6\r\n world\r\n0\r\nX-Trailer: yes\r\n\r\n");
        assertTrue(response, response.endsWith("POST /c hello world trailer=yes"));
    }

    @Test
    public void sendsInterimContinueBeforeTheBody() throws Exception
    {
        String[] heads = {"Content-Length: 5\r\n", "Transfer-Encoding: chunked\r\n"};
        String[] bodies = {"hello", "5\r\nhello\r\n0\r\n\r\n"};
        for (int i = 0; i < heads.length; i++)
        {
            try (Socket socket = connect(_port))
            {
                socket.getOutputStream().write(("POST /x HTTP/1.1\r\nHost: a\r\nExpect: 100-continue\r\n" + heads[i] + "\r\n").getBytes());
                String interim = readResponse(socket.getInputStream());
                assertTrue(interim, interim.startsWith("HTTP/1.1 100 "));
                // The body comes in two reads, and only one interim response is sent.
                socket.getOutputStream().write(bodies[i].substring(0, 2).getBytes());
                Thread.sleep(200);
                socket.getOutputStream().write(bodies[i].substring(2).getBytes());
                String response = readResponse(socket.getInputStream());
                assertTrue(response, response.startsWith("HTTP/1.1 200 "));
                assertTrue(response, response.endsWith("POST /x hello"));
            }
        }
    }

    @Test
    public void servletMayCompleteLaterOrFailWith500() throws Exception
    {
        assertTrue(exchange(_port, "GET /later HTTP/1.1\r\nHost: a\r\nConnection: close\r\n\r\n").endsWith("done later"));
        String failed = exchange(_port, "GET /throw HTTP/1.1\r\nHost: a\r\nConnection: close\r\n\r\n");
        assertTrue(failed, failed.startsWith("HTTP/1.1 500 "));
        assertTrue(SERVLET_ERRORS.poll(5, TimeUnit.SECONDS) instanceof IllegalStateException);
    }

    private void assertClosedWithError(Class<?> expected, String... requests) throws Exception
    {
        for (String request : requests)
        {
            assertNull(request, exchange(_port, request));
            assertTrue(request, expected.isInstance(SERVLET_ERRORS.poll(5, TimeUnit.SECONDS)));
        }
    }

    @Test
    public void malformedRequestsReachOnErrorAndClose() throws Exception
    {
        assertClosedWithError(HttpProtocolException.class,
            "BREW /pot HTTP/1.1\r\nHost: a\r\n\r\n",
            "GET / HTTP/2.0\r\nHost: a\r\n\r\n",
            "GET / HTTP/1.1\r\nHost: a\u0001b\r\n\r\n",
            "GET / HTTP/1.1\r\n\r\n");
    }

    @Test
    public void bodiesOverTheSizeCapAreRefused() throws Exception
    {
        assertClosedWithError(HttpMessageTooLargeException.class,
            "POST / HTTP/1.1\r\nHost: a\r\nContent-Length: 401\r\n\r\nx",
            "POST / HTTP/1.1\r\nHost: a\r\nTransfer-Encoding: chunked\r\n\r\n7d0\r\n",
            "POST / HTTP/1.1\r\nHost: a\r\nTransfer-Encoding: chunked\r\n\r\n7d0;p=1\r\n");
    }
}
