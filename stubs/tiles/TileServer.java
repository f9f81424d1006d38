// Stand-in for the map tile server, which cannot be reached here: a JDK HTTP server on 127.0.0.1
// that answers any /z/x/y.png with a plain placeholder tile, a light fill with a darker edge so
// that tile borders show. Point the "heatmap.tiles" setting at url().
package tiles;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

public class TileServer {
    private final HttpServer server;

    private TileServer(HttpServer server) {
        this.server = server;
    }

    public static TileServer start() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        byte[] tile = placeholderPng(256, 0xdde8d0, 0x9aa890);
        server.createContext("/", exchange -> {
            boolean isTile = exchange.getRequestURI().getPath().matches("/\\d+/\\d+/\\d+\\.png");
            exchange.getResponseHeaders().set("Content-Type", "image/png");
            exchange.sendResponseHeaders(isTile ? 200 : 404, isTile ? tile.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                if (isTile) {
                    out.write(tile);
                }
            }
        });
        server.start();
        return new TileServer(server);
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /** A size x size RGB PNG filled with fill and a one-pixel edge in edge. */
    static byte[] placeholderPng(int size, int fill, int edge) throws IOException {
        ByteArrayOutputStream pixels = new ByteArrayOutputStream();
        try (DeflaterOutputStream deflate = new DeflaterOutputStream(pixels)) {
            for (int y = 0; y < size; y++) {
                deflate.write(0);
                for (int x = 0; x < size; x++) {
                    int rgb = (x == 0 || y == 0) ? edge : fill;
                    deflate.write(new byte[]{(byte) (rgb >> 16), (byte) (rgb >> 8), (byte) rgb});
                }
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        DataOutputStream h = new DataOutputStream(header);
        h.writeInt(size);
        h.writeInt(size);
        h.write(new byte[]{8, 2, 0, 0, 0});
        chunk(png, "IHDR", header.toByteArray());
        chunk(png, "IDAT", pixels.toByteArray());
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream png, String type, byte[] data) throws IOException {
        DataOutputStream out = new DataOutputStream(png);
        out.writeInt(data.length);
        out.writeBytes(type);
        out.write(data);
        CRC32 crc = new CRC32();
        crc.update(type.getBytes("US-ASCII"));
        crc.update(data);
        out.writeInt((int) crc.getValue());
    }
}
