/*
 * Stand-in for the servers the app calls (AppConstants, set by CGIInitHelper): the game list CGI,
 * the log store (upload info, the PUT of log.zip and its download), the debug-log bind report and
 * the error report CGI, and the game covers that the game list names (stubs/data/covers). One JDK
 * HTTP server on 127.0.0.1:80; stubs/hosts points the hosts the code names here. Other stand-ins
 * add their own routes with route().
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

public final class StubServer {

    private static final String DATA_DIR = "stubs/data";
    private static final String[] STREAM_DOMAINS = {"stream.example", "dev.stream.example"};

    /** Key of the JVM-wide dispatch slot in the system properties (a JDK type, seen by every class loader). */
    private static final String SHARED_DISPATCH = "stubs.StubServer.dispatch";

    private static StubServer sServer;

    private final HttpHandler mDispatch = new HttpHandler() {
        @Override
        public void handle(HttpExchange exchange) throws IOException {
            dispatch(exchange);
        }
    };
    private final List<Route> mRoutes = new ArrayList<>();
    private final List<Request> mRequests = new ArrayList<>();
    /** What was PUT to the log store, by path. */
    private final Map<String, byte[]> mStore = new ConcurrentHashMap<>();
    private final AtomicInteger mUploadCount = new AtomicInteger();

    /**
     * Each Robolectric sandbox loads this class anew, while the port is bound once per JVM: the
     * server is shared, and the latest caller's instance takes its requests.
     */
    @SuppressWarnings("unchecked")
    public static synchronized StubServer start() throws IOException {
        if (sServer == null) {
            sServer = new StubServer();
        }
        synchronized (System.getProperties()) {
            AtomicReference<HttpHandler> shared = (AtomicReference<HttpHandler>) System.getProperties().get(SHARED_DISPATCH);
            if (shared == null) {
                final AtomicReference<HttpHandler> slot = new AtomicReference<>();
                HttpServer server = bind();
                server.createContext("/", new HttpHandler() {
                    @Override
                    public void handle(HttpExchange exchange) throws IOException {
                        slot.get().handle(exchange);
                    }
                });
                server.setExecutor(Executors.newCachedThreadPool(new ThreadFactory() {
                    @Override
                    public Thread newThread(Runnable r) {
                        Thread t = new Thread(r, "stub-server");
                        t.setDaemon(true);
                        return t;
                    }
                }));
                startAsDaemon(server);
                System.getProperties().put(SHARED_DISPATCH, slot);
                shared = slot;
            }
            shared.set(sServer.mDispatch);
        }
        return sServer;
    }

    private StubServer() {
        for (String domain : STREAM_DOMAINS) {
            route("live." + domain, "/game/gametypesetting", new DataFileHandler("games.json"));
            route("live." + domain, "/game/cover/", new CoverHandler());
            route("api." + domain, "/v1/s3store/info", new UploadInfoHandler());
            route("api." + domain, "/s3/", new StoreHandler());
            route("monitor." + domain, "/debug/report", new JsonOkHandler());
            route("monitor." + domain, "/error/report", new JsonOkHandler());
        }
    }

    /** The server's dispatcher thread takes its starter's daemon flag: it must not keep the JVM alive. */
    private static void startAsDaemon(final HttpServer server) throws IOException {
        Thread starter = new Thread(new Runnable() {
            @Override
            public void run() {
                server.start();
            }
        });
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
    }

    /** Port 80 may be held by another test JVM on this machine for a while: wait for it. */
    private static HttpServer bind() throws IOException {
        for (int i = 0; ; i++) {
            try {
                return HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
            } catch (BindException e) {
                if (i == 1500) {
                    throw e;
                }
                try {
                    Thread.sleep(200);
                } catch (InterruptedException ie) {
                    throw e;
                }
            }
        }
    }

    /** A later route for the same host and prefix replaces the earlier one. */
    public void route(String host, String pathPrefix, HttpHandler handler) {
        synchronized (mRoutes) {
            for (int i = 0; i < mRoutes.size(); i++) {
                Route r = mRoutes.get(i);
                if (r.host.equals(host) && r.prefix.equals(pathPrefix)) {
                    mRoutes.remove(i);
                    break;
                }
            }
            mRoutes.add(new Route(host, pathPrefix, handler));
        }
    }

    public List<Request> requests() {
        synchronized (mRequests) {
            return new ArrayList<>(mRequests);
        }
    }

    public void clear() {
        synchronized (mRequests) {
            mRequests.clear();
        }
    }

    private void dispatch(HttpExchange exchange) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("Host");
        host = host == null ? "" : host.replaceFirst(":\\d+$", "").toLowerCase();
        String path = exchange.getRequestURI().getRawPath();
        byte[] body = readAll(exchange.getRequestBody());
        Request request = new Request(exchange.getRequestMethod(), host, path,
                exchange.getRequestURI().getRawQuery() == null ? "" : exchange.getRequestURI().getRawQuery(), body);
        synchronized (mRequests) {
            mRequests.add(request);
        }
        // The body was read for the record: handlers get it again from the exchange.
        exchange.setStreams(new ByteArrayInputStream(body), null);
        exchange.setAttribute("request", request);
        Route best = null;
        synchronized (mRoutes) {
            for (Route r : mRoutes) {
                if ((r.host.equals(host) || r.host.equals("*")) && path.startsWith(r.prefix)
                        && (best == null || r.prefix.length() > best.prefix.length()
                        || (r.prefix.length() == best.prefix.length() && !r.host.equals("*")))) {
                    best = r;
                }
            }
        }
        try {
            if (best == null) {
                send(exchange, 404, "text/plain", ("no route for " + host + path).getBytes(StandardCharsets.UTF_8));
            } else {
                best.handler.handle(exchange);
            }
        } catch (RuntimeException e) {
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    private static Request request(HttpExchange exchange) {
        return (Request) exchange.getAttribute("request");
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        }
    }

    private static void sendJson(HttpExchange exchange, String json) throws IOException {
        send(exchange, 200, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    static Map<String, String> parseQuery(String query) {
        Map<String, String> map = new HashMap<>();
        if (query != null && !query.isEmpty()) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                map.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return map;
    }

    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    /** Answers GET with a data file from stubs/data. */
    private static final class DataFileHandler implements HttpHandler {
        private final String mName;

        DataFileHandler(String name) {
            mName = name;
        }

        @Override
        public void handle(HttpExchange exchange) throws IOException {
            sendJson(exchange, new String(Files.readAllBytes(Paths.get(DATA_DIR, mName)), StandardCharsets.UTF_8));
        }
    }

    /** GET /game/cover/NAME: the image stubs/data/covers/NAME, or 404. */
    private static final class CoverHandler implements HttpHandler {
        @Override
        public void handle(HttpExchange exchange) throws IOException {
            String name = Paths.get(request(exchange).path).getFileName().toString();
            Path file = Paths.get(DATA_DIR, "covers", name);
            if (Files.isRegularFile(file)) {
                send(exchange, 200, "image/jpeg", Files.readAllBytes(file));
            } else {
                send(exchange, 404, "text/plain", "no such cover".getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    /** GET ?product&service&expire: a store key per call, with its upload and download URLs on this host. */
    private final class UploadInfoHandler implements HttpHandler {
        @Override
        public void handle(HttpExchange exchange) throws IOException {
            Request request = request(exchange);
            Map<String, String> params = parseQuery(request.query);
            String product = params.get("product");
            String service = params.get("service");
            if (product == null || product.isEmpty() || service == null || service.isEmpty()) {
                sendJson(exchange, "{\"code\":\"missing product or service\"}");
                return;
            }
            String url = "http://" + request.host + "/s3/" + product + "/" + service + "/"
                    + mUploadCount.incrementAndGet() + ".zip";
            sendJson(exchange, "{\"code\":\"ok\",\"data\":{\"upload_url\":" + quote(url + "?acl=put")
                    + ",\"download_url\":" + quote(url) + "}}");
        }
    }

    /** PUT keeps the body under its path; GET gives back what was PUT there. */
    private final class StoreHandler implements HttpHandler {
        @Override
        public void handle(HttpExchange exchange) throws IOException {
            Request request = request(exchange);
            if ("PUT".equals(request.method)) {
                mStore.put(request.path, request.body);
                send(exchange, 200, "text/plain", new byte[0]);
            } else {
                byte[] data = mStore.get(request.path);
                if (data == null) {
                    send(exchange, 404, "text/plain", "no such object".getBytes(StandardCharsets.UTF_8));
                } else {
                    send(exchange, 200, "application/zip", data);
                }
            }
        }
    }

    /** Reports: recorded by dispatch, answered with ok. */
    private static final class JsonOkHandler implements HttpHandler {
        @Override
        public void handle(HttpExchange exchange) throws IOException {
            sendJson(exchange, "{\"code\":\"ok\"}");
        }
    }

    private static final class Route {
        final String host;
        final String prefix;
        final HttpHandler handler;

        Route(String host, String prefix, HttpHandler handler) {
            this.host = host;
            this.prefix = prefix;
            this.handler = handler;
        }
    }

    public static final class Request {
        public final String method, host, path, query;
        public final byte[] body;

        Request(String method, String host, String path, String query, byte[] body) {
            this.method = method;
            this.host = host;
            this.path = path;
            this.query = query;
            this.body = body;
        }

        public String bodyText() {
            return new String(body, StandardCharsets.UTF_8);
        }
    }
}
