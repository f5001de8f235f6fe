// Stand-in for the two image servers that can't be had here: the Electro download (a POST of the
// form field slider) and the wallpapers server (a GET of a file name). It serves a folder's files.
// Run: java stubs/ImageServer.java PORT FOLDER (port 0 takes a free one; the first line names it).

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ImageServer {
    public static void main(String[] args) throws IOException {
        Path folder = Path.of(args[1]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            Path file = null;
            if (exchange.getRequestMethod().equals("POST")) {
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                Matcher slider = Pattern.compile("(?:^|&)slider=([^&]*)").matcher(body);
                if (exchange.getRequestURI().getPath().equals("/electro/download") && slider.find()) {
                    file = folder.resolve("electro/" + URLDecoder.decode(slider.group(1), StandardCharsets.UTF_8) + ".jpg");
                }
            } else {
                file = folder.resolve(exchange.getRequestURI().getPath().substring(1));
            }
            if (file == null) {
                answer(exchange, 400, "bad request".getBytes());
            } else if (!Files.isRegularFile(file)) {
                answer(exchange, 404, "no such file".getBytes());
            } else {
                answer(exchange, 200, Files.readAllBytes(file));
            }
        });
        server.start();
        System.out.println("Serving " + folder + " on http://127.0.0.1:" + server.getAddress().getPort());
    }

    private static void answer(HttpExchange exchange, int status, byte[] body) throws IOException {
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + status);
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
