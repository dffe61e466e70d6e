/*
 * Serves files from a directory over HTTP with the JDK's built-in server, using itself as the
 * handler for every path. start must run before openBrowser, because start replaces the configured
 * address with the bound one. With the default port 0, only the bound address carries the port the
 * system actually chose.
 */
package eu.m724.blog;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public class Server implements HttpHandler {

    private final Path webroot;
    private InetSocketAddress listenAddress;

    public Server(Path webroot, InetSocketAddress listenAddress) {
        this.webroot = webroot;
        this.listenAddress = listenAddress;
    }

    public Server(Path webroot) {
        // Port 0 lets the system pick any free port on localhost.
        this(webroot, new InetSocketAddress("localhost", 0));
    }

    public void start() throws IOException {
        HttpServer server = HttpServer.create(listenAddress, 0);
        server.createContext("/", this);
        server.start();
        System.out.println("Server started on http:/" + server.getAddress());
        listenAddress = server.getAddress();
    }

    /**
     * Opens Linux default web browser.
     *
     * This, of course, only works if the OS is Linux and the webserver is
     * running on the same computer as this software. xdg-open must exist.
     */
    public void openBrowser() {
        try {
            // waitFor blocks until xdg-open exits. Any failure, including a missing executable or
            // a nonzero exit code, is only printed.
            Process process = Runtime.getRuntime().exec(new String[]{"xdg-open", "http://" + listenAddress.getHostString() + ":" + listenAddress.getPort()});
            int code = process.waitFor();
            if (code != 0) {
                throw new Exception("Exit code " + code);
            }
            System.out.println("Opened browser");
        } catch (Exception e) {
            System.out.println("Failed to open browser: " + e);
        }
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Path root = webroot.toAbsolutePath().normalize();
        // The leading slash is dropped so the path resolves under the root, and normalizing
        // collapses any "..". The startsWith check below then sends a 404 for anything that ended
        // up outside the root. For example, "/" maps to the root directory and so serves its
        // index.html.
        Path path = root.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
        if (Files.isDirectory(path)) {
            path = path.resolve("index.html");
        }
        int code = 404;
        byte[] content = "Not found".getBytes(StandardCharsets.UTF_8);
        // only serve files inside the webroot
        if (path.startsWith(root) && Files.isRegularFile(path)) {
            code = 200;
            content = Files.readAllBytes(path);
        }

        exchange.sendResponseHeaders(code, content.length);
        OutputStream body = exchange.getResponseBody();
        body.write(content);
        body.close();
    }
}
