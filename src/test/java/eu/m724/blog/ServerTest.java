/*
 * Starts Server on a temporary out directory, reads the address it prints to standard output, and
 * sends raw requests to check that a file inside is served, an unknown path gives 404, and a path
 * with .. cannot reach a file placed next to the output directory.
 */
package eu.m724.blog;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ServerTest {
    @TempDir
    Path directory;

    @Test
    void servesOnlyFilesInsideTheOutput() throws Exception {
        Path out = Files.createDirectory(directory.resolve("out"));
        Files.writeString(out.resolve("index.html"), "the index");
        Files.writeString(directory.resolve("secret.txt"), "outside");

        // start() announces its address on System.out, so the stream is swapped to capture it and
        // restored in finally even if start fails.
        final PrintStream stdout = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            new Server(out).start();
        } finally {
            System.setOut(stdout);
        }
        // Removing the fixed prefix leaves a URI whose host and port the raw requests connect to.
        URI address = URI.create(printed.toString().strip().replace("Server started on ", ""));

        assertEquals("HTTP/1.1 200 OK|the index", get(address, "/"));
        assertEquals("HTTP/1.1 404 Not Found|Not found", get(address, "/nothing.html"));
        // secret.txt does exist one level above out, so a 404 here shows the path was refused
        // rather than just not found.
        assertEquals("HTTP/1.1 404 Not Found|Not found", get(address, "/../secret.txt"));
    }

    /** Sends a raw request line, because HTTP clients normalise ".." away; gives "status line|body". */
    private static String get(URI address, String path) throws Exception {
        try (Socket socket = new Socket(address.getHost(), address.getPort())) {
            // readAllBytes returns only when the server closes the connection, which an HTTP/1.0
            // request without keep-alive lets it do.
            socket.getOutputStream().write(("GET " + path + " HTTP/1.0\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            String response = new String(socket.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            // The body starts after the first blank line, so 4 is added to skip the CRLF CRLF pair
            // itself.
            return response.lines().findFirst().orElse("") + "|" + response.substring(response.indexOf("\r\n\r\n") + 4);
        }
    }
}
