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
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

/**
 * A small HTTP/1.1 server on 127.0.0.1. It serves the files of its folder (a file NAME.headers
 * beside NAME gives extra response headers, one "Name: value" a line) and records every other
 * request, answering 200. Request lines may be in absolute form, as a proxy gets them, and may
 * carry characters that URIs do not allow. A CONNECT opens a tunnel in which it answers https
 * for the SDK's hosts with a certificate of its own.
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
    private static SSLContext tls;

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
     * Points the JVM's HTTP and HTTPS proxies at this server, so that requests for any host reach
     * it, and has HttpsURLConnection trust its certificate.
     */
    public void becomeProxy() throws IOException {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(getPort()));
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(getPort()));
        HttpsURLConnection.setDefaultSSLSocketFactory(tls().getSocketFactory());
    }

    /**
     * A key and certificate for the SDK's hosts, made once by the JDK's keytool, that this context
     * both serves and trusts.
     */
    private static synchronized SSLContext tls() throws IOException {
        if (tls == null) {
            File store = new File(Files.createTempDirectory("adserver").toFile(), "hosts.p12");
            try {
                Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                        "-keystore", store.getPath(), "-storepass", "adserver", "-keyalg", "EC", "-validity", "2",
                        "-dname", "CN=conversions.example", "-ext", "SAN=dns:conversions.example,dns:tracker.example,dns:ads.example")
                        .redirectErrorStream(true).start();
                String output = new String(keytool.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
                if (keytool.waitFor() != 0) {
                    throw new IOException("keytool: " + output);
                }
                KeyStore keys = KeyStore.getInstance("PKCS12");
                try (InputStream in = Files.newInputStream(store.toPath())) {
                    keys.load(in, "adserver".toCharArray());
                }
                KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                keyManagers.init(keys, "adserver".toCharArray());
                TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                trustManagers.init(keys);
                tls = SSLContext.getInstance("TLS");
                tls.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
            } catch (GeneralSecurityException | InterruptedException e) {
                throw new IOException(e);
            }
        }
        return tls;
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
                serve(client, "");
            } catch (IOException e) {
                if (!socket.isClosed()) {
                    System.err.println("ad server: " + e);
                }
            }
        }
    }

    /**
     * Serves one request; origin is the scheme and host of a tunnel's requests, else empty.
     */
    private void serve(Socket client, String origin) throws IOException {
        InputStream in = new BufferedInputStream(client.getInputStream());
        String[] requestLine = readLine(in).split(" ");
        int length = 0;
        for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
            if (line.toLowerCase().startsWith("content-length:")) {
                length = Integer.parseInt(line.substring(15).trim());
            }
        }
        if (requestLine[0].equals("CONNECT")) {
            client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.UTF_8));
            // A real proxy would relay the tunnel's bytes to the named host; this one ends the TLS
            // itself, serves just one request inside the tunnel and then closes the connection.
            try (SSLSocket tunnel = (SSLSocket) tls().getSocketFactory().createSocket(client, null, client.getPort(), false)) {
                tunnel.setUseClientMode(false);
                serve(tunnel, "https://" + requestLine[1].replace(":443", ""));
            }
            return;
        }
        // Only a Content-Length header sizes the body, so a body sent with chunked transfer coding
        // is read as empty here, whereas an HTTP/1.1 server has to decode it.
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
                requests.add(new Request(requestLine[0], origin + requestLine[1], body));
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
