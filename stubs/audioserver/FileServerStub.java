/*
 * Serves generated WAV tones, an M3U list of them, an HTML page, a 500 error and 404 replies from
 * a JDK HttpServer on localhost, and sends the /slow/ files in eight pieces 125 ms apart.
 */
package audioserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the remote audio file server the app downloads from and takes its remote playlist
 * from (a host program, not part of the app). It serves on localhost only:
 * <ul>
 * <li>/files/NAME: a short WAV tone it makes itself (audio/wav), for NAME in {@link #FILES};</li>
 * <li>/slow/NAME: the same file, sent in pieces over about a second;</li>
 * <li>/playlist.m3u: an M3U list of the files, each after an "#EXTINF:seconds,title" line;</li>
 * <li>/page.html: a text/html page; /error: a 500 server error; anything else 404.</li>
 * </ul>
 * Run it with {@code main(port)}, e.g. port 8754 for the app's remote playlist entry.
 */
public final class FileServerStub implements AutoCloseable {
    /** Name, title, seconds and pitch in Hz of each file. */
    public static final String[][] FILES = {
            {"dawn.wav", "Dawn tone", "1", "440"},
            {"dusk.wav", "Dusk tone", "2", "660"},
    };
    private static final int RATE = 8000;

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();

    /** Serves on localhost at the port given, 0 = any free port. */
    public FileServerStub(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The full URL of a path on this server, e.g. url("/files/dawn.wav"). */
    public String url(String path) {
        return "http://localhost:" + getPort() + path;
    }

    @Override
    public void close() {
        server.stop(0);
        executor.shutdownNow();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String name = path.substring(path.lastIndexOf('/') + 1);
        if (path.equals("/playlist.m3u")) {
            StringBuilder list = new StringBuilder("#EXTM3U\n");
            for (String[] file : FILES) {
                list.append("#EXTINF:").append(file[2]).append(',').append(file[1]).append("\nfiles/").append(file[0]).append('\n');
            }
            send(exchange, 200, "audio/x-mpegurl", list.toString().getBytes(StandardCharsets.UTF_8), 1);
        } else if (path.equals("/page.html")) {
            send(exchange, 200, "text/html; charset=utf-8",
                    "<html><body>Not audio</body></html>".getBytes(StandardCharsets.UTF_8), 1);
        } else if (path.equals("/error")) {
            send(exchange, 500, "text/plain", "Server error".getBytes(StandardCharsets.UTF_8), 1);
        } else if ((path.startsWith("/files/") || path.startsWith("/slow/")) && tone(name) != null) {
            send(exchange, 200, "audio/wav", tone(name), path.startsWith("/slow/") ? 8 : 1);
        } else {
            send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8), 1);
        }
    }

    /** Sends the body in the number of pieces given, 125 ms apart. */
    private static void send(HttpExchange exchange, int code, String type, byte[] body, int pieces) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            for (int i = 0; i < pieces; i++) {
                if (i > 0) {
                    out.flush();
                    try {
                        Thread.sleep(125);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                out.write(body, body.length * i / pieces, body.length * (i + 1) / pieces - body.length * i / pieces);
            }
        }
    }

    /** The WAV file (8 kHz, 8-bit mono sine) of a name in FILES, or null. */
    public static byte[] tone(String name) {
        for (String[] file : FILES) {
            if (file[0].equals(name)) {
                int samples = RATE * Integer.parseInt(file[2]);
                ByteBuffer wav = ByteBuffer.allocate(44 + samples).order(ByteOrder.LITTLE_ENDIAN);
                wav.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + samples)
                        .put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16)
                        .putShort((short) 1).putShort((short) 1).putInt(RATE).putInt(RATE)
                        .putShort((short) 1).putShort((short) 8)
                        .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(samples);
                for (int i = 0; i < samples; i++) {
                    wav.put((byte) (128 + 100 * Math.sin(2 * Math.PI * Integer.parseInt(file[3]) * i / RATE)));
                }
                return wav.array();
            }
        }
        return null;
    }

    public static void main(String[] args) throws IOException {
        FileServerStub stub = new FileServerStub(Integer.parseInt(args[0]));
        System.out.println("Serving " + stub.url("/playlist.m3u"));
    }
}
