/*
 * Stand-in for the TEC polling service, which can't be had here: the config over HTTP on
 * 127.0.0.1:<port> and the websocket front end on 127.0.0.1:<port + 1>. It keeps the service's
 * variables, answers connect, login, hb and the page's other calls, and publishes the variables
 * typed on its console (or handed to publish()) to every connected device. Not the real service.
 */
package it.tectonic.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TecServiceStub extends WebSocketServer {

    public final int port;
    /** Keep-alive timings (seconds) that the config hands to TEC. */
    public volatile int heartbeat = 30, watchdog = 90;
    /** While true, the service answers nothing, as a link gone silent. */
    public volatile boolean silent = false;
    /** Every message the devices sent, in order. */
    public final CopyOnWriteArrayList<String> received = new CopyOnWriteArrayList<>();

    private final JSONObject vars = new JSONObject();
    private final Set<String> authenticated = new HashSet<>();
    private final CountDownLatch started = new CountDownLatch(1);
    private HttpServer http;

    public TecServiceStub(int port) throws JSONException {
        super(new InetSocketAddress("127.0.0.1", port + 1));
        this.port = port;
        setReuseAddr(true);
        vars.put("polls", new JSONObject());
    }

    public TecServiceStub startAll() throws Exception {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::config);
        http.start();
        start();
        started.await();
        return this;
    }

    public void stopAll() throws InterruptedException {
        http.stop(0);
        stop();
    }

    private void config(HttpExchange exchange) throws java.io.IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = new byte[0];
        int status = 404;
        if (path.matches("/cfg-a-\\d+\\.json")) {
            String base = "http://127.0.0.1:" + port + "/";
            try {
                body = new JSONObject()
                        .put("heartbeat", heartbeat).put("watchdog", watchdog)
                        .put("wfe", new JSONArray().put("ws://127.0.0.1:" + (port + 1) + "/"))
                        .put("votingWebviewURL", base + "voting.html")
                        .put("pollingWebviewURL", base + "polling.html")
                        .put("androidPollingWebviewURL", base + "android-polling.html")
                        .put("termsURL", base + "terms.html")
                        .put("faqsURL", base + "faqs.html")
                        .put("androidVersion", "1.0.0")
                        .put("googlePlayURL", base + "play.html")
                        .toString().getBytes(StandardCharsets.UTF_8);
                status = 200;
            } catch (JSONException e) {
                status = 500;
            }
        }
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    @Override
    public void onStart() {
        started.countDown();
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        System.out.println("stub error: " + ex);
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        System.out.println("stub got: " + message);
        received.add(message);
        if (silent)
            return;
        try {
            JSONObject msg = new JSONObject(message);
            JSONObject headers = msg.getJSONObject("headers");
            String action = headers.getString("action");
            String tid = headers.optString("transactionId");
            JSONObject body = msg.optJSONObject("body");
            if (action.equals("hb")) {
                conn.send("{\"headers\":{\"transactionId\":" + JSONObject.quote(tid) + ",\"action\":\"hb\"},\"body\":{}}");
                return;
            }
            JSONObject reply = new JSONObject().put("headers", new JSONObject().put("transactionId", tid).put("action", action));
            if (action.equals("connect")) {
                conn.setAttachment(body.getString("deviceId"));
                reply.put("body", new JSONObject()).put("publish", deviceVars(conn));
            } else if (action.equals("login")) {
                synchronized (this) {
                    authenticated.add(conn.<String>getAttachment());
                }
                JSONObject account = deviceVars(conn).getJSONObject("userAccount");
                reply.put("body", account).put("publish", new JSONObject().put("userAccount", account));
            } else {
                reply.put("body", body == null ? new JSONObject() : body);
            }
            conn.send(reply.toString());
        } catch (JSONException e) {
            System.out.println("stub: bad message " + e);
        }
    }

    private synchronized JSONObject deviceVars(WebSocket conn) throws JSONException {
        JSONObject own = new JSONObject(vars.toString());
        own.put("userAccount", new JSONObject().put("authenticated", authenticated.contains(conn.<String>getAttachment())));
        return own;
    }

    /** Merges the given variables into the service's and sends them to every connected device. */
    public void publish(String json) throws JSONException {
        JSONObject update = new JSONObject(json);
        synchronized (this) {
            for (Iterator<String> keys = update.keys(); keys.hasNext(); ) {
                String key = keys.next();
                vars.put(key, update.get(key));
            }
        }
        broadcast(new JSONObject().put("headers", new JSONObject().put("action", "publish")).put("publish", update).toString());
    }

    public static void main(String[] args) throws Exception {
        TecServiceStub stub = new TecServiceStub(args.length > 0 ? Integer.parseInt(args[0]) : 8790).startAll();
        System.out.println("TEC service stand-in: config on http://127.0.0.1:" + stub.port + "/, websocket on ws://127.0.0.1:" + (stub.port + 1) + "/");
        System.out.println("Type a JSON object of variables to publish it, e.g. {\"polls\":{\"p1\":{\"id\":\"p1\",\"pollVisible\":true,\"pollOpen\":true,\"resultsStatus\":\"hidden\"}}}");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            try {
                if (!line.trim().isEmpty())
                    stub.publish(line);
            } catch (JSONException e) {
                System.out.println("not a JSON object: " + e.getMessage());
            }
        }
        stub.stopAll();
    }
}
