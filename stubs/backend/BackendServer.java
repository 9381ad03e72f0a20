/*
 * Stand-in for the app's backend (online config, ad configs, ad lists, ad images, system
 * messages): a small HTTP server on loopback that serves the files of a folder by path, 404 for
 * none. Its sample data is in data/ beside it. Run: java backend.BackendServer [folder] [port]
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public final class BackendServer implements HttpHandler {

    /** The port that the app's shipped config names. */
    public static final int PORT = 18765;

    private final File folder;
    private final HttpServer server;

    private BackendServer(File folder, int port) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this);
        server.start();
    }

    public static BackendServer start(File folder, int port) throws IOException {
        return new BackendServer(folder, port);
    }

    public void stop() {
        server.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        File file = new File(folder, exchange.getRequestURI().getPath());
        byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : null;
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.getResponseHeaders().set("Content-Type",
                    file.getName().endsWith(".png") ? "image/png" : "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            OutputStream out = exchange.getResponseBody();
            out.write(body);
        }
        exchange.close();
    }

    public static void main(String[] args) throws IOException {
        File folder = new File(args.length > 0 ? args[0] : "stubs/backend/data");
        int port = args.length > 1 ? Integer.parseInt(args[1]) : PORT;
        start(folder, port);
        System.out.println("Serving " + folder + " on http://localhost:" + port + "/");
    }
}
