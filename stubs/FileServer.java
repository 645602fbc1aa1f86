/*
 * Stand-in for the small PHP file server that the app talks to (not part of this repository):
 * one folder served over the JDK's HTTP server, with the endpoints the app calls under {root}:
 *   GET  {root}/php/list.php                JSON array of {name,size,href,mime,type}, "[]" when empty
 *   GET  {root}/share/<name>                the file itself (the href of each entry)
 *   GET  {root}/php/thumbnail.php?file=<href>  a PNG of at most 128 px from an image file, or from the
 *                                           first frame of a video file (decoded by jcodec)
 *   GET  {root}/php/delete.php?file=<name>  deletes the file
 *   POST {root}/php/upload.php              multipart/form-data, part "file", saved in the folder
 * Anything not there, or a file that can't be decoded, answers 404.
 * Start by hand (see README): java -cp <jcodec jars> stubs/FileServer.java <folder> [port] [root]
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.jcodec.api.FrameGrab;
import org.jcodec.api.JCodecException;
import org.jcodec.scale.AWTUtil;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import javax.imageio.ImageIO;

public class FileServer {
    public final HttpServer server;
    private final File folder;
    private final String root;

    public FileServer(File folder, int port, String root) throws IOException {
        this.folder = folder;
        this.root = root;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(root + "/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath().substring(root.length());
            String file = query(exchange, "file");
            if (path.equals("/php/list.php")) {
                send(exchange, 200, list().getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/share/")) {
                sendFile(exchange, new File(folder, path.substring("/share/".length())));
            } else if (path.equals("/php/thumbnail.php") && file != null) {
                thumbnail(exchange, new File(folder, file.substring(file.lastIndexOf('/') + 1)));
            } else if (path.equals("/php/delete.php") && file != null) {
                boolean deleted = new File(folder, file).delete();
                send(exchange, deleted ? 200 : 404, (deleted ? "deleted " : "no file ") .concat(file).getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/php/upload.php")) {
                if (exchange.getRequestMethod().equals("POST"))
                    upload(exchange);
                else
                    send(exchange, 200, new byte[0]);
            } else {
                send(exchange, 404, new byte[0]);
            }
        } finally {
            exchange.close();
        }
    }

    private static String query(HttpExchange exchange, String key) {
        String query = exchange.getRequestURI().getRawQuery();
        if (query == null) return null;
        for (String pair : query.split("&"))
            if (pair.startsWith(key + "="))
                return URLDecoder.decode(pair.substring(key.length() + 1), StandardCharsets.UTF_8);
        return null;
    }

    private String list() {
        File[] files = folder.listFiles(File::isFile);
        if (files == null || files.length == 0) return "[]";
        Arrays.sort(files);
        StringBuilder json = new StringBuilder("[");
        for (File f : files) {
            String mime = mime(f);
            String type = mime.startsWith("image/") ? "file-image" : mime.startsWith("video/") ? "file-video"
                    : mime.startsWith("audio/") ? "file-audio" : "file";
            if (json.length() > 1) json.append(',');
            json.append("{\"name\":").append(quote(f.getName()))
                    .append(",\"size\":").append(f.length())
                    .append(",\"href\":").append(quote(root + "/share/" + f.getName()))
                    .append(",\"mime\":").append(quote(mime))
                    .append(",\"type\":").append(quote(type)).append('}');
        }
        return json.append(']').toString();
    }

    private static String mime(File f) {
        String mime = URLConnection.guessContentTypeFromName(f.getName());
        if (mime == null && f.getName().endsWith(".mp4")) mime = "video/mp4";
        return mime != null ? mime : "application/octet-stream";
    }

    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0)
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
    }

    private static void sendFile(HttpExchange exchange, File file) throws IOException {
        if (!file.isFile()) {
            send(exchange, 404, new byte[0]);
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", mime(file));
        send(exchange, 200, Files.readAllBytes(file.toPath()));
    }

    private static void thumbnail(HttpExchange exchange, File file) throws IOException {
        BufferedImage image = file.isFile() ? ImageIO.read(file) : null;
        if (image == null && file.isFile() && mime(file).startsWith("video/"))
            image = firstFrame(file);
        if (image == null) {
            send(exchange, 404, new byte[0]);
            return;
        }
        double scale = Math.min(1.0, 128.0 / Math.max(image.getWidth(), image.getHeight()));
        int w = Math.max(1, (int) (image.getWidth() * scale)), h = Math.max(1, (int) (image.getHeight() * scale));
        BufferedImage thumb = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        thumb.getGraphics().drawImage(image.getScaledInstance(w, h, Image.SCALE_SMOOTH), 0, 0, null);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(thumb, "png", png);
        exchange.getResponseHeaders().set("Content-Type", "image/png");
        send(exchange, 200, png.toByteArray());
    }

    private static BufferedImage firstFrame(File file) {
        try {
            return AWTUtil.toBufferedImage(FrameGrab.getFrameFromFile(file, 0));
        } catch (JCodecException | IOException | RuntimeException e) {
            return null;
        }
    }

    /** Saves the part named "file" of a multipart/form-data body under its filename. */
    private void upload(HttpExchange exchange) throws IOException {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        byte[] body = exchange.getRequestBody().readAllBytes();
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String boundary = "--" + type.substring(type.indexOf("boundary=") + "boundary=".length());
        for (int start = text.indexOf(boundary); start >= 0; start = text.indexOf(boundary, start + 1)) {
            int headersEnd = text.indexOf("\r\n\r\n", start);
            int end = text.indexOf("\r\n" + boundary, headersEnd);
            if (headersEnd < 0 || end < 0) break;
            String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
            int nameAt = headers.indexOf("filename=\"");
            if (!headers.contains("name=\"file\"") || nameAt < 0) continue;
            String name = headers.substring(nameAt + 10, headers.indexOf('"', nameAt + 10));
            Files.write(new File(folder, new File(name).getName()).toPath(),
                    Arrays.copyOfRange(body, headersEnd + 4, end));
            send(exchange, 200, ("uploaded " + name).getBytes(StandardCharsets.UTF_8));
            return;
        }
        send(exchange, 400, new byte[0]);
    }

    public static void main(String[] args) throws IOException {
        File folder = new File(args.length > 0 ? args[0] : ".");
        FileServer server = new FileServer(folder, args.length > 1 ? Integer.parseInt(args[1]) : 8080,
                args.length > 2 ? args[2] : "");
        System.out.println("Serving " + folder.getAbsolutePath() + " on http://localhost:" + server.port());
    }
}
