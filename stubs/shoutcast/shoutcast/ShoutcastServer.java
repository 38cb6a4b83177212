package shoutcast;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for a SHOUTcast v1 server (Nullsoft's sc_serv cannot be had here), in plain Java on the
 * JDK's HttpServer, bound to the loopback address. Every request streams one audio file to the
 * client, looped, at the configured bitrate; /7.html answers the SHOUTcast v1 status line
 * "currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle"
 * from the server's own state: clients streaming now, the most there were at once, the configured
 * maximum (a client beyond it is refused with 503), distinct client addresses streaming now, the
 * configured bitrate, and the file's name as song title. The stream status is 1 (a source is on).
 *
 * By hand: java stubs/shoutcast/shoutcast/ShoutcastServer.java FILE [PORT [MAX [KBPS]]]
 * (defaults 8000, 32, 128); the stream is then http://127.0.0.1:PORT/.
 * The app's tests use it on a free port (port 0).
 */
public final class ShoutcastServer {

    private final byte[] audio;
    private final String songTitle;
    private final int maxListeners;
    private final int bitrate;
    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    /** One entry per client streaming now. */
    private final Set<HttpExchange> listeners = new HashSet<>();
    private int peakListeners;

    /** bitrate is in kbit/s; port 0 takes a free port. */
    public ShoutcastServer(File audioFile, int port, int maxListeners, int bitrate) throws IOException {
        this.audio = Files.readAllBytes(audioFile.toPath());
        this.songTitle = audioFile.getName();
        this.maxListeners = maxListeners;
        this.bitrate = bitrate;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/7.html", this::status);
        server.createContext("/", this::stream);
        server.setExecutor(executor);
    }

    public void start() {
        server.start();
    }

    /** Closes the listening socket and every client's connection. */
    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    private void status(HttpExchange exchange) throws IOException {
        String line;
        synchronized (listeners) {
            Set<InetAddress> unique = new HashSet<>();
            for (HttpExchange listener : listeners) {
                unique.add(listener.getRemoteAddress().getAddress());
            }
            line = listeners.size() + ",1," + peakListeners + "," + maxListeners + ","
                    + unique.size() + "," + bitrate + "," + songTitle;
        }
        byte[] page = ("<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>" + line
                + "</body></html>").getBytes(StandardCharsets.ISO_8859_1);
        exchange.getResponseHeaders().set("Content-Type", "text/html");
        exchange.sendResponseHeaders(200, page.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(page);
        }
    }

    private void stream(HttpExchange exchange) throws IOException {
        synchronized (listeners) {
            if (listeners.size() >= maxListeners) {
                exchange.sendResponseHeaders(503, -1);
                exchange.close();
                return;
            }
            listeners.add(exchange);
            peakListeners = Math.max(peakListeners, listeners.size());
        }
        try (OutputStream out = exchange.getResponseBody()) {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.getResponseHeaders().set("icy-name", songTitle);
            exchange.getResponseHeaders().set("icy-br", Integer.toString(bitrate));
            exchange.sendResponseHeaders(200, 0);
            // A tenth of a second of audio every tenth of a second.
            int chunk = Math.max(1, bitrate * 1000 / 8 / 10);
            for (int at = 0; ; at = (at + chunk) % audio.length) {
                out.write(audio, at, Math.min(chunk, audio.length - at));
                out.flush();
                Thread.sleep(100);
            }
        } catch (IOException | InterruptedException gone) {
            // The client hung up or the server stopped.
        } finally {
            synchronized (listeners) {
                listeners.remove(exchange);
            }
            exchange.close();
        }
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: ShoutcastServer FILE [PORT [MAX [KBPS]]]");
            System.exit(2);
        }
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8000;
        int max = args.length > 2 ? Integer.parseInt(args[2]) : 32;
        int kbps = args.length > 3 ? Integer.parseInt(args[3]) : 128;
        ShoutcastServer server = new ShoutcastServer(new File(args[0]), port, max, kbps);
        server.start();
        System.out.println("SHOUTcast v1 stand-in: stream http://127.0.0.1:" + server.port()
                + "/ , status http://127.0.0.1:" + server.port() + "/7.html");
    }
}
