/*
 * Shared harness for the test classes. Its static initializer starts a local JDK HttpServer, picks
 * a free port, writes a config.ini built from the launch one and starts the program as a separate
 * java process, then waits until the program answers. Tests register canned pages with serve, call
 * the program through request, get and metadata, and read receivedHeaders and receivedBodies to
 * see what the program sent on. The maps are concurrent because the server's handler writes to
 * them while tests read them.
 */
package net.galbenia.web.opensocial.tests;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

/**
 * Starts the program once, the way the README does (EclipseStarter on ../target/launch with the
 * settings of ../launch/config.ini), with the contributor bundle of data/ beside the plug-in and
 * the stand-ins' settings pointed at a local server of this JVM, which serves specs and targets.
 */
public class Program {
    public static final HttpServer local;
    /** http://localhost:port of the local server, and of the program's /ccm context. */
    public static final String LOCAL, CCM;
    /**
     * Pages by local path: status, content type and body, then header name and value pairs. A
     * later serve call for the same path replaces the earlier page.
     */
    static final Map<String, String[]> pages = new ConcurrentHashMap<String, String[]>();
    /** The last request each local path received: its headers and its body. */
    public static final Map<String, Headers> receivedHeaders = new ConcurrentHashMap<String, Headers>();
    public static final Map<String, String> receivedBodies = new ConcurrentHashMap<String, String>();

