// Stand-in for the game server, on 127.0.0.1 at a free port: the billing reflection API answers
// {"status":"0"} for a request naming an orderId and a productId, {"status":"500"} otherwise, and
// /files/ serves the files of a folder for downloads; over TLS when given an SSLContext. See README,
// "Stand-ins".
package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;

public class GameServer {
    private final HttpServer server;
    private final File files;

    public GameServer(File files) throws IOException {
        this(files, null);
    }

    public GameServer(File files, SSLContext tls) throws IOException {
        this.files = files;
        InetSocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(), 0);
        if (tls == null) {
            server = HttpServer.create(address, 0);
        } else {
            HttpsServer https = HttpsServer.create(address, 0);
            https.setHttpsConfigurator(new HttpsConfigurator(tls));
            server = https;
        }
        server.createContext("/api/billing", this::billing);
        server.createContext("/files/", this::file);
        server.start();
    }

    public String url() {
        return (server instanceof HttpsServer ? "https" : "http") + "://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void billing(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String status = "500";
        try {
            JSONObject request = new JSONObject(body.substring(body.indexOf('=') + 1));
            if (!request.optString("orderId").isEmpty() && !request.optString("productId").isEmpty()) {
                status = "0";
            }
        } catch (JSONException e) {
            System.out.println("[server] bad billing request: " + body);
        }
        send(exchange, 200, ("{\"status\":\"" + status + "\"}").getBytes(StandardCharsets.UTF_8));
    }

    private void file(HttpExchange exchange) throws IOException {
        File file = new File(files, exchange.getRequestURI().getPath().substring("/files/".length()));
        if (file.isFile()) {
            send(exchange, 200, Files.readAllBytes(file.toPath()));
        } else {
            send(exchange, 404, new byte[0]);
        }
    }

    private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
