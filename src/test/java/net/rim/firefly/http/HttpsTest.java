/*
 * Tests the HTTPS server and the client against each other over loopback TLS. One key store
 * resource supplies the server's key and the client's trust. The server answers with ECHO, and a
 * lifecycle listener counts channel starts and releases a latch on the first channel destroyed.
 * The tests cover a good call followed by a host-name failure, a clean close after "Connection:
 * close", how often the TLS server controller calls the controller it wraps, and a peer that
 * disconnects before any handshake.
 */
package net.rim.firefly.http;

import static net.rim.firefly.http.HttpTests.*;
import static org.junit.Assert.*;

import java.io.InputStream;
import java.net.Socket;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.security.KeyStore;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.SSLException;
import javax.net.ssl.TrustManagerFactory;

import net.rim.firefly.ChannelLifecycleListener;
import net.rim.firefly.Controller;
import net.rim.firefly.ControllerState;
import net.rim.firefly.ssl.SSLConfiguration;
import net.rim.firefly.ssl.SSLServerController;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class HttpsTest
{
    /**
     * The key store holds a self-signed certificate for the DNS name localhost only, made once
     * with: keytool -genkeypair -alias localhost -keyalg RSA -keysize 2048 -dname CN=localhost
     * -ext SAN=dns:localhost -validity 36500 -storetype PKCS12 -keystore localhost.p12
     * -storepass changeit -keypass changeit
     */
    public static KeyStore keyStore() throws Exception
    {
        // If the resource is missing, getResourceAsStream returns null, and KeyStore.load with a
        // null stream leaves an empty store rather than failing.
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = HttpsTest.class.getResourceAsStream("/localhost.p12"))
        {
            keyStore.load(in, "changeit".toCharArray());
        }
        return keyStore;
    }

    /** The server side: the key of localhost. */
    public static SSLConfiguration serverSsl() throws Exception
    {
        javax.net.ssl.KeyManagerFactory kmf = javax.net.ssl.KeyManagerFactory.getInstance("PKIX");
        // The same password opens the store and the private key inside it.
        kmf.init(keyStore(), "changeit".toCharArray());
        SSLConfiguration ssl = new SSLConfiguration();
        // Host and port are ignored, so the server presents the same key manager to every peer.
        ssl.setKeyManagerFactory((host, port) -> kmf.getKeyManagers()[0]);
        return ssl;
    }

    /** The client side: trusts the certificate of localhost. */
    public static SSLConfiguration clientSsl() throws Exception
    {
        TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX");
        // A PKIX trust manager built from this store takes its certificates as trust anchors, so
        // the client trusts this self-signed certificate rather than the platform's default
        // authorities.
        tmf.init(keyStore());
        SSLConfiguration ssl = new SSLConfiguration();
        ssl.setTrustManagerFactory((host, port) -> tmf.getTrustManagers()[0]);
        return ssl;
    }

    private HttpsServer _server;
    private int _port;
    /**
     * Counts every channel the server starts, so a test can tell how many connections were made.
     */
    private final AtomicInteger _started = new AtomicInteger();
    /**
     * Only the first destroyed channel matters: later countDown calls on a released latch have no
     * effect.
     */
    private final CountDownLatch _destroyed = new CountDownLatch(1);
    private HttpClient _client;

    @Before
    public void start() throws Exception
    {
        HttpServerConfiguration hsc = new HttpServerConfiguration();
        hsc.setSslConfiguration(serverSsl());
        hsc.setChannelLifecycleListener(new ChannelLifecycleListener()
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
        _server = new HttpsServer(ECHO, hsc);
        // Qualified because this class's own start() method hides the statically imported
        // start(Server).
        _port = HttpTests.start(_server);
        HttpClientConfiguration hcc = new HttpClientConfiguration();
        hcc.setSslConfiguration(clientSsl());
        _client = new HttpClient(hcc);
        _client.start();
    }

    @After
    public void stop()
    {
        _client.stop();
        // The timeout bounds shutdown so that an open connection cannot hang teardown.
        _server.stop(5000);
    }

    @Test
    public void callsOverTlsWithHostNameCheck() throws Exception
    {
        BlockingHttpCall call = _client.createBlockingHttpCall(new URL("https://localhost:" + _port + "/secure"));
        HttpResponse response = call.send(HttpMethod.POST, null, "over tls".getBytes());
        assertEquals(200, response.getStatusCode());
        // ECHO returns method, URI and body, which shows the request crossed TLS intact.
        assertEquals("POST /secure over tls", response.getBodyAsString());

        // The certificate lacks the name 127.0.0.1; the handshake error is not resent.
        try
        {
            // The certificate names only localhost, so connecting by address makes the handshake
            // fail the host-name check.
            _client.createBlockingHttpCall(new URL("https://127.0.0.1:" + _port + "/")).send();
            fail();
        }
        catch (HttpClientException e)
        {
            assertTrue(String.valueOf(e.getCause()), e.getCause() instanceof SSLException);
        }
        // One channel for each call; if the failed handshake were retried, this count would be
        // higher.
        assertEquals(2, _started.get());
    }

    @Test
    public void closingAfterTheResponseReportsNoError() throws Exception
    {
        // Clears errors that earlier tests may have left in the shared static queue.
        SERVLET_ERRORS.clear();
        HttpHeaderList headers = new HttpHeaderList();
        // Asks the server to close once it has answered, which destroys the channel and releases
        // _destroyed.
        headers.addHeader("Connection", "close");
        BlockingHttpCall call = _client.createBlockingHttpCall(new URL("https://localhost:" + _port + "/last"));
        assertEquals("GET /last", call.send(HttpMethod.GET, headers, null).getBodyAsString());
        assertTrue(_destroyed.await(5, TimeUnit.SECONDS));
        // After a requested close, the servlet's onError must not have been called.
        assertNull(SERVLET_ERRORS.poll());
    }

    @Test
    public void tlsControllerInitsItsControllerOnce() throws Exception
    {
        AtomicInteger inits = new AtomicInteger();
        // Every method called on this proxy counts as an init and answers READING, so any extra
        // call to the wrapped controller also shows in the count.
        Controller counted = (Controller) Proxy.newProxyInstance(Controller.class.getClassLoader(),
            new Class<?>[] {Controller.class}, (proxy, method, args) -> {
                inits.incrementAndGet();
                return ControllerState.READING;
            });
        // The TLS controller's own init answers PROCESSING, not the READING that its wrapped
        // controller returns.
        assertEquals(ControllerState.PROCESSING, new SSLServerController(null, 0, counted, serverSsl()).init());
        assertEquals(1, inits.get());
    }

    @Test
    public void peerClosingDuringHandshakeEndsTheConnection() throws Exception
    {
        // A plain TCP connect and close, with no TLS bytes sent, must still lead the server to
        // destroy the channel promptly.
        new Socket(LOOPBACK, _port).close();
        assertTrue(_destroyed.await(1, TimeUnit.SECONDS));
    }
}
