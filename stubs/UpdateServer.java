// Stand-in for the update server, which can't be had here: it answers only what RemoteUpdater calls.
// GET /api/update/apk?version=V&variant=X on 127.0.0.1:8787, the one plain-HTTP origin that a debug
// build accepts, serves DIR/V-X.apk to a request with "Authorization: Bearer TOKEN".
// Run: java stubs/UpdateServer.java DIR TOKEN
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UpdateServer {
  public static void main(String[] args) throws Exception {
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8787), 0);
    server.createContext("/api/update/apk", exchange -> {
      Matcher query = Pattern.compile("version=(\\d+)&variant=(\\w+)").matcher(String.valueOf(exchange.getRequestURI().getQuery()));
      Path apk = query.matches() ? Path.of(args[0], query.group(1) + "-" + query.group(2) + ".apk") : null;
      boolean allowed = ("Bearer " + args[1]).equals(exchange.getRequestHeaders().getFirst("Authorization"));
      if (!"GET".equals(exchange.getRequestMethod()) || !allowed || apk == null || !Files.isRegularFile(apk)) {
        exchange.sendResponseHeaders(allowed ? 404 : 401, -1);
      } else {
        exchange.sendResponseHeaders(200, Files.size(apk));
        Files.copy(apk, exchange.getResponseBody());
      }
      exchange.close();
    });
    server.start();
    System.out.println("Update server on http://127.0.0.1:8787, serving " + args[0]);
  }
}
