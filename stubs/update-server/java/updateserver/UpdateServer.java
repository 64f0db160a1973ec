/*
 * Stand-in for the mView release host: a small HTTPS server for the modernizer's update jobs.
 * It serves the releases found in folders <releases>/<version>_<builddate>/ under /mview_release/:
 *   release_list.properties                    lines <builddate>=<version>, made from the folder names
 *   release_<version>_<builddate>.xml          the release's update4j configuration, built by update4j
 *                                              from the folder's files (base path ${user.dir})
 *   <version>_<builddate>/<file>               the files themselves
 * Anything else answers 404.
 * Usage: UpdateServer <port> [releases folder] [key store (PKCS12, password changeit)]
 */
package updateserver;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.update4j.Configuration;
import org.update4j.FileMetadata;

public class UpdateServer {
    public static final String ROOT = "/mview_release/";

    private static final Pattern RELEASE_FOLDER = Pattern.compile("([^_/]+)_(\\d{14})");
    private static final Pattern CONFIGURATION = Pattern.compile("release_" + RELEASE_FOLDER.pattern() + "\\.xml");

    private final Path releases;

    private UpdateServer(Path releases) {
        this.releases = releases.toAbsolutePath().normalize();
    }

    public static void main(String[] args) throws Exception {
        Path releases = Path.of(args.length > 1 ? args[1] : "stubs/update-server/releases");
        Path keyStore = Path.of(args.length > 2 ? args[2] : "stubs/update-server/localhost.p12");
        HttpsServer server = start(Integer.parseInt(args[0]), releases, keyStore);
        System.out.println("Release host stand-in on https://localhost:" + server.getAddress().getPort() + ROOT
                + " serving " + releases.toAbsolutePath());
    }

    /** Starts the server on the loopback address; port 0 takes a free one. */
    public static HttpsServer start(int port, Path releases, Path keyStore) throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keyStore)) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", new UpdateServer(releases)::handle);
        server.start();
        return server;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String path = exchange.getRequestURI().getPath();
            byte[] body = path.startsWith(ROOT) ? answer(path.substring(ROOT.length()), exchange) : null;
            if (body == null) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    /** The body for a name under ROOT, or null when there is none. */
    private byte[] answer(String name, HttpExchange exchange) throws IOException {
        if (name.equals("release_list.properties")) {
            StringBuilder list = new StringBuilder();
            try (Stream<Path> folders = Files.list(releases)) {
                folders.map(folder -> RELEASE_FOLDER.matcher(folder.getFileName().toString()))
                        .filter(Matcher::matches).sorted((a, b) -> a.group(2).compareTo(b.group(2)))
                        .forEach(m -> list.append(m.group(2)).append('=').append(m.group(1)).append('\n'));
            }
            return list.toString().getBytes(StandardCharsets.UTF_8);
        }
        Matcher configuration = CONFIGURATION.matcher(name);
        if (configuration.matches()) {
            String folder = configuration.group(1) + "_" + configuration.group(2);
            if (!Files.isDirectory(releases.resolve(folder)))
                return null;
            StringWriter xml = new StringWriter();
            Configuration.builder()
                    .baseUri("https://" + exchange.getRequestHeaders().getFirst("Host") + ROOT + folder + "/")
                    .basePath("${user.dir}")
                    .files(FileMetadata.streamDirectory(releases.resolve(folder)))
                    .build()
                    .write(xml);
            return xml.toString().getBytes(StandardCharsets.UTF_8);
        }
        Path file = releases.resolve(name).normalize();
        if (!file.startsWith(releases) || !Files.isRegularFile(file)
                || !RELEASE_FOLDER.matcher(releases.relativize(file).getName(0).toString()).matches())
            return null;
        return Files.readAllBytes(file);
    }
}
