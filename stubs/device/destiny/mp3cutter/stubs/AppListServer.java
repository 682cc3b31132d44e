/*
 * Stand-in for the maker's app list service, which this machine can't reach: a small HTTP server
 * on this machine, on the port that NetworkUtils.jsonUrl names, serving the files of stubs/apps
 * (apps.json and the icons it links to).
 */
package destiny.mp3cutter.stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;

import unnamed.NetworkUtils;

public class AppListServer {
    static final File ROOT = new File("stubs/apps");

    /** Starts the server unless it already runs in this process. */
    public static void start() throws IOException {
        HttpServer server;
        try {
            server = HttpServer.create(new InetSocketAddress("localhost", new URL(NetworkUtils.jsonUrl).getPort()), 0);
        } catch (BindException alreadyRunning) {
            return;
        }
        server.createContext("/", exchange -> {
            File file = new File(ROOT, exchange.getRequestURI().getPath());
            boolean found = file.isFile() && file.getCanonicalPath().startsWith(ROOT.getCanonicalPath());
            byte[] body = found ? Files.readAllBytes(file.toPath()) : new byte[0];
            exchange.getResponseHeaders().set("Content-Type", file.getName().endsWith(".json") ? "application/json" : "image/png");
            exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }
}
