// Stand-in for the school's API server, JDK only: on this machine it takes an exam upload at
// POST /upload_exam, refuses one without a token (401), stores each part in a folder under the
// part's name and answers {"success":"SUCCESS"}.
// Run: java stubs/api/ApiServer.java [port, 8080] [folder, uploads]
package api;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.ISO_8859_1;

public class ApiServer {

    public static HttpServer start(int port, Path folder) throws IOException {
        Files.createDirectories(folder);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/upload_exam", exchange -> {
            String token = exchange.getRequestHeaders().getFirst("Authorization");
            String answer = "{\"success\":\"UNAUTHORIZED\"}";
            int code = 401;
            if (token != null && !token.isBlank()) {
                String type = exchange.getRequestHeaders().getFirst("Content-Type");
                // ISO-8859-1 keeps every byte of the file as one char.
                String body = new String(exchange.getRequestBody().readAllBytes(), ISO_8859_1);
                for (String part : body.split(Pattern.quote("--" + type.substring(type.indexOf("boundary=") + 9)))) {
                    int start = part.indexOf("\r\n\r\n");
                    Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(part);
                    if (start >= 0 && name.find()) {
                        Files.write(folder.resolve(name.group(1)), part.substring(start + 4, part.length() - 2).getBytes(ISO_8859_1));
                    }
                }
                answer = "{\"success\":\"SUCCESS\"}";
                code = 200;
            }
            exchange.sendResponseHeaders(code, answer.length());
            exchange.getResponseBody().write(answer.getBytes());
            exchange.close();
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 8080, Path.of(args.length > 1 ? args[1] : "uploads"));
    }
}
