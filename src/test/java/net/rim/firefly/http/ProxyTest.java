/*
 * Starts an external proxy process on a free loopback port, writing its configuration to a
 * temporary directory, and waits until it accepts connections. It then sends two calls through it:
 * a plain HTTP call and an HTTPS call. The two servers behind it answer with the request URI and
 * the Via header they received. The plain request is forwarded and gains a Via header; the HTTPS
 * request goes through a tunnel, so its server sees none.
 */
package net.rim.firefly.http;

import static net.rim.firefly.http.HttpTests.*;
import static org.junit.Assert.*;

import java.io.File;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Calls through Debian's tinyproxy, which the test starts on a free loopback port and stops.
 */
public class ProxyTest
{
    private File _directory;
    private Process _proxy;
    private int _proxyPort;
    private HttpServer _server;
    private HttpsServer _httpsServer;
    private HttpClient _client;

    @Before
    public void start() throws Exception
    {
        _directory = Files.createTempDirectory("tinyproxy").toFile();
        File config = new File(_directory, "tinyproxy.conf");
        _proxyPort = freePort();
        // The proxy listens on loopback only and accepts clients from loopback only.
        Files.write(config.toPath(), ("Port " + _proxyPort + "\nListen 127.0.0.1\nAllow 127.0.0.1\nTimeout 30\n").getBytes());
        _proxy = new ProcessBuilder("tinyproxy", "-d", "-c", config.getPath())
            .redirectErrorStream(true).redirectOutput(new File(_directory, "tinyproxy.log")).start();
        // Polls at most 100 times, 50 ms apart (about five seconds), and fails early if the
        // process has already exited.
        for (int i = 0; ; i++)
        {
            try (Socket probe = new Socket(LOOPBACK, _proxyPort))
            {
                break;
            }
            catch (java.io.IOException e)
            {
                assertTrue("tinyproxy did not start", i < 100 && _proxy.isAlive());
                Thread.sleep(50);
            }
        }

        HttpServletFactory showVia = servlets((request, response) -> {
            response.setBody((request.getRequestUri() + " via=" + request.getHeader("Via")).getBytes());
            response.complete();
        });
        _server = new HttpServer(showVia);
        HttpServerConfiguration hsc = new HttpServerConfiguration();
        hsc.setSslConfiguration(HttpsTest.serverSsl());
        _httpsServer = new HttpsServer(showVia, hsc);
        HttpClientConfiguration hcc = new HttpClientConfiguration();
        hcc.setSslConfiguration(HttpsTest.clientSsl());
        _client = new HttpClient(hcc);
        _client.start();
    }

    @After
    public void stop() throws Exception
    {
        _client.stop(5000);
        _server.stop(5000);
        _httpsServer.stop(5000);
        _proxy.destroy();
        // Waits for the process to exit before deleting its files.
        _proxy.waitFor();
        for (File file : _directory.listFiles())
        {
            file.delete();
        }
        // Deletes only the files at the top level; the directory delete succeeds only once it is
        // empty.
        _directory.delete();
    }

    @Test
    public void httpGoesThroughTheProxyAndHttpsThroughATunnel() throws Exception
    {
        URL proxy = new URL("http://127.0.0.1:" + _proxyPort);
        // The server is started here on a fresh free port, not in start().
        BlockingHttpCall plain = _client.createBlockingHttpCall(new URL("http://127.0.0.1:" + HttpTests.start(_server) + "/plain"));
        plain.setProxyUrl(proxy);
        String body = plain.send().getBodyAsString();
        // The forwarding proxy adds a Via header of protocol version 1.1 followed by its own name.
        assertTrue(body, body.startsWith("/plain via=1.1 ") && body.contains("tinyproxy"));

        BlockingHttpCall secure = _client.createBlockingHttpCall(new URL("https://localhost:" + HttpTests.start(_httpsServer) + "/secure"));
        secure.setProxyUrl(proxy);
        HttpResponse response = secure.send();
        assertEquals(200, response.getStatusCode());
        // Bytes in the tunnel are encrypted, so the proxy cannot add Via and the servlet prints
        // null.
        assertEquals("/secure via=null", response.getBodyAsString());
    }
}
