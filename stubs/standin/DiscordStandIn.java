package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;

/**
 * Stand-in for a Discord webhook, which cannot be had here: an HTTP server on 127.0.0.1 that
 * hands on each body POSTed to it and answers 204 No Content.
 */
public final class DiscordStandIn {
    private final HttpServer server;

    public DiscordStandIn(int port, Consumer<String> bodies) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            bodies.accept(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // Always 204 here; Discord answers 200 with the message when ?wait=true is asked.
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Argument: the port. Prints each body it receives. */
    public static void main(String[] args) throws IOException {
        DiscordStandIn discord = new DiscordStandIn(Integer.parseInt(args[0]), System.out::println);
        System.out.println("Discord stand-in listening on http://127.0.0.1:" + discord.port() + "/webhook");
    }
}
