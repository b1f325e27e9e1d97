/*
 * Gateway stand-in: a small HTTPS server on this machine that serves what the library and the
 * NAR ask of the real gateway (the tunnel, log settings and uploads, accounting, rewritten
 * addresses and the TNC server of TncServer). It is not the gateway: it does the work for the
 * project's own code to run against.
 *
 * Start: java gateway.Gateway --keystore FILE [--storepass PASS] [--port 443] [--dsid VALUE]
 *        [--log-level N] [--read-timeout N] [--upload-file FILE] [--accounting-file FILE]
 *        [--policy FILE] [--compressed] [--remediate TEXT]
 */
package gateway;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class Gateway {

    final Map<String, String> options = new HashMap<>();
    private final ServerSocket server;
    private final TncServer tnc;
    private final Thread acceptor;

    /** One request: its line, its headers (names in lower case) and the stream behind them. */
    static class Request {
        String method;
        String target;
        final Map<String, String> headers = new HashMap<>();
        InputStream in;
        OutputStream out;

        byte[] body() throws IOException {
            String length = headers.get("content-length");
            return length == null ? new byte[0] : in.readNBytes(Integer.parseInt(length.trim()));
        }
    }

    public Gateway(String[] args) throws Exception {
        for (int i = 0; i < args.length; i++) {
            String name = args[i].substring(2);
            boolean flag = i + 1 >= args.length || args[i + 1].startsWith("--");
            options.put(name, flag ? "" : args[++i]);
        }
        char[] pass = options.getOrDefault("storepass", "changeit").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(options.get("keystore"))) {
            keys.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, pass);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        int port = Integer.parseInt(options.getOrDefault("port", "443"));
        server = tls.getServerSocketFactory().createServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        tnc = new TncServer(options.get("policy"), options.containsKey("compressed"), options.get("remediate"));
        acceptor = new Thread(this::acceptLoop, "gateway");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public static void main(String[] args) throws Exception {
        Gateway gateway = new Gateway(args);
        System.out.println("gateway stand-in on 127.0.0.1:" + gateway.getPort());
        Thread.currentThread().join();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    /** Stops listening: the port is closed once the accepting thread has left accept. */
    public void close() throws IOException, InterruptedException {
        server.close();
        acceptor.join();
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                Thread worker = new Thread(() -> serve(socket), "gateway-request");
                worker.setDaemon(true);
                worker.start();
            } catch (IOException e) {
                if (!server.isClosed()) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            Request request = new Request();
            request.in = s.getInputStream();
            request.out = s.getOutputStream();
            String[] line = readLine(request.in).split(" ");
            request.method = line[0];
            request.target = line.length > 1 ? line[1] : "/";
            for (String header; !(header = readLine(request.in)).isEmpty(); ) {
                int colon = header.indexOf(':');
                if (colon > 0) {
                    request.headers.put(header.substring(0, colon).trim().toLowerCase(), header.substring(colon + 1).trim());
                }
            }
            handle(request);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void handle(Request request) throws Exception {
        String path = request.target.split("\\?")[0];
        String dsid = options.get("dsid");
        String cookie = request.headers.getOrDefault("cookie", "");
        // With no --dsid option every request passes without any session check. With one, only
        // requests whose cookie holds DSID equal to that single fixed value pass, and every other
        // request gets 403. A real gateway instead checks sessions that it issued itself.
        if (dsid != null && !(";" + cookie.replace(" ", "") + ";").contains(";DSID=" + dsid + ";")) {
            respond(request, "403 Forbidden", "text/plain", "session expired\n".getBytes());
        } else if (request.method.equals("POST") && path.equals("/tnc")) {
            respond(request, "200 OK", "application/octet-stream", tnc.handle(request.body()));
        } else if (path.equals("/dana/js")) {
            Tunnel.serve(this, request);
        } else {
            WebRoutes.serve(this, request);
        }
    }

    static void respond(Request request, String status, String type, byte[] body) throws IOException {
        String head = "HTTP/1.1 " + status + "\r\nContent-Type: " + type + "\r\nContent-Length: " + body.length
                + "\r\nConnection: close\r\n\r\n";
        request.out.write(head.getBytes("ISO-8859-1"));
        request.out.write(body);
        request.out.flush();
    }

    /** A line ended by LF or CRLF, without its end. */
    static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int c; (c = in.read()) != '\n'; ) {
            if (c < 0) {
                if (line.size() == 0) {
                    throw new IOException("connection closed");
                }
                break;
            }
            line.write(c);
        }
        String text = line.toString("ISO-8859-1");
        return text.endsWith("\r") ? text.substring(0, text.length() - 1) : text;
    }
}
