// Stand-in for the operator's image host (StunInfo.imageDownloadURL): an HTTP server on 127.0.0.1
// serving the branding images put into it, and 404 for any other path.
package operator;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ImageServer {
    private final Map<String, byte[]> images = new ConcurrentHashMap<>();
    private HttpServer server;

    /** Serves image at the path, e.g. "/S43883_icon.png". */
    public void put(String path, byte[] image) {
        images.put(path, image);
    }

    /** Starts on a free port; returns the base URL, ending in "/". */
    public String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            byte[] image = images.get(exchange.getRequestURI().getPath());
            exchange.sendResponseHeaders(image == null ? 404 : 200, image == null ? -1 : image.length);
            if (image != null) {
                try (OutputStream body = exchange.getResponseBody()) {
                    body.write(image);
                }
            }
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }
}
