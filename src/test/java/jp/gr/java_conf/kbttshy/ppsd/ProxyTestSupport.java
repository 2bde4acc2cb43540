package jp.gr.java_conf.kbttshy.ppsd;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import com.sun.net.httpserver.HttpServer;

/**
 * Starts ppsd as its users do (PersonalProxyServerDaemon.main with ~/.ppsd/ppsd.conf in a
 * temporary home) and talks to it over plain sockets. Each test class runs in its own JVM.
 */
public class ProxyTestSupport {

    public static File home;
    public static File confDir;
    public static int port;

    /** Starts ppsd with portNo, guiMode=false, dataDir and documentRoot set, plus the given lines. */
    public static void start(String... confLines) throws Exception {
        home = Files.createTempDirectory("ppsd").toFile();
        confDir = new File(home, ".ppsd");
        new File(home, "www").mkdirs();
        port = freePort();
        StringBuilder conf = new StringBuilder("portNo=" + port + "\nguiMode=false\n"
                + "dataDir=" + new File(home, "data") + "\ndocumentRoot=" + new File(home, "www") + "\n");
        for (String line : confLines) {
            conf.append(line).append('\n');
        }
        write(new File(confDir, "ppsd.conf"), conf.toString());
        System.setProperty("user.home", home.getPath());
        PersonalProxyServerDaemon.main(new String[0]);
        waitFor(() -> open(port));
    }

    /**
     * Waits, up to a minute, for a state ppsd reaches in its own time (a cache file, a log line, a
     * port, a window); fails if it never comes. The machines are shared and slow at times.
     */
    public static void waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; !done.call(); i++) {
            if (i == 1200) {
                throw new AssertionError("timed out waiting");
            }
            Thread.sleep(50);
        }
    }

    public static boolean open(int port) {
        try (Socket s = new Socket("127.0.0.1", port)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** The cache header of a body file, once ppsd has written it whole (after it has answered). */
    public static String cachedHeader(File body) throws Exception {
        File header = new File(body + ".header");
        waitFor(() -> header.exists() && read(header).contains("Access-Counter"));
        return read(header);
    }

    public static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    public static void write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.ISO_8859_1));
    }

    public static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
    }

    /** The cache file of a URL path on the given origin port, as ppsd stores it. */
    public static File cacheFile(int originPort, String path) {
        return new File(home, "data/http/127.0.0.1:" + originPort + path);
    }

    /** GET through the proxy; the whole answer, status line and header included. */
    public static String get(String url) throws IOException {
        return request(port, "GET " + url + " HTTP/1.0\r\n\r\n");
    }

    public static String get(String url, String headerLines) throws IOException {
        return request(port, "GET " + url + " HTTP/1.0\r\n" + headerLines + "\r\n");
    }

    /** Sends raw request text to 127.0.0.1:port and reads the answer until the connection ends. */
    public static String request(int port, String text) throws IOException {
        try (Socket socket = new Socket("127.0.0.1", port)) {
            socket.setSoTimeout(20000);
            OutputStream out = socket.getOutputStream();
            out.write(text.getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
            InputStream in = socket.getInputStream();
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                answer.write(buffer, 0, n);
            }
            return answer.toString("ISO-8859-1");
        }
    }

    public static String statusLine(String answer) {
        int i = answer.indexOf("\r\n");
        return i < 0 ? answer : answer.substring(0, i);
    }

    public static String body(String answer) {
        int i = answer.indexOf("\r\n\r\n");
        return i < 0 ? "" : answer.substring(i + 4);
    }

    /** The value of a header field of the answer, or null. */
    public static String header(String answer, String name) {
        int end = answer.indexOf("\r\n\r\n");
        for (String line : (end < 0 ? answer : answer.substring(0, end)).split("\r\n")) {
            int colon = line.indexOf(':');
            if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase(name)) {
                return line.substring(colon + 1).trim();
            }
        }
        return null;
    }

    /**
     * An origin server on 127.0.0.1. Pages are "content type" and body by path; every request's
     * method, URI and headers are kept. A page with Last-Modified answers 304 to that date.
     */
    public static class Origin {
        public final HttpServer server;
        public final int port;
        public final Map<String, String[]> pages = new HashMap<>();
        public final List<String> requests = new ArrayList<>();

        public Origin() throws IOException {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            port = server.getAddress().getPort();
            server.createContext("/", exchange -> {
                synchronized (requests) {
                    requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
                            + new HashMap<>(exchange.getRequestHeaders()));
                }
                String[] page = pages.get(exchange.getRequestURI().getPath());
                String since = exchange.getRequestHeaders().getFirst("If-Modified-Since");
                if (page == null) {
                    exchange.sendResponseHeaders(404, -1);
                } else if (since != null && List.of(page).indexOf("Last-Modified") > 1
                        && since.equals(page[List.of(page).indexOf("Last-Modified") + 1])) {
                    exchange.sendResponseHeaders(304, -1);
                } else {
                    for (int i = 2; i + 1 < page.length; i += 2) {
                        exchange.getResponseHeaders().add(page[i], page[i + 1]);
                    }
                    byte[] bytes = page[1].getBytes(StandardCharsets.ISO_8859_1);
                    exchange.getResponseHeaders().add("Content-Type", page[0]);
                    exchange.sendResponseHeaders(200, bytes.length);
                    exchange.getResponseBody().write(bytes);
                }
                exchange.close();
            });
            server.start();
        }

        /** Adds a page: type, body, then header name and value pairs. */
        public void page(String path, String... typeBodyHeaders) {
            pages.put(path, typeBodyHeaders);
        }

        public String url(String path) {
            return "http://127.0.0.1:" + port + path;
        }

        public int count(String path) {
            int n = 0;
            synchronized (requests) {
                for (String r : requests) {
                    if (r.startsWith("GET " + path + " ") || r.startsWith("POST " + path + " ")) {
                        n++;
                    }
                }
            }
            return n;
        }
    }
}
