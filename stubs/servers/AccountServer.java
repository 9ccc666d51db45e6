package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the account server that activities.server.Api talks to (the real one is an outside
 * sign-in service). It keeps accounts in a properties file, email=password, and paid states under
 * "paid.email". Each path takes a flat JSON object and answers {"status":1} when done or
 * {"status":3} when refused. Run: java stubs/servers/AccountServer.java [port] [accounts file]
 */
public class AccountServer {
    static final int OK = 1;
    static final int REFUSED = 3;

    private final Path file;
    private final Properties accounts = new Properties();
    private final SecureRandom random = new SecureRandom();

    public AccountServer(Path file) throws IOException {
        this.file = file;
        if (Files.exists(file)) {
            try (Reader in = Files.newBufferedReader(file)) {
                accounts.load(in);
            }
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        Path file = Paths.get(args.length > 1 ? args[1] : "accounts.properties");
        HttpServer server = start(port, file);
        System.out.println("Account server on 127.0.0.1:" + server.getAddress().getPort() + ", accounts in " + file);
    }

    /** Starts the server on 127.0.0.1; port 0 takes a free one. */
    public static HttpServer start(int port, Path file) throws IOException {
        AccountServer accounts = new AccountServer(file);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", accounts::handle);
        server.start();
        return server;
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> request;
        try (InputStream in = exchange.getRequestBody()) {
            request = parse(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        int status;
        synchronized (this) {
            status = answer(exchange.getRequestURI().getPath().substring(1), request);
        }
        byte[] body = ("{\"status\":" + status + "}").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(status == 0 ? 404 : 200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private int answer(String path, Map<String, String> r) throws IOException {
        String email = r.getOrDefault("email", "");
        String password = r.get("password");
        boolean signedIn = !email.isEmpty() && password != null && password.equals(accounts.getProperty(email));
        switch (path) {
            case "register":
                if (email.isEmpty() || password == null || accounts.getProperty(email) != null) return REFUSED;
                accounts.setProperty(email, password);
                break;
            case "login":
                return signedIn ? OK : REFUSED;
            case "recover":
                if (accounts.getProperty(email) == null) return REFUSED;
                String temporary = Long.toString(Math.abs(random.nextLong()), 36).substring(0, 8);
                accounts.setProperty(email, temporary);
                System.out.println("Mail to " + email + ": your temporary password is " + temporary);
                break;
            case "change_email":
                String newEmail = r.getOrDefault("newemail", "");
                if (!signedIn || newEmail.isEmpty() || accounts.getProperty(newEmail) != null) return REFUSED;
                accounts.remove(email);
                accounts.setProperty(newEmail, password);
                String paid = (String) accounts.remove("paid." + email);
                if (paid != null) accounts.setProperty("paid." + newEmail, paid);
                break;
            case "change_password":
                String newPassword = r.get("newpassword");
                if (!signedIn || newPassword == null || newPassword.isEmpty()) return REFUSED;
                accounts.setProperty(email, newPassword);
                break;
            case "pay_status":
                if (!signedIn) return REFUSED;
                accounts.setProperty("paid." + email, r.getOrDefault("status", "0"));
                break;
            default:
                return 0;
        }
        try (Writer out = Files.newBufferedWriter(file)) {
            accounts.store(out, "accounts of the account server stand-in");
        }
        return OK;
    }

    /** Reads a flat JSON object whose values are strings. */
    static Map<String, String> parse(String json) {
        Map<String, String> fields = new HashMap<>();
        Matcher m = Pattern.compile("\"((?:[^\"\\\\]|\\\\.)*)\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        while (m.find())
            fields.put(unescape(m.group(1)), unescape(m.group(2)));
        return fields;
    }

    private static String unescape(String s) {
        return s.replace("\\\"", "\"").replace("\\/", "/").replace("\\\\", "\\");
    }
}
