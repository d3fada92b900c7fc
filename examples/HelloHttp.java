/*
 * The library's short example: an HttpServer on a free loopback port whose servlet answers with
 * the request's method and URI, one GET and one POST sent through a BlockingHttpCall, then both
 * ends stopped. Run it with the README's example command.
 */
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;

import net.rim.firefly.http.BlockingHttpCall;
import net.rim.firefly.http.HttpClient;
import net.rim.firefly.http.HttpMethod;
import net.rim.firefly.http.HttpRequest;
import net.rim.firefly.http.HttpResponse;
import net.rim.firefly.http.HttpServer;
import net.rim.firefly.http.HttpServlet;

public class HelloHttp {
    public static void main(String[] args) throws Exception {
        int port;
        try (ServerSocket probe = new ServerSocket(0)) {
            port = probe.getLocalPort();
        }

        HttpServer server = new HttpServer(() -> new HttpServlet() {
            public void receive(HttpRequest request, HttpResponse response) {
                response.setStatusCode(200);
                response.setStatusDescription("OK");
                response.setBody((request.getMethod() + " " + request.getRequestUri()).getBytes());
                response.complete();
            }

            public void onError(Throwable t) {
                // Also told when the client closes its idle keep-alive connection.
            }
        });
        server.start(InetAddress.getLoopbackAddress(), port);

        HttpClient client = new HttpClient();
        client.start();
        try {
            BlockingHttpCall call = client.createBlockingHttpCall(new URL("http://127.0.0.1:" + port + "/hello"));
            print(call.send(HttpMethod.GET));
            print(call.send(HttpMethod.POST, null, "some body".getBytes()));
        } finally {
            client.stop();
            server.stop();
        }
    }

    private static void print(HttpResponse response) {
        System.out.println(response.getVersion() + " " + response.getStatusCode() + " " + response.getStatusDescription());
        System.out.println(response.getBodyAsString());
    }
}
