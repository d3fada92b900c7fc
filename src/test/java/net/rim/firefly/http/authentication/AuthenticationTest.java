/*
 * Tests HTTP authentication on both sides. One server is guarded by a SecurityRealm that offers
 * Basic or NTLM depending on the URI. A second server runs a servlet that carries out an NTLM
 * exchange using the jcifs message classes. The client answers challenges through a credentials
 * provider. _requests counts realm checks, which shows how many requests reached the guarded
 * server. _destroyed shows when a channel of that server ends, for example after a principal
 * context is destroyed.
 */
package net.rim.firefly.http.authentication;

import static net.rim.firefly.http.HttpTests.*;
import static org.junit.Assert.*;

import java.net.URL;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import jcifs.ntlmssp.Type1Message;
import jcifs.ntlmssp.Type2Message;
import jcifs.ntlmssp.Type3Message;
import jcifs.smb.NtlmPasswordAuthentication;
import net.rim.firefly.ChannelLifecycleListener;
import net.rim.firefly.http.BlockingHttpCall;
import net.rim.firefly.http.HttpClient;
import net.rim.firefly.http.HttpMethod;
import net.rim.firefly.http.HttpResponse;
import net.rim.firefly.http.HttpServer;
import net.rim.firefly.http.HttpServerConfiguration;
import net.rim.firefly.http.authentication.basic.BasicCredentials;
import net.rim.firefly.util.Base64;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class AuthenticationTest
{
    /**
     * Needs authentication everywhere but under /open; offers Basic except under /ntlm-only;
     * knows jo with password pw; lets jo into everything but /forbidden.
     */
    private final SecurityRealm _realm = new SecurityRealm()
    {
        public boolean authenticationRequired(HttpMethod method, String uri)
        {
            // Counts every request the guarded server receives, including rejected ones.
            _requests.incrementAndGet();
            return !uri.equals("/open");
        }

        public List<AuthenticationScheme> chooseAuthenticationSchemes(HttpMethod method, String uri)
        {
            // Offers one scheme per URI, so the challenge carries one WWW-Authenticate header.
            return Collections.singletonList(uri.equals("/ntlm-only") ? AuthenticationScheme.NTLM : AuthenticationScheme.BASIC);
        }

        public String getAuthenticationRealm(HttpMethod method, String uri)
        {
            return "files";
        }

        public boolean authenticate(HttpMethod method, String uri, BasicCredentials credentials)
        {
            // The domain is ignored; only user name and password are checked.
            return "jo".equals(credentials.getUsername()) && "pw".equals(credentials.getPassword());
        }

        public boolean authorize(HttpMethod method, String uri, String principal)
        {
            // The principal is ignored; only the URI decides.
            return !uri.equals("/forbidden");
        }
    };

    /**
     * Declared after _realm but read only when the realm's methods run, which is after
     * construction.
     */
    private final AtomicInteger _requests = new AtomicInteger();
    private final CountDownLatch _destroyed = new CountDownLatch(1);
    private HttpServer _basicServer;
    private HttpServer _ntlmServer;
    private int _basicPort;
    private int _ntlmPort;
    private HttpClient _client;

    /**
     * Stands in for an NTLM web server: challenges with NTLM and Basic, answers a Type 1 message
     * with a Type 2 carrying a random challenge, and lets a Type 3 through only when its LM
     * response is the one for the password "Secret1". The NTLM messages are handled by jcifs.
     */
    private volatile byte[] _challenge;

    /**
     * Every reply starts as 401. Without an Authorization header, the servlet sends Basic and NTLM
     * challenges. Otherwise it decodes the value after the five characters "NTLM ", and byte 8
     * (the NTLM message type) selects the step. A Type 1 message is answered with a Type 2
     * carrying a fresh random challenge. A Type 3 message passes only if its LM response matches
     * the one computed from the expected password and the stored challenge; otherwise it stays 401
     * with no challenge. _challenge is volatile because the Type 1 and Type 3 requests may be
     * served on different threads.
     */
    private void ntlmServlet(net.rim.firefly.http.HttpRequest request, HttpResponse response)
    {
        try
        {
            String authorization = request.getAuthorizationHeader();
            response.setStatusCode(401);
            if (authorization == null)
            {
                response.addHeader("WWW-Authenticate", "Basic realm=\"other\"");
                response.addHeader("WWW-Authenticate", "NTLM");
            }
            else
            {
                byte[] message = Base64.decode(authorization.substring(5));
                if (message[8] == 1)
                {
                    // Built only to parse the message: a malformed one throws and ends in 500.
                    new Type1Message(message);
                    _challenge = new byte[8];
                    new SecureRandom().nextBytes(_challenge);
                    Type2Message type2 = new Type2Message(Type2Message.getDefaultFlags(), _challenge, null);
                    response.setWwwAuthenticateHeader("NTLM " + Base64.encode(type2.toByteArray()));
                }
                else if (Arrays.equals(new Type3Message(message).getLMResponse(),
                    NtlmPasswordAuthentication.getPreNTLMResponse("Secret1", _challenge)))
                {
                    response.setStatusCode(200);
                    response.setBody("welcome".getBytes());
                }
            }
        }
        catch (Exception e)
        {
            response.setStatusCode(500);
        }
        // Reached on every path, the failure path included, so each request gets an answer.
        response.complete();
    }

    @Before
    public void startServers() throws Exception
    {
        HttpServerConfiguration hsc = new HttpServerConfiguration();
        // Only the guarded server gets the realm and the listener; the NTLM server runs with
        // defaults.
        hsc.setSecurityRealm(_realm);
        hsc.setChannelLifecycleListener(new ChannelLifecycleListener()
        {
            public void channelStarted()
            {
            }

            public void channelDestroyed()
            {
                _destroyed.countDown();
            }
        });
        _basicServer = new HttpServer(ECHO, hsc);
        _basicPort = start(_basicServer);
        _ntlmServer = new HttpServer(servlets(this::ntlmServlet));
        _ntlmPort = start(_ntlmServer);
        _client = new HttpClient();
        _client.start();
    }

    @After
    public void stopServers()
    {
        _client.stop(5000);
        _basicServer.stop(5000);
        _ntlmServer.stop(5000);
    }

    private HttpResponse send(String path, String authorization) throws Exception
    {
        net.rim.firefly.http.HttpHeaderList headers = new net.rim.firefly.http.HttpHeaderList();
        if (authorization != null)
        {
            headers.addHeader("Authorization", authorization);
        }
        // No credentials provider is set, so the raw header goes out as given and challenges come
        // back unanswered.
        return call(null, path, null).send(HttpMethod.GET, headers, null);
    }

    private BlockingHttpCall call(Object principal, String path, HttpCredentialsProvider provider) throws Exception
    {
        // The principal selects the client context that the call's channel belongs to.
        BlockingHttpCall call = _client.createBlockingHttpCall(principal, new URL("http://127.0.0.1:" + _basicPort + path));
        call.setCredentialsProvider(provider);
        return call;
    }

    @Test
    public void serverChallengesAuthenticatesAndAuthorizes() throws Exception
    {
        String jo = new BasicCredentials(null, "jo", "pw").getToken();
        assertEquals(200, send("/open", null).getStatusCode());
        HttpResponse challenge = send("/files", null);
        assertEquals(401, challenge.getStatusCode());
        assertEquals("Basic realm=\"files\"", challenge.getHeader("WWW-Authenticate"));
        assertEquals(401, send("/files", new BasicCredentials(null, "jo", "wrong").getToken()).getStatusCode());
        // A scheme the realm does not offer is treated like no credentials and is challenged
        // again.
        assertEquals(401, send("/files", "Digest abc").getStatusCode());
        assertEquals(200, send("/files", jo).getStatusCode());
        assertEquals(403, send("/forbidden", jo).getStatusCode());
        // Valid Basic credentials on a URI that offers only NTLM give 403, not a new challenge.
        assertEquals(403, send("/ntlm-only", jo).getStatusCode());
    }

    @Test
    public void clientAnswersBasicAndCachesTheTokenOnItsChannel() throws Exception
    {
        Object principal = "jo's context";
        BlockingHttpCall call = call(principal, "/files", new SimpleHttpCredentialsProvider("jo", "pw"));
        assertEquals("GET /files", call.send().getBodyAsString());
        // The first send takes two requests: the unauthenticated one is challenged, then it is
        // retried with Basic credentials.
        assertEquals(2, _requests.get());
        assertEquals(200, call.send().getStatusCode());
        // The second send takes one request, because the token cached on the channel is sent up
        // front.
        assertEquals(3, _requests.get());
        // Destroying the principal's context closes its channel, which releases _destroyed.
        _client.destroyPrincipalContext(principal);
        assertTrue(_destroyed.await(5, TimeUnit.SECONDS));
    }

    @Test
    public void unansweredChallengesReachTheCaller() throws Exception
    {
        // With no provider, the 401 is returned to the caller rather than retried.
        assertEquals(401, call(null, "/files", null).send().getStatusCode());
        _requests.set(0);
        assertEquals(401, call(null, "/files", new SimpleHttpCredentialsProvider("jo", "wrong")).send().getStatusCode());
        // Wrong credentials are retried until the client gives up, 22 requests in all; changing
        // the client's retry limit changes this number.
        assertEquals(22, _requests.get());
    }

    @Test
    public void clientAnswersNtlmBeforeBasic() throws Exception
    {
        BlockingHttpCall call = _client.createBlockingHttpCall(new URL("http://127.0.0.1:" + _ntlmPort + "/"));
        // The NTLM server challenges with both schemes, and only the NTLM path can reach 200,
        // through Type 1, Type 2 and then Type 3.
        call.setCredentialsProvider(new SimpleHttpCredentialsProvider("DOMAIN", "user", "Secret1"));
        HttpResponse response = call.send();
        assertEquals(200, response.getStatusCode());
        assertEquals("welcome", response.getBodyAsString());
    }

    @Test
    public void basicCredentialsParseTheirToken()
    {
        // The domain ends at the backslash, and the password keeps everything after the first
        // colon.
        BasicCredentials parsed = new BasicCredentials("Basic " + Base64.encode("corp\\jo:pa:ss".getBytes()));
        assertEquals("corp", parsed.getDomain());
        assertEquals("jo", parsed.getUsername());
        assertEquals("pa:ss", parsed.getPassword());
        // A token with no colon yields neither user name nor password.
        BasicCredentials noColon = new BasicCredentials("Basic " + Base64.encode("jo".getBytes()));
        assertNull(noColon.getUsername());
        assertNull(noColon.getPassword());
        // Rebuilding from getToken keeps domain, user name and password.
        BasicCredentials roundTrip = new BasicCredentials(parsed.getToken());
        assertEquals("corp", roundTrip.getDomain());
        assertEquals("jo", roundTrip.getUsername());
        assertEquals("pa:ss", roundTrip.getPassword());
    }
}
