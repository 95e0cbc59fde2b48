/*
 * Stands in for the app's PHP backend (the *.php scripts under ServerConstants.SERVER_ADDRESS),
 * which cannot be had: an HTTP server on 127.0.0.1 that reads the app's forms (urlencoded from
 * Volley, multipart/form-data from MultipartUtility, or a GET query), checks api_key against the
 * setting PROMO_API_KEY (the one the native-library stand-in returns; empty when unset) and hands
 * each script's action to Scripts, whose replies are computed from the State it keeps in memory.
 * It also serves logo.png. Run by hand (after a build, which copies backend_catalogue.json to
 * target/classes):
 *   java -cp target/classes:<android-all jar, for org.json> stubs.backend.BackendServer [port]
 */
package stubs.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.json.JSONObject;

public class BackendServer {
    /** One backend script: answers an action with the fields of the form. */
    public interface Script {
        JSONObject run(String action, Map<String, String> form) throws Exception;
    }

    public static final String PATH = "/app_api_2022/";

    public final State state;
    private final HttpServer server;
    private final Map<String, Script> scripts = new HashMap<>();

    /** Binds 127.0.0.1 on the port (0 = a free one); start() begins serving. */
    public BackendServer(int port) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext(PATH, this::handle);
        state = new State();
        Scripts s = new Scripts(state, baseUrl());
        scripts.put("users_data.php", s::users);
        scripts.put("sessions.php", s::sessions);
        scripts.put("manage_groups.php", s::groups);
        scripts.put("manage_contacts.php", s::contacts);
        scripts.put("manage_templates.php", s::templates);
        scripts.put("manage_campaigns.php", s::campaigns);
        scripts.put("manage_chatbot.php", s::chatbot);
        scripts.put("order_id_new.php", s::order);
        scripts.put("more_apps.php", s::moreApps);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The address the app's SERVER_ADDRESS setting should hold. */
    public String baseUrl() {
        return "http://127.0.0.1:" + port() + PATH;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring(PATH.length());
        Script script = scripts.get(name);
        byte[] body;
        int status = 200;
        if (name.equals("logo.png")) {
            body = logo();
            exchange.getResponseHeaders().set("Content-Type", "image/png");
        } else {
            JSONObject reply;
            if (script == null) {
                status = 404;
                reply = Scripts.fail("No such script: " + name);
            } else {
                Map<String, String> form = form(exchange);
                if (!System.getenv().getOrDefault("PROMO_API_KEY", "").equals(form.getOrDefault("api_key", ""))) {
                    reply = Scripts.fail("Invalid api key");
                } else {
                    synchronized (state) {
                        try {
                            reply = script.run(form.getOrDefault("action", ""), form);
                        } catch (Exception e) {
                            reply = Scripts.fail(String.valueOf(e.getMessage()));
                        }
                    }
                }
            }
            body = reply.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        }
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    /** The fields of the query string and of the body, urlencoded or multipart (text fields). */
    static Map<String, String> form(HttpExchange exchange) throws IOException {
        Map<String, String> form = new LinkedHashMap<>();
        decode(exchange.getRequestURI().getRawQuery(), form);
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(type);
        if (type.startsWith("multipart/form-data") && boundary.find()) {
            Pattern fieldName = Pattern.compile("name=\"([^\"]*)\"");
            for (String part : body.split(Pattern.quote("--" + boundary.group(1)))) {
                int start = part.indexOf("\r\n\r\n");
                if (start < 0) continue;
                Matcher field = fieldName.matcher(part.substring(0, start));
                if (!field.find()) continue;
                String value = part.substring(start + 4);
                form.put(field.group(1), value.endsWith("\r\n") ? value.substring(0, value.length() - 2) : value);
            }
        } else {
            decode(body, form);
        }
        return form;
    }

    private static void decode(String text, Map<String, String> form) {
        if (text == null || text.isEmpty()) return;
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            form.put(URLDecoder.decode(key, StandardCharsets.UTF_8),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
    }

    /** A plain square in the app's main green. */
    private static byte[] logo() throws IOException {
        BufferedImage image = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 48; x++)
            for (int y = 0; y < 48; y++) image.setRGB(x, y, 0x128C7E);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    public static void main(String[] args) throws Exception {
        BackendServer server = new BackendServer(args.length > 0 ? Integer.parseInt(args[0]) : 8085);
        server.start();
        System.out.println(server.baseUrl());
    }
}
