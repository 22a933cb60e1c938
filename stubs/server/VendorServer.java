// Stand-in for the servers that the app talks to and that can't be had here: the vendor's
// (apps.vendor.example: the client's plist pages, the device registration API) and the client's
// member site (applogin checks, /app/user.cfm, members-only pages). Plain JDK. Start it with
//   java stubs/server/VendorServer.java PORT FOLDER
// It serves FOLDER's files by request path (proxied, absolute-form requests too), checks applogin
// requests against FOLDER/users.txt (a line a user: username, MD5 of the password, level), and
// records each device registration in FOLDER/registrations.txt, printing it as well.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VendorServer {

    private static final String INCORRECT = "<html><body><p class=\"errortext\"><b>Incorrect username or password</b></p></body></html>";

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), Paths.get(args[1]));
        System.out.println("Serving " + args[1] + " on http://localhost:" + server.getAddress().getPort());
    }

    public static HttpServer start(int port, Path folder) throws IOException {
        // drop requests that don't arrive whole within a second, such as TLS handshakes (the app
        // tries https first on some member-site URLs), so that they fail at once
        System.setProperty("sun.net.httpserver.maxReqTime", "1");
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            try {
                handle(exchange, folder);
            } catch (IOException e) {
                System.err.println(exchange.getRequestURI() + ": " + e);
            } finally {
                exchange.close();
            }
        });
        server.start();
        return server;
    }

    private static void handle(HttpExchange exchange, Path folder) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
        params.putAll(parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));

        if (path.equals("/api/registerDevice")) {
            String line = "registered device: token=" + params.get("token") + " package=" + params.get("package")
                    + " version=" + params.get("version") + " deviceId=" + params.get("deviceId");
            synchronized (VendorServer.class) {
                Files.writeString(folder.resolve("registrations.txt"), line + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            }
            System.out.println(line);
            send(exchange, 200, "text/plain", "OK");
            return;
        }

        Path file = folder.resolve(path.substring(1)).normalize();
        boolean found = path.length() > 1 && Files.isRegularFile(file);
        if ("applogin".equals(params.get("action"))) {
            String username = params.get("username");
            String level = level(folder, username, params.get("password"));
            if (level == null) {
                send(exchange, 200, "text/html", INCORRECT);
                return;
            }
            if (path.equals("/app/user.cfm")) {
                send(exchange, 200, "text/plain", username + "|" + level);
                return;
            }
            if (!found) {
                send(exchange, 200, "text/html", "<html><body><h1>Welcome, " + username + "</h1></body></html>");
                return;
            }
        }
        if (!found) {
            send(exchange, 404, "text/plain", "Not found: " + path);
            return;
        }
        String type = Files.probeContentType(file);
        exchange.getResponseHeaders().set("Content-Type", type == null ? "application/octet-stream" : type);
        byte[] body = Files.readAllBytes(file);
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
    }

    /** The user's level when the password's MD5 matches users.txt, else null. */
    private static String level(Path folder, String username, String passwordMd5) throws IOException {
        List<String> lines = Files.readAllLines(folder.resolve("users.txt"));
        for (String line : lines) {
            String[] user = line.trim().split("\\s+");
            if (user.length == 3 && user[0].equals(username) && user[1].equalsIgnoreCase(passwordMd5)) {
                return user[2];
            }
        }
        return null;
    }

    private static Map<String, String> parse(String query) {
        Map<String, String> params = new HashMap<>();
        if (query != null && !query.isEmpty()) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    private static void send(HttpExchange exchange, int status, String type, String text) throws IOException {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
    }
}
