package net.rim.firefly.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.BiConsumer;

import net.rim.firefly.Server;

/**
 * Helpers shared by the HTTP tests: free ports, servers started on loopback, servlets from
 * lambdas, and raw socket reading.
 */
public class HttpTests
{
    public static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();

    /** Errors reported to the servlets of servers made by servlets(). */
    public static final BlockingQueue<Throwable> SERVLET_ERRORS = new LinkedBlockingQueue<Throwable>();

    public static int freePort() throws IOException
    {
        try (ServerSocket probe = new ServerSocket(0))
        {
            return probe.getLocalPort();
        }
    }

    /** Starts the server on a free loopback port and returns that port. */
    public static int start(Server server) throws IOException
    {
        int port = freePort();
        server.start(LOOPBACK, port);
        return port;
    }

    /** A factory of servlets that hand the request to receive and report errors to SERVLET_ERRORS. */
    public static HttpServletFactory servlets(final BiConsumer<HttpRequest, HttpResponse> receive)
    {
        return () -> new HttpServlet()
        {
            public void receive(HttpRequest request, HttpResponse response)
            {
                receive.accept(request, response);
            }

            public void onError(Throwable t)
            {
                SERVLET_ERRORS.add(t);
            }
        };
    }

    /** Answers with "METHOD URI" and the request body after a space, if it has one. */
    public static final HttpServletFactory ECHO = servlets((request, response) -> {
        String body = request.getBodySize() == 0 ? "" : " " + request.getBodyAsString();
        response.setBody((request.getMethod() + " " + request.getRequestUri() + body).getBytes());
        response.complete();
    });

    /** Reads one response's head and its Content-Length body; null at end of stream. */
    public static String readResponse(InputStream in) throws IOException
    {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        int b;
        while (!head.toString().endsWith("\r\n\r\n"))
        {
            if ((b = in.read()) < 0)
            {
                return head.size() == 0 ? null : head.toString();
            }
            head.write(b);
        }
        String text = head.toString();
        int length = 0;
        for (String line : text.split("\r\n"))
        {
            if (line.toLowerCase().startsWith("content-length:"))
            {
                length = Integer.parseInt(line.substring(15).trim());
            }
        }
        return text + new String(in.readNBytes(length));
    }

    /** A socket to the port with a bounded read timeout. */
    public static Socket connect(int port) throws IOException
    {
        Socket socket = new Socket(LOOPBACK, port);
        socket.setSoTimeout(5000);
        return socket;
    }

    /** Sends the raw request on a new socket and returns the first response, or null at once at end of stream. */
    public static String exchange(int port, String request) throws IOException
    {
        try (Socket socket = connect(port))
        {
            socket.getOutputStream().write(request.getBytes());
            return readResponse(socket.getInputStream());
        }
    }
}
