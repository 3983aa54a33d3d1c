/*
 * Stand-in for the blog, which can't be had here: an HTTP server on 127.0.0.1:8089, the address
 * that the app's blog_link names, run by the tests and Start in their own process. It serves the
 * posts in stubs/blog/posts (a file's name is the post's title, its text the post's body) as a
 * Blogger JSON feed at /feeds/posts/default, each body HTML-escaped as Blogger sends it, and the
 * cover images in stubs/blog/covers at /covers/.
 */
package com.norvedor.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

public class BlogStub {
    private static HttpServer server;

    /** Starts the server once in this process; later calls find it running. */
    public static synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        Path blog = Paths.get("stubs", "blog");
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8089), 0);
        // Sends this JSON for any query string, unlike Blogger, which answers this path with an
        // Atom feed unless alt=json is asked for.
        server.createContext("/feeds/posts/default", exchange ->
                send(exchange, feed(blog.resolve("posts")).getBytes(StandardCharsets.UTF_8)));
        server.createContext("/covers/", exchange ->
                send(exchange, Files.readAllBytes(blog.resolve(exchange.getRequestURI().getPath().substring(1)))));
        server.start();
    }

    static String feed(Path posts) throws IOException {
        StringBuilder entries = new StringBuilder();
        try (Stream<Path> files = Files.list(posts).sorted()) {
            for (Path post : (Iterable<Path>) files::iterator) {
                String body = Files.readString(post).replace("&", "&amp;").replace("<", "&lt;")
                        .replace(">", "&gt;").replace("\"", "&quot;");
                entries.append(entries.length() == 0 ? "" : ",")
                        .append("{\"title\":{\"$t\":").append(json(post.getFileName().toString()))
                        .append("},\"content\":{\"type\":\"html\",\"$t\":").append(json(body)).append("}}");
            }
        }
        return "{\"feed\":{\"entry\":[" + entries + "]}}";
    }

    static String json(String text) {
        return '"' + text.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + '"';
    }

    static void send(HttpExchange exchange, byte[] body) throws IOException {
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
