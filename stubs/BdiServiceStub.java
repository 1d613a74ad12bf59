/*
 * A stand-in for the BDI REST service, which can't be had here: a small in-memory server, written from what
 * BdiClientImpl sends, that stores the posted documents and serves them back. Plain HTTP on 127.0.0.1 only.
 * Start it with: java stubs/BdiServiceStub.java PORT [PEM_FILE]
 * Given a PEM file, every request must carry that file's text, base64-encoded, in the X-CERT header.
 */
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.zip.GZIPInputStream;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class BdiServiceStub implements HttpHandler {

    private static final String API_PATH = "/rest-service/api/";
    private static final String[] KEY_PARAMS = {"product", "tenantid", "workspace", "dataid"};

    /** The posted documents, in order, by data type, product, tenant id, workspace and data id. */
    private final Map<String, List<String>> documents = new HashMap<>();
    private final String pem;

    private BdiServiceStub(String pem) {
        this.pem = pem;
    }

    /**
     * Starts the stand-in on 127.0.0.1.
     * @param port The port, 0 for a free one.
     * @param pemFile The client certificate that every request must carry, or null to check none.
     * @return The running server.
     */
    public static HttpServer start(int port, String pemFile) throws IOException {
        String pem = pemFile == null ? null : new String(Files.readAllBytes(Paths.get(pemFile)), StandardCharsets.UTF_8).trim();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(API_PATH, new BdiServiceStub(pem));
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), args.length > 1 ? args[1] : null);
        System.out.println("BDI service stand-in on http://127.0.0.1:" + server.getAddress().getPort() + API_PATH);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String answer;
        try {
            answer = serve(exchange);
        } catch (Refusal refusal) {
            status = refusal.status;
            answer = "{\"message\":" + quote(refusal.getMessage()) + "}";
        }
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + status);
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String serve(HttpExchange exchange) throws IOException {
        if (pem != null && !pem.equals(decodeCertificate(exchange.getRequestHeaders().getFirst("X-CERT")))) {
            throw new Refusal(401, "The X-CERT header does not carry the client certificate");
        }
        String[] path = exchange.getRequestURI().getPath().substring(API_PATH.length()).split("/");
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        for (String param : KEY_PARAMS) {
            if (query.get(param) == null || query.get(param).isEmpty()) {
                throw new Refusal(400, "Missing query parameter: " + param);
            }
        }
        String dataType = path[0];
        String dataId = query.get("dataid");
        String operation = exchange.getRequestMethod() + " " + (path.length == 2 ? path[1] : "");
        switch (operation) {
            case "POST data-in":
                documents.computeIfAbsent(key(dataType, query, dataId), k -> new ArrayList<>()).add(readBody(exchange));
                return "{\"status\":\"stored\"}";
            case "GET data":
                String searchString = query.get("searchString");
                return array(stored(dataType, query, dataId).stream()
                        .filter(document -> searchString == null || document.contains(searchString))
                        .skip(Long.parseLong(query.getOrDefault("from", "0")))
                        .limit(Long.parseLong(query.getOrDefault("size", String.valueOf(Long.MAX_VALUE))))
                        .collect(Collectors.toList()));
            case "GET result-query":
                List<String> result = stored(dataType, query, dataId);
                if (result.isEmpty()) {
                    throw new Refusal(404, "Nothing was posted under data id " + dataId);
                }
                return array(result);
            case "GET bulk-result-query":
                StringBuilder results = new StringBuilder();
                for (String id : dataId.split(",")) {
                    results.append(results.length() == 0 ? "{" : ",").append(quote(id)).append(":")
                            .append(array(stored(dataType, query, id)));
                }
                return results.append("}").toString();
            default:
                throw new Refusal(404, "No such operation: " + operation);
        }
    }

    private String decodeCertificate(String header) {
        try {
            return header == null ? null : new String(Base64.getDecoder().decode(header), StandardCharsets.UTF_8).trim();
        } catch (IllegalArgumentException ex) {
            return null;
        }
    }

    private List<String> stored(String dataType, Map<String, String> query, String dataId) {
        return documents.getOrDefault(key(dataType, query, dataId), Collections.emptyList());
    }

    private static String key(String dataType, Map<String, String> query, String dataId) {
        return String.join("\n", dataType, query.get("product"), query.get("tenantid"), query.get("workspace"), dataId);
    }

    private static Map<String, String> parseQuery(String rawQuery) throws UnsupportedEncodingException {
        Map<String, String> query = new HashMap<>();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            int equals = pair.indexOf('=');
            String name = equals < 0 ? pair : pair.substring(0, equals);
            String value = equals < 0 ? "" : pair.substring(equals + 1);
            query.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
        return query;
    }

    private static String readBody(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        String encoding = exchange.getRequestHeaders().getFirst("Content-Encoding");
        if ("gzip".equalsIgnoreCase(encoding)) {
            in = new GZIPInputStream(in);
        } else if (encoding != null && !"identity".equalsIgnoreCase(encoding)) {
            throw new Refusal(415, "Unsupported Content-Encoding: " + encoding);
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int len; (len = in.read(buffer)) > 0; ) {
            body.write(buffer, 0, len);
        }
        return new String(body.toByteArray(), StandardCharsets.UTF_8);
    }

    private static String array(List<String> documents) {
        return "[" + String.join(",", documents) + "]";
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    /** An answer other than 200, with its message. */
    private static class Refusal extends RuntimeException {
        private final int status;

        Refusal(int status, String message) {
            super(message);
            this.status = status;
        }
    }
}
