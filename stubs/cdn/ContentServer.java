// Stand-in for the game's CDN, the content server that the DLC config's baseUrl (or the DLCServer
// meta-data) names: a plain static-file HTTP server on 127.0.0.1 that serves the files of one folder
// (GET; 404 for what the folder lacks). It logs each requested path in order. Built on the JDK's
// com.sun.net.httpserver.
package cdn;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ContentServer {
    private final HttpServer server;
    /** The path of each request, in the order received. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    /** Serves root on 127.0.0.1 at an ephemeral port. */
    public ContentServer(final File root) throws IOException {
        final String rootPath = root.getCanonicalPath() + File.separator;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestURI().getPath());
            File file = new File(root, exchange.getRequestURI().getPath()).getCanonicalFile();
            if (!exchange.getRequestMethod().equals("GET") || !file.getPath().startsWith(rootPath) || !file.isFile()) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                byte[] body = Files.readAllBytes(file.toPath());
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        server.start();
    }

    /** "http://127.0.0.1:<port>", with no trailing "/". */
    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }
}
