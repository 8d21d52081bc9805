package com.tordator.djfeelinggood.viraltiktok.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * A stand-in for the track server, the server that hosts the playlist's audio, which can't be had
 * here. It serves the files of a folder (stubs/tracks: short placeholder WAV files) on this
 * machine at http://127.0.0.1:PORT/tracks/NAME with their content types; a missing file is a 404,
 * and /tracks/ itself is a plain HTML listing of the folder (a text/html answer).
 *
 * Run alone: java stubs/src/com/tordator/djfeelinggood/viraltiktok/stubs/TrackServer.java [port] [folder]
 * (defaults 8808 and stubs/tracks). The tests start it through {@link #start(int, File)}.
 */
public class TrackServer {

    public static void main(String[] args) throws IOException {
        final int port = args.length > 0 ? Integer.parseInt(args[0]) : 8808;
        final File folder = new File(args.length > 1 ? args[1] : "stubs/tracks");
        start(port, folder);
        System.out.println("Serving " + folder + " at http://127.0.0.1:" + port + "/tracks/");
    }

    /**
     * Starts serving the folder on 127.0.0.1 at the port, on the server's own thread.
     */
    public static HttpServer start(int port, final File folder) throws IOException {
        final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/tracks/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                final String name = exchange.getRequestURI().getPath().substring("/tracks/".length());
                final File file = new File(folder, name);
                if (name.isEmpty()) {
                    send(exchange, 200, "text/html", listing(folder));
                } else if (name.contains("/") || !file.isFile()) {
                    send(exchange, 404, "text/plain", ("Not found: " + name).getBytes(StandardCharsets.UTF_8));
                } else {
                    send(exchange, 200, name.endsWith(".wav") ? "audio/wav" : "application/octet-stream", Files.readAllBytes(file.toPath()));
                }
            }
        });
        server.start();
        return server;
    }

    private static byte[] listing(File folder) {
        final String[] names = folder.list();
        Arrays.sort(names);
        final StringBuilder html = new StringBuilder("<html><body><h1>tracks</h1><ul>\n");
        for (String name : names) {
            html.append("<li><a href=\"").append(name).append("\">").append(name).append("</a></li>\n");
        }
        return html.append("</ul></body></html>\n").toString().getBytes(StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange exchange, int code, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(code, body.length);
        final OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
