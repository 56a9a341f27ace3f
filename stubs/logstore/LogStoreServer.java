package logstore;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.InflaterInputStream;

/**
 * A small working replacement for the crash-log store (a log service's HTTP track API) that
 * CISXcrash posts to. It takes POST …/logstores/crashlog/track with a deflate body whose inflated
 * size is x-log-bodyrawsize, parses the JSON and keeps each entry of __logs__: printed, kept in
 * memory and appended as one JSON line to the file given. Anything else gets 400 and nothing is kept.
 *
 * Usage: java logstore.LogStoreServer PORT FILE
 */
public class LogStoreServer {
    public final List<JsonObject> entries = new ArrayList<>();
    private final File out;
    private final HttpServer server;

    public LogStoreServer(int port, File out) throws IOException {
        this.out = out;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 400;
        try {
            if (exchange.getRequestMethod().equals("POST")
                    && exchange.getRequestURI().getPath().endsWith("/logstores/crashlog/track")
                    && "deflate".equals(exchange.getRequestHeaders().getFirst("x-log-compresstype"))) {
                byte[] body = inflate(exchange.getRequestBody());
                String rawSize = exchange.getRequestHeaders().getFirst("x-log-bodyrawsize");
                if (rawSize != null && Integer.parseInt(rawSize) == body.length) {
                    JsonObject json = new Gson().fromJson(new String(body, StandardCharsets.UTF_8), JsonObject.class);
                    keep(json.getAsJsonArray("__logs__"));
                    status = 200;
                }
            }
        } catch (Exception e) {
            System.out.println("LogStoreServer refused: " + e);
        }
        exchange.sendResponseHeaders(status, -1);
        exchange.close();
    }

    private static byte[] inflate(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new InflaterInputStream(in).transferTo(bytes);
        return bytes.toByteArray();
    }

    private synchronized void keep(JsonArray logs) throws IOException {
        try (Writer writer = new FileWriter(out, StandardCharsets.UTF_8, true)) {
            for (JsonElement log : logs) {
                entries.add(log.getAsJsonObject());
                System.out.println("LogStoreServer kept: " + log);
                writer.write(log + "\n");
            }
        }
    }

    public static void main(String[] args) throws IOException {
        new LogStoreServer(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("LogStoreServer listening on 127.0.0.1:" + args[0]);
    }
}
