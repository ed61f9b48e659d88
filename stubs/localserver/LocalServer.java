/*
 * Stand-in for the app's REST servers (account, wallet, entrance, version, push, auth, auth52, r2drop,
 * share-file and key servers) and for the licence server, which always refuses. One HTTP server on a free
 * localhost port (the JDK's com.sun.net.httpserver, bodies with gson); its state lives in memory (State) and
 * every answer is computed from the request and that state. The key server's (and the signalling host's)
 * socket.io connection comes to the same URL: a front port hands websocket upgrades to /socket.io/ to a
 * signaling.SignalingRelay (so do the file-share channels' websockets, /v1/channel/{id}/ws) and every other
 * connection to the HTTP server, byte for byte.
 */
package localserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class LocalServer {

    /** Answers one request; throws Call.Refusal for an error answer. */
    interface Handler {
        Object handle(Call call) throws Exception;
    }

    private static final class Route {
        final String method;
        final String[] segments;
        final Handler handler;
        final int score;

        Route(String method, String path, Handler handler) {
            this.method = method;
            this.segments = path.startsWith("/") ? path.substring(1).split("/") : path.split("/");
            this.handler = handler;
            int s = 0;
            for (int i = 0; i < segments.length && i < 30; i++) {
                if (!segments[i].startsWith("{")) s |= 1 << (30 - i);
            }
            this.score = s;
        }
    }

    static final Gson GSON = new GsonBuilder().serializeNulls().create();

    private final List<Route> routes = new ArrayList<>();
    private final State state = new State();
    private HttpServer http;
    private ServerSocket front;
    private signaling.SignalingRelay relay;
    private ExecutorService executor;
    private String baseUrl;

    private LocalServer() {
        Endpoints.register(this);
    }

    /** Starts a server on a free localhost port. */
    public static LocalServer start() {
        return start(0);
    }

    public static LocalServer start(int port) {
        LocalServer server = new LocalServer();
        try {
            server.http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.front = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
            server.relay = signaling.SignalingRelay.start();
        } catch (IOException e) {
            throw new IllegalStateException("cannot open a localhost port", e);
        }
        server.executor = Executors.newCachedThreadPool();
        server.http.setExecutor(server.executor);
        server.http.createContext("/", server::serve);
        server.http.start();
        server.executor.execute(server::acceptFront);
        server.baseUrl = "http://127.0.0.1:" + server.front.getLocalPort() + "/";
        server.state.baseUrl = server.baseUrl;
        return server;
    }

    public void stop() {
        try {
            front.close();
            relay.stop();
        } catch (IOException ignored) {
            // already closed
        }
        http.stop(0);
        executor.shutdownNow();
    }

    /** Front port: a socket.io websocket upgrade goes to the relay, anything else to the HTTP server. */
    private void acceptFront() {
        while (!front.isClosed()) {
            try {
                Socket client = front.accept();
                executor.execute(() -> forward(client));
            } catch (IOException closed) {
                return;
            }
        }
    }

    private void forward(Socket client) {
        try (Socket c = client) {
            InputStream in = c.getInputStream();
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            for (int b, n = 0; n < 4 && (b = in.read()) != -1; ) {
                head.write(b);
                n = (b == '\r' || b == '\n') ? n + 1 : 0;
            }
            String text = head.toString("ISO-8859-1");
            boolean socketIo = text.matches("(?s)\\w+ /+(socket\\.io/|v1/channel/[^/ ]+/ws).*") && text.toLowerCase().contains("upgrade: websocket");
            int port = socketIo ? Integer.parseInt(relay.url().replaceFirst(".*:", "")) : http.getAddress().getPort();
            try (Socket back = new Socket(InetAddress.getLoopbackAddress(), port)) {
                back.getOutputStream().write(head.toByteArray());
                executor.execute(() -> pipe(in, back));
                pipe(back.getInputStream(), c);
            }
        } catch (IOException ignored) {
            // either side went away
        }
    }

    private static void pipe(InputStream from, Socket to) {
        try {
            byte[] buf = new byte[8192];
            for (int n; (n = from.read(buf)) > 0; ) to.getOutputStream().write(buf, 0, n);
            to.shutdownOutput();
        } catch (IOException ignored) {
            // either side went away
        }
    }

    /** "http://127.0.0.1:PORT/", ending with a slash. */
    public String baseUrl() {
        return baseUrl;
    }

    public int port() {
        return front.getLocalPort();
    }

    /** The server's state, for a test's own calls (e.g. a licence expiry, which no HTTP call can set). */
    public State state() {
        return state;
    }

    void on(String method, String path, Handler handler) {
        routes.add(new Route(method, path, handler));
    }

    private void serve(HttpExchange exchange) throws IOException {
        int status = 200;
        String body;
        byte[] raw = null;
        try {
            Call call = new Call(exchange, state);
            Route best = null;
            for (Route r : routes) {
                if (r.method.equals(call.method) && call.matches(r.segments) && (best == null || r.score > best.score)) {
                    best = r;
                }
            }
            if (best == null) {
                throw new Call.Refusal(404, "no such endpoint: " + call.method + " " + call.path);
            }
            call.bind(best.segments);
            Object result;
            synchronized (state) {
                result = best.handler.handle(call);
            }
            if (result instanceof byte[]) raw = (byte[]) result;
            body = result instanceof String ? (String) result : GSON.toJson(result);
        } catch (Call.Refusal r) {
            status = r.status;
            body = GSON.toJson(r.toJson());
        } catch (Exception e) {
            status = 400;
            body = GSON.toJson(new Call.Refusal(400, String.valueOf(e)).toJson());
        }
        byte[] bytes = raw != null ? raw : body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", raw != null ? "application/octet-stream" : "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Runs the server alone: {@code java -cp ... localserver.LocalServer [port]}. */
    public static void main(String[] args) throws Exception {
        LocalServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("localserver listening at " + server.baseUrl());
        Thread.currentThread().join();
    }
}
