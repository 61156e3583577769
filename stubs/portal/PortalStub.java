// Portal stand-in: a small working replacement, for this machine only, of the portal server that the
// app talks to (brand.json's apiBase points here). It answers GET requests from the files under its
// data folder: a path names a file there, and branding?admin_id=N names branding/N.json; anything
// else is 404. Start it with: java stubs/portal/PortalStub.java [port] [data folder]
package portal;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class PortalStub {
   public static final int PORT = 18080;
   public static final String DATA = "stubs/portal/data";

   public static HttpServer start(int port, Path data) throws IOException {
      Path root = data.toAbsolutePath().normalize();
      HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
      server.createContext("/", exchange -> {
         String path = exchange.getRequestURI().getPath();
         String query = exchange.getRequestURI().getQuery();
         if (path.endsWith("/branding")) {
            path += query != null && query.matches("admin_id=\\d+") ? "/" + query.substring(9) + ".json" : "/";
         }

         Path file = root.resolve(path.substring(1)).normalize();
         byte[] body = file.startsWith(root) && Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
         exchange.sendResponseHeaders(body != null ? 200 : 404, body != null ? body.length : -1);
         try (OutputStream out = exchange.getResponseBody()) {
            if (body != null) {
               out.write(body);
            }
         }
      });
      server.start();
      return server;
   }

   public static void main(String[] args) throws IOException {
      int port = args.length > 0 ? Integer.parseInt(args[0]) : PORT;
      Path data = Paths.get(args.length > 1 ? args[1] : DATA);
      start(port, data);
      System.out.println("Portal stand-in serving " + data + " on http://localhost:" + port + "/");
   }
}
