// Replacement for the app's page bundle server (not to be had here): serves the page bundles of a folder on
// loopback. A page's bundle is the file named by the last part of the page name, with ".js": a request for
// "www.app.example'&~map'&~map$$1.0.0" gets map.js. A page the folder hasn't gets 404.
package bundleserver;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class BundleServer {

    private final HttpServer server;

    public BundleServer(final File folder) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String[] parts = exchange.getRequestURI().getPath().substring(1).split("\\$\\$")[0].split("'&~");
            File bundle = new File(folder, parts[parts.length - 1] + ".js");
            byte[] body = bundle.isFile() ? Files.readAllBytes(bundle.toPath()) : new byte[0];
            exchange.sendResponseHeaders(bundle.isFile() ? 200 : 404, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    /** The server address, to which the app adds a page name. */
    public String getAddress() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }
}
