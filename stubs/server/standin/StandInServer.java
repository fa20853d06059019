// Stand-in for the two outside services the app calls, which can't be reached here: the callook.info
// licence lookup and the static map image service. Licence records are made up, in licenses.tsv
// beside this file; a map renderer is not rebuilt, so a map is a PNG of the asked size in one colour.
//
//   java stubs/server/standin/StandInServer.java [port]   (from the project's root; port 8089 if none)
//
// GET /<CALLSIGN>/json      the licence record as JSON, or {"status":"INVALID"} for an unknown callsign
// GET /staticmap?size=WxH   a W x H PNG
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

public class StandInServer {

    static final String DATA = "stubs/server/standin/licenses.tsv";
    private static final Pattern SIZE = Pattern.compile("(?:^|&)size=(\\d+)x(\\d+)");

    /** Starts the server on 127.0.0.1; port 0 takes a free one. */
    public static HttpServer start(int port) throws IOException {
        Map<String, String> licenses = loadLicenses();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            try {
                String path = exchange.getRequestURI().getPath();
                if (path.endsWith("/staticmap")) {
                    map(exchange);
                } else if (path.matches("/[^/]+/json")) {
                    String callsign = path.substring(1, path.length() - 5).toUpperCase();
                    send(exchange, 200, "application/json",
                            licenses.getOrDefault(callsign, "{\"status\":\"INVALID\"}").getBytes(StandardCharsets.UTF_8));
                } else {
                    send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                }
            } finally {
                exchange.close();
            }
        });
        server.start();
        return server;
    }

    private static void map(HttpExchange exchange) throws IOException {
        Matcher size = SIZE.matcher(String.valueOf(exchange.getRequestURI().getRawQuery()));
        if (!size.find()) {
            send(exchange, 400, "text/plain", "size=WxH is required".getBytes(StandardCharsets.UTF_8));
            return;
        }
        BufferedImage image = new BufferedImage(Integer.parseInt(size.group(1)),
                Integer.parseInt(size.group(2)), BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = image.createGraphics();
        g.setColor(new Color(0x9CC3A0));
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        send(exchange, 200, "image/png", png.toByteArray());
    }

    /** Reads licenses.tsv: a header line naming the columns, then one record a line. */
    static Map<String, String> loadLicenses() throws IOException {
        List<String> lines = Files.readAllLines(Paths.get(DATA), StandardCharsets.UTF_8);
        Map<String, String> byCallsign = new HashMap<>();
        for (String line : lines.subList(1, lines.size())) {
            if (line.isEmpty()) {
                continue;
            }
            String[] f = line.split("\t", -1);
            byCallsign.put(f[0].toUpperCase(), "{\"status\":" + q(f[1]) + ",\"type\":" + q(f[2])
                    + ",\"current\":{\"callsign\":" + q(f[0]) + ",\"operClass\":" + q(f[3]) + "}"
                    + ",\"name\":" + q(f[4])
                    + ",\"address\":{\"line1\":" + q(f[5]) + ",\"line2\":" + q(f[6]) + ",\"attn\":" + q(f[7]) + "}"
                    + ",\"location\":{\"latitude\":" + q(f[8]) + ",\"longitude\":" + q(f[9])
                    + ",\"gridsquare\":" + q(f[10]) + "}"
                    + ",\"trustee\":{\"callsign\":" + q(f[11]) + ",\"name\":" + q(f[12]) + "}"
                    + ",\"otherInfo\":{\"grantDate\":" + q(f[13]) + ",\"expiryDate\":" + q(f[14])
                    + ",\"ulsUrl\":" + q(f[15]) + "}}");
        }
        return byCallsign;
    }

    private static String q(String value) {
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        System.out.println("Stand-in server on http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }
}
