// Stand-in for the CAS settings server (an ad service that can't be had here), for trying the
// plugin on this machine: java stubs/SettingsServer.java <port> <folder>
// A GET whose query has bundle=<id> gets the bytes of <folder>/<id>.json, or an empty reply when
// there is no such file, which the plugin reads as an id that is not registered.
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

public class SettingsServer {
    public static void main(String[] args) throws Exception {
        Path folder = Path.of(args[1]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            byte[] body = new byte[0];
            for (String pair : String.valueOf(exchange.getRequestURI().getQuery()).split("&")) {
                Path file = folder.resolve(pair.substring(pair.indexOf('=') + 1) + ".json");
                if (pair.startsWith("bundle=") && Files.isRegularFile(file)) body = Files.readAllBytes(file);
            }
            exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        System.out.println("Settings stand-in on http://127.0.0.1:" + args[0]);
    }
}
