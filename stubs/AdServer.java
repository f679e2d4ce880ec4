/*
 * Stand-in for the ad service that the app's ad helpers call; it is not the real service. A small
 * JDK-only HTTP server for this machine, started from the project's root:
 *
 *     java stubs/AdServer.java [port] [ads file]
 *
 * Either may come alone. The port defaults to the one in the app's ads_service_url setting, the ads file to
 * stubs/ads.tsv: one ad a line, "adtype<TAB>app name<TAB>package name".
 *
 * POST getad.php (packagename, adtype): {"success":1,"data":[{"app_name":..,"package_name":..,
 *     "app_icon":..}]} with the ads of that adtype, or {"success":0} when it has none.
 * POST updatedownloadcount.php (packagename), updatecount.php (frompackagename,
 *     clickedpackagename): counted. GET counts: the counts, "download <package> <n>" and
 *     "click <from> <clicked> <n>", a line each.
 * GET icon.png: the placeholder icon that every ad's app_icon names.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AdServer {

    private static final Map<String, Integer> counts = new TreeMap<>();

    public static void main(String[] args) throws IOException {
        int port = settingPort();
        Path adsFile = Path.of("stubs/ads.tsv");
        for (String arg : args) {
            if (arg.matches("\\d+")) {
                port = Integer.parseInt(arg);
            } else {
                adsFile = Path.of(arg);
            }
        }
        List<String> ads = Files.readAllLines(adsFile);
        byte[] icon = Files.readAllBytes(Path.of("stubs/icon.png"));

        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> form = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            System.out.println(exchange.getRequestMethod() + " " + path + " " + form);
            switch (path) {
                case "/getad.php":
                    String iconUrl = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/icon.png";
                    StringBuilder data = new StringBuilder();
                    for (String line : ads) {
                        String[] ad = line.split("\t");
                        if (ad.length == 3 && ad[0].equals(form.get("adtype"))) {
                            data.append(data.length() == 0 ? "" : ",").append("{\"app_name\":").append(quote(ad[1]))
                                    .append(",\"package_name\":").append(quote(ad[2]))
                                    .append(",\"app_icon\":").append(quote(iconUrl)).append('}');
                        }
                    }
                    reply(exchange, "application/json", data.length() == 0 ? "{\"success\":0}"
                            : "{\"success\":1,\"data\":[" + data + "]}");
                    break;
                case "/updatedownloadcount.php":
                    count(exchange, "download " + form.get("packagename"));
                    break;
                case "/updatecount.php":
                    count(exchange, "click " + form.get("frompackagename") + " " + form.get("clickedpackagename"));
                    break;
                case "/counts":
                    StringBuilder text = new StringBuilder();
                    synchronized (counts) {
                        counts.forEach((key, n) -> text.append(key).append(' ').append(n).append('\n'));
                    }
                    reply(exchange, "text/plain", text.toString());
                    break;
                case "/icon.png":
                    send(exchange, "image/png", 200, icon);
                    break;
                default:
                    send(exchange, "text/plain", 404, "not found".getBytes(StandardCharsets.UTF_8));
            }
        });
        server.start();
        System.out.println("Ad service stand-in on http://127.0.0.1:" + port + "/");
    }

    /** The port of ads_service_url in the app's strings. */
    private static int settingPort() throws IOException {
        Matcher matcher = Pattern.compile("\"ads_service_url\">[^<]*:(\\d+)/")
                .matcher(Files.readString(Path.of("src/main/res/values/strings.xml")));
        if (!matcher.find()) {
            throw new IllegalStateException("no port in ads_service_url");
        }
        return Integer.parseInt(matcher.group(1));
    }

    private static Map<String, String> form(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                form.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static void count(HttpExchange exchange, String key) throws IOException {
        int n;
        synchronized (counts) {
            n = counts.merge(key, 1, Integer::sum);
        }
        reply(exchange, "application/json", "{\"success\":1,\"count\":" + n + "}");
    }

    private static String quote(String text) {
        return '"' + text.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
    }

    private static void reply(HttpExchange exchange, String type, String body) throws IOException {
        send(exchange, type, 200, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, String type, int status, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
