// Stand-in for the app's tile and imagery servers (the *.example hosts, which do not exist): a
// small HTTP server on this machine that serves a placeholder picture for every image path.
package server;

import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import javax.imageio.ImageIO;

public final class PlaceholderServer {
    /** The setting that points the app's *.example base URLs at a server. */
    public static final String SETTING = "app.server";

    private static HttpServer server;

    private PlaceholderServer() {
    }

    /**
     * Starts the server once and points the setting at it; returns its base URL.
     */
    public static synchronized String start() throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/", exchange -> {
                String path = exchange.getRequestURI().getPath();
                String name = path.substring(path.lastIndexOf('/') + 1);
                byte[] body = name.endsWith(".jpg") || name.endsWith(".png") ? picture(name) : null;
                exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
                if (body != null) {
                    try (OutputStream out = exchange.getResponseBody()) {
                        out.write(body);
                    }
                }
                exchange.close();
            });
            server.start();
            System.setProperty(SETTING, "http://127.0.0.1:" + server.getAddress().getPort() + "/app_server/");
        }
        return System.getProperty(SETTING);
    }

    /**
     * One solid grey square; the realistic moon layers ("mr_...") are padded to the full size
     * their download check expects.
     */
    private static byte[] picture(String name) throws IOException {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 64; y++) {
            for (int x = 0; x < 64; x++) image.setRGB(x, y, new Color(150, 150, 150).getRGB());
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, name.endsWith(".png") ? "png" : "jpg", out);
        byte[] data = out.toByteArray();
        if (!name.startsWith("mr_") || !name.endsWith(".jpg")) return data;
        // JPEG comment segments (FF FE, 16-bit length) after the start marker, 64 kB each.
        ByteArrayOutputStream padded = new ByteArrayOutputStream();
        padded.write(data, 0, 2);
        byte[] comment = new byte[65533];
        for (int i = 0; i < 24; i++) {
            padded.write(0xFF);
            padded.write(0xFE);
            padded.write(0xFF);
            padded.write(0xFF);
            padded.write(comment);
        }
        padded.write(data, 2, data.length - 2);
        return padded.toByteArray();
    }
}
