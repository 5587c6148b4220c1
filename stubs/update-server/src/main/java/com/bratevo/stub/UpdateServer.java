// Stand-in for the project's release feed (https://exampleuser.github.io/bratevo/update.json), written
// for this project's runs and tests: serves one JSON file on 127.0.0.1, read anew on each request.
// By hand: java stubs/update-server/src/main/java/com/bratevo/stub/UpdateServer.java PORT FILE
package com.bratevo.stub;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

public final class UpdateServer {
    private final HttpServer server;

    private UpdateServer(HttpServer server) {
        this.server = server;
    }

    /** Port 0 picks a free port; see url(). */
    public static UpdateServer start(int port, Path file) throws IOException {
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            byte[] body = Files.readAllBytes(file);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return new UpdateServer(server);
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/update.json";
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        System.out.println("Feed at " + start(Integer.parseInt(args[0]), Path.of(args[1])).url());
    }
}
