// Stand-in for the ad server, tracker and attribution service that the SDK talks to (ad services are not rebuilt).
package adserver;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * A small HTTP/1.1 server on 127.0.0.1. It serves the files of its folder (a file NAME.headers
 * beside NAME gives extra response headers, one "Name: value" a line) and records every other
 * request, answering 200. Request lines may be in absolute form, as a proxy gets them, and may
 * carry characters that URIs do not allow.
 */
public class AdServer implements Runnable {

    /**
     * One recorded request.
     */
    public static class Request {
        public final String method;
        public final String uri;
        public final String body;

        Request(String method, String uri, String body) {
            this.method = method;
            this.uri = uri;
            this.body = body;
        }

        @Override
        public String toString() {
            return method + " " + uri + (body.isEmpty() ? "" : " " + body);
        }
    }

    private final File root;
    private final ServerSocket socket;
    private final List<Request> requests = new ArrayList<>();

    public AdServer(File root, int port) throws IOException {
        this.root = root;
        socket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        Thread thread = new Thread(this, "ad-server");
        thread.setDaemon(true);
        thread.start();
    }

    public int getPort() {
        return socket.getLocalPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    /**
     * Points the JVM's HTTP proxy at this server, so that requests for any host reach it.
     */
    public void becomeProxy() {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(getPort()));
    }

    public synchronized List<Request> getRequests() {
        return new ArrayList<>(requests);
    }

    public void close() throws IOException {
        socket.close();
    }

    @Override
    public void run() {
        while (!socket.isClosed()) {
            try (Socket client = socket.accept()) {
                serve(client);
            } catch (IOException e) {
                if (!socket.isClosed()) {
                    System.err.println("ad server: " + e);
                }
            }
        }
    }

    private void serve(Socket client) throws IOException {
        InputStream in = new BufferedInputStream(client.getInputStream());
        String[] requestLine = readLine(in).split(" ");
        int length = 0;
        for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
            if (line.toLowerCase().startsWith("content-length:")) {
                length = Integer.parseInt(line.substring(15).trim());
            }
        }
        String body = new String(in.readNBytes(length), StandardCharsets.UTF_8);
        String target = requestLine[1];
        if (target.contains("://")) {
            // Absolute form: keep the path and the query.
            int slash = target.indexOf('/', target.indexOf("://") + 3);
            target = slash < 0 ? "/" : target.substring(slash);
        }
        String path = target.split("\\?")[0];
        File file = new File(root, URI.create(path.replace("|", "%7C")).getPath());
        String headers = "";
        byte[] content = new byte[0];
        if (requestLine[0].equals("GET") && file.isFile() && file.getCanonicalPath().startsWith(root.getCanonicalPath())) {
            content = Files.readAllBytes(file.toPath());
            File extra = new File(file.getPath() + ".headers");
            if (extra.isFile()) {
                headers = new String(Files.readAllBytes(extra.toPath()), StandardCharsets.UTF_8).trim().replace("\n", "\r\n") + "\r\n";
            }
        } else {
            synchronized (this) {
                requests.add(new Request(requestLine[0], requestLine[1], body));
            }
        }
        OutputStream out = client.getOutputStream();
        out.write(("HTTP/1.1 200 OK\r\nContent-Length: " + content.length + "\r\nConnection: close\r\n" + headers + "\r\n")
                .getBytes(StandardCharsets.UTF_8));
        out.write(content);
        out.flush();
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int c = in.read(); c != -1 && c != '\n'; c = in.read()) {
            if (c != '\r') {
                line.write(c);
            }
        }
        return line.toString(StandardCharsets.UTF_8);
    }
}