    static {
        try {
            // Port 0 lets the system pick a free port, which is read back afterwards to build
            // LOCAL.
            local = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
            local.createContext("/", exchange -> {
                String path = exchange.getRequestURI().getPath();
                // Headers and body are recorded before the answer is sent, so a test can read them
                // as soon as its request returns. Each request overwrites the previous record for
                // its path.
                receivedHeaders.put(path, exchange.getRequestHeaders());
                receivedBodies.put(path, read(exchange.getRequestBody()));
                String[] page = pages.getOrDefault(path, new String[] {"404", "text/plain", "none"});
                // Extra header pairs start at offset 3. Content-Type is set after them, so it
                // replaces any pair with the same name.
                for (int i = 3; i < page.length; i += 2) {
                    exchange.getResponseHeaders().add(page[i], page[i + 1]);
                }
                exchange.getResponseHeaders().set("Content-Type", page[1]);
                byte[] body = page[2].getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(Integer.parseInt(page[0]), body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            });
            local.start();
            LOCAL = "http://localhost:" + local.getAddress().getPort();
            int port;
            try (ServerSocket s = new ServerSocket(0)) {
                port = s.getLocalPort();
            }
            CCM = "http://localhost:" + port + "/ccm";
            start(port);
        } catch (Exception e) {
            // The first test that touches Program fails with this cause, and later ones fail with
            // NoClassDefFoundError.
            throw new ExceptionInInitializerError(e);
        }
    }

    /**
     * The paths are relative, so the working directory must be the tests folder. The temporary
     * configuration directory gives each run its own config.ini.
     */
    static void start(int port) throws Exception {
        Properties config = new Properties();
        try (InputStream in = new FileInputStream("../launch/config.ini")) {
            config.load(in);
        }
        config.setProperty("osgi.bundles", config.getProperty("osgi.bundles") + ",reference:file:"
                + new File("data/contributor").getAbsolutePath() + "/");
        config.setProperty("net.galbenia.ajax.port", String.valueOf(port));
        config.setProperty("net.galbenia.ajax.users", "alice:secret");
        // Only /allowed/ is on the request whitelist, gadget specs may also come from /spec/ and
        // /friend/, and friend1 is mapped to /friend/. The tests depend on these prefixes.
        config.setProperty("net.galbenia.ajax.whitelist", LOCAL + "/allowed/");
        config.setProperty("net.galbenia.ajax.gadgetWhitelist", LOCAL + "/allowed/," + LOCAL + "/spec/," + LOCAL + "/friend/");
        config.setProperty("net.galbenia.ajax.friends", "friend1=" + LOCAL + "/friend/");
        File dir = Files.createTempDirectory("configuration").toFile();
        try (OutputStream out = new FileOutputStream(new File(dir, "config.ini"))) {
            config.store(out, null);
        }
        // Output and errors go to target/program.log, and the shutdown hook stops the process when
        // the test JVM exits.
        final Process program = new ProcessBuilder("java", "-cp", "../target/launch/*",
                "org.eclipse.core.runtime.adaptor.EclipseStarter", "-configuration", dir.getPath(), "-consoleLog")
                .redirectErrorStream(true).redirectOutput(new File("target/program.log")).start();
        Runtime.getRuntime().addShutdownHook(new Thread(program::destroy));
        // Polls every 100 ms, up to 600 times (about a minute), until the core script answers 200.
        // A refused connection counts as status -1, so the loop keeps waiting. When the limit is
        // reached it returns without an error, and the tests then fail on their own.
        for (int i = 0; i < 600 && get(CCM + "/web/services/gadgetJavascript/core").status != 200; i++) {
            Thread.sleep(100);
        }
    }

    /** Serves status, content type and body at the local path, with header name, value pairs. */
    public static String serve(String path, int status, String type, String body, String... headers) {
        // Example: serve("/a", 200, "text/plain", "x", "X-A", "1") stores {"200", "text/plain",
        // "x", "X-A", "1"} and returns LOCAL + "/a".
        String[] page = new String[3 + headers.length];
        page[0] = String.valueOf(status);
        page[1] = type;
        page[2] = body;
        System.arraycopy(headers, 0, page, 3, headers.length);
        pages.put(path, page);
        return LOCAL + path;
    }

    public static class Response {
        public int status;
        public Map<String, List<String>> headers;
        public String body;

        /**
         * Matches the name without regard to case and returns the first value. HttpURLConnection
         * also keeps the status line under a null key, and equalsIgnoreCase returns false for
         * null.
         */
        public String header(String name) {
            for (Map.Entry<String, List<String>> h : headers.entrySet()) {
                if (name.equalsIgnoreCase(h.getKey())) {
                    return h.getValue().get(0);
                }
            }
            return null;
        }
    }

    /** GET, or POST when body is given; headers are name, value pairs. */
    public static Response request(String url, String body, String... headers) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            // headers must have an even length, or headers[i + 1] throws
            // ArrayIndexOutOfBoundsException.
            for (int i = 0; i < headers.length; i += 2) {
                c.setRequestProperty(headers[i], headers[i + 1]);
            }
            if (body != null) {
                c.setDoOutput(true);
                c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
            }
            Response r = new Response();
            r.status = c.getResponseCode();
            r.headers = c.getHeaderFields();
            // For status 400 and above the body is read from the error stream, because
            // getInputStream throws for those. A null stream gives an empty body.
            InputStream in = r.status < 400 ? c.getInputStream() : c.getErrorStream();
            r.body = in == null ? "" : read(in);
            return r;
        } catch (IOException e) {
            Response r = new Response();
            r.status = -1;
            r.body = e.toString();
            return r;
        }
    }

    public static final String[] ALICE = {"Authorization", "Basic " + Base64.getEncoder().encodeToString("alice:secret".getBytes())};

    /** Metadata of gadgets, each a spec URL and a module id, asked for by a signed-in user. */
    public static Response metadata(String... gadgets) {
        StringBuilder json = new StringBuilder("{\"gadgets\":[");
        for (int i = 0; i < gadgets.length; i += 2) {
            // URLs and module ids are put into the JSON unescaped, so they must not contain quotes
            // or backslashes.
            json.append(i > 0 ? "," : "").append("{\"url\":\"" + gadgets[i] + "\",\"moduleId\":\"" + gadgets[i + 1] + "\"}");
        }
        return request(CCM + "/rest/metadata", json.append("]}").toString(), ALICE);
    }

    /** A token the program issued for the signed-in user and module 7 of a spec it can fetch. */
    public static String token() {
        String spec = serve("/spec/token.xml", 200, "text/xml", "<Module><ModulePrefs/><Content type='html'/></Module>");
        // Takes the first st value in the answer. group throws IllegalStateException if find
        // matched nothing.
        Matcher m = Pattern.compile("\"st\":\"([^\"]+)\"").matcher(metadata(spec, "7").body);
        m.find();
        return m.group(1);
    }

    public static String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    public static Response get(String url, String... headers) {
        return request(url, null, headers);
    }

    static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0;) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
