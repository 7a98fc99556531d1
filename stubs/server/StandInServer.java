/*
 * Stand-in for the distribution server and the entitlement server, for running the app here.
 * A single-file program on the JDK's com.sun.net.httpserver, with no dependencies:
 *
 *     java stubs/server/StandInServer.java <port> <data folder>
 *
 * It serves, for each project folder <data>/<id>/: application.json (with an ETag), a zip of
 * resources/ (with an ETag), the files under files/, purchases appended to purchases.log, and
 * sign-in against users.properties.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class StandInServer {
    private static final Pattern PRODUCT = Pattern.compile("\"product_identifier\"\\s*:\\s*\"([^\"]*)\"");
    private static final Set<String> issuedTokens = ConcurrentHashMap.newKeySet();
    private static Path data;

    public static void main(String[] args) throws IOException {
        data = Paths.get(args[1]).toAbsolutePath();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/projects/", StandInServer::handle);
        server.start();
        System.out.println("Stand-in server on port " + args[0] + " serving " + data);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try {
            String[] parts = exchange.getRequestURI().getRawPath().substring("/projects/".length()).split("/", 2);
            Path project = data.resolve(parts[0]).normalize();
            String rest = parts.length > 1 ? parts[1] : "";
            Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
            System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath());
            if (!project.startsWith(data) || !Files.isDirectory(project)) {
                send(exchange, 401, json("error", "Invalid app key"), null);
            } else if (exchange.getRequestMethod().equals("POST")) {
                Map<String, String> fields = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                if (rest.equals("purchase")) purchase(exchange, project, fields);
                else if (rest.equals("entitlements/signin")) signIn(exchange, project, fields);
                else send(exchange, 404, json("error", "Not found"), null);
            } else if (rest.equals("application")) {
                byte[] body = Files.readAllBytes(project.resolve("application.json"));
                String token = query.get("entitlement_token");
                if (token != null && issuedTokens.contains(token)) {
                    String text = new String(body, StandardCharsets.UTF_8);
                    int brace = text.indexOf('{') + 1;
                    body = (text.substring(0, brace) + "\"entitlements\":" + new String(json("token", token), StandardCharsets.UTF_8) + "," + text.substring(brace))
                            .getBytes(StandardCharsets.UTF_8);
                }
                sendTagged(exchange, body, exchange.getRequestHeaders().getFirst("If-None-Match"));
            } else if (rest.equals("resources") && Files.isDirectory(project.resolve("resources"))) {
                sendTagged(exchange, zip(project.resolve("resources")), query.get("etag"));
            } else {
                Path file = project.resolve("files").resolve(rest).normalize();
                if (file.startsWith(project.resolve("files")) && Files.isRegularFile(file)) {
                    send(exchange, 200, Files.readAllBytes(file), null);
                } else {
                    send(exchange, 404, json("error", "Not found"), null);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, 500, json("error", String.valueOf(e.getMessage())), null);
        }
    }

    /**
     * Each product of the JSON array "products" is appended to purchases.log.
     */
    private static void purchase(HttpExchange exchange, Path project, Map<String, String> fields) throws IOException {
        List<String> products = new ArrayList<>();
        String text = fields.getOrDefault("products", "").trim();
        if (text.startsWith("[") && text.endsWith("]")) {
            for (String object : topLevelObjects(text.substring(1, text.length() - 1))) {
                Matcher matcher = PRODUCT.matcher(object);
                if (!matcher.find()) {
                    products = null;
                    break;
                }
                products.add(object.replaceAll("\\s*\\n\\s*", " ") + "\n");
            }
        } else {
            products = null;
        }
        if (products == null || products.isEmpty()) {
            send(exchange, 400, json("error", "products must be a JSON array of objects with product_identifier"), null);
            return;
        }
        for (String product : products) {
            Files.writeString(project.resolve("purchases.log"), product, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        }
        send(exchange, 200, "{}".getBytes(StandardCharsets.UTF_8), null);
    }

    private static void signIn(HttpExchange exchange, Path project, Map<String, String> fields) throws IOException {
        Properties users = new Properties();
        Path file = project.resolve("users.properties");
        if (Files.exists(file)) {
            try (InputStream in = Files.newInputStream(file)) {
                users.load(in);
            }
        }
        String password = fields.get("password");
        if (fields.get("username") != null && password != null && password.equals(users.getProperty(fields.get("username")))) {
            String token = UUID.randomUUID().toString();
            issuedTokens.add(token);
            send(exchange, 200, json("token", token), null);
        } else {
            send(exchange, 401, json("error", "Invalid username or password"), null);
        }
    }

    /**
     * The objects of a JSON array's contents, split where the nesting returns to the top level.
     */
    private static List<String> topLevelObjects(String contents) {
        List<String> objects = new ArrayList<>();
        int depth = 0;
        int start = -1;
        boolean inString = false;
        for (int i = 0; i < contents.length(); i++) {
            char c = contents.charAt(i);
            if (inString) {
                if (c == '\\') i++;
                else if (c == '"') inString = false;
            } else if (c == '"') {
                inString = true;
            } else if (c == '{' && depth++ == 0) {
                start = i;
            } else if (c == '}' && --depth == 0) {
                objects.add(contents.substring(start, i + 1));
            }
        }
        return objects;
    }

    private static void sendTagged(HttpExchange exchange, byte[] body, String knownTag) throws Exception {
        StringBuilder tag = new StringBuilder("\"");
        for (byte b : MessageDigest.getInstance("SHA-1").digest(body)) tag.append(String.format("%02x", b));
        String etag = tag.append('"').toString();
        if (etag.equals(knownTag)) {
            exchange.getResponseHeaders().set("ETag", etag);
            exchange.sendResponseHeaders(304, -1);
            exchange.close();
        } else {
            send(exchange, 200, body, etag);
        }
    }

    private static byte[] zip(Path folder) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes); Stream<Path> files = Files.walk(folder)) {
            for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile).sorted()::iterator) {
                ZipEntry entry = new ZipEntry(folder.relativize(file).toString().replace('\\', '/'));
                entry.setTime(0);
                zip.putNextEntry(entry);
                zip.write(Files.readAllBytes(file));
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    private static Map<String, String> form(String encoded) {
        Map<String, String> fields = new HashMap<>();
        if (encoded != null) {
            for (String pair : encoded.split("&")) {
                if (pair.isEmpty()) continue;
                String[] kv = pair.split("=", 2);
                fields.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return fields;
    }

    private static byte[] json(String key, String value) {
        return ("{\"" + key + "\":\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}").getBytes(StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange exchange, int code, byte[] body, String etag) throws IOException {
        if (etag != null) exchange.getResponseHeaders().set("ETag", etag);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
