// Stand-in for the data server that the app's updates screen (MonthlyDataCanvas) downloads from,
// http://transit.example/data/<city>/<file>; that server cannot be had. It serves the files of FOLDER/<city>/
// and answers 404 for any other path. The app reaches it as an HTTP proxy
// (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT), so requests carry the absolute URL; it serves by its path.
// Run: java stubs/DataServer.java PORT FOLDER
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class DataServer {
    public static void main(String[] args) throws Exception {
        File folder = new File(args[1]);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            File file = new File(folder, path.startsWith("/data/") ? path.substring(6) : "");
            boolean found = path.startsWith("/data/") && !path.contains("..") && file.isFile();
            byte[] body = found ? Files.readAllBytes(file.toPath()) : new byte[0];
            exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
            System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + (found ? 200 : 404));
        });
        server.start();
        System.out.println("data server stand-in on port " + args[0] + ", files from " + folder);
    }
}
