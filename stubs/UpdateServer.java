/*
 * Stand-in for the HUB's update server, on localhost only. It serves the APK file it is given as
 * /HUB.apk and a /version.json naming the given version and versionCode with the apkSize and
 * apkSha256 it computes from that file when it starts. The file is read again for each download,
 * so a file changed after the start no longer matches the manifest.
 *
 *   java stubs/UpdateServer.java PORT APK VERSION VERSION_CODE
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class UpdateServer {
    public static HttpServer start(int port, File apk, String version, long versionCode)
            throws IOException, NoSuchAlgorithmException {
        byte[] bytes = Files.readAllBytes(apk.toPath());
        StringBuilder sha = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) {
            sha.append(String.format("%02x", b));
        }
        String manifest = "{\"version\":\"" + version + "\",\"versionCode\":" + versionCode
                + ",\"apkSize\":" + bytes.length + ",\"apkSha256\":\"" + sha + "\"}";
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/version.json")) {
                reply(exchange, "application/json", manifest.getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/HUB.apk")) {
                reply(exchange, "application/vnd.android.package-archive",
                        Files.readAllBytes(apk.toPath()));
            } else {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
            }
        });
        server.start();
        return server;
    }

    private static void reply(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
    }

    public static void main(String[] args) throws Exception {
        start(Integer.parseInt(args[0]), new File(args[1]), args[2], Long.parseLong(args[3]));
        System.out.println("Update server stand-in on http://localhost:" + args[0] + "/");
    }
}
