// A replacement of the Evvinex API server, for running the SDK on this machine where the real
// server cannot be reached. It takes what the SDK sends (POST /event/publish and
// POST /register-exception with the x-auth-key header), answers 200 and prints one line per request.
// Run: java stubs/EvvinexApiServer.java PORT   (binds 127.0.0.1 only)

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Set;

public class EvvinexApiServer {

    private static final Set<String> PATHS = Set.of("/event/publish", "/register-exception");

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", EvvinexApiServer::handle);
        server.start();
        System.out.println("Evvinex API server replacement listening on http://127.0.0.1:" + port);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        boolean known = "POST".equals(exchange.getRequestMethod()) && PATHS.contains(path);
        System.out.println(exchange.getRequestMethod() + " " + path + " x-auth-key="
                + exchange.getRequestHeaders().getFirst("x-auth-key") + " " + body);
        exchange.sendResponseHeaders(known ? 200 : 404, -1);
        exchange.close();
    }
}
