/*
 * The gateway stand-in's plain HTTP routes: log settings, log upload, accounting and rewritten
 * addresses.
 *
 * Options: --log-level N and --read-timeout N (csdbg.cgi; default 0 and 90000), --upload-file FILE
 * (ncpupload.cgi appends the uploaded logs; default ncpupload.log), --accounting-file FILE
 * (norefr.cgi appends one line a request; default accounting.log).
 */
package gateway;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

class WebRoutes {

    static void serve(Gateway gateway, Gateway.Request request) throws Exception {
        String path = request.target.split("\\?")[0];
        if (path.equals("/dana/cs/csdbg.cgi")) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(body);
            out.writeInt(Integer.parseInt(gateway.options.getOrDefault("log-level", "0")));
            out.writeInt(Integer.parseInt(gateway.options.getOrDefault("read-timeout", "90000")));
            Gateway.respond(request, "200 OK", "application/octet-stream", body.toByteArray());
        } else if (request.method.equals("POST") && path.equals("/dana/cs/ncpupload.cgi")) {
            append(gateway.options.getOrDefault("upload-file", "ncpupload.log"), request.body());
            Gateway.respond(request, "200 OK", "application/octet-stream", "1".getBytes());
        } else if (request.method.equals("POST") && path.equals("/dana/home/norefr.cgi")) {
            byte[] line = (new String(request.body(), "ISO-8859-1") + "\n").getBytes("ISO-8859-1");
            append(gateway.options.getOrDefault("accounting-file", "accounting.log"), line);
            Gateway.respond(request, "200 OK", "text/plain", new byte[0]);
        } else if (decode(path).contains(",DanaInfo=")) {
            fetch(request, original(request.target));
        } else {
            Gateway.respond(request, "404 Not Found", "text/plain", ("no route for " + request.target + "\n").getBytes());
        }
    }

    private static synchronized void append(String file, byte[] bytes) throws IOException {
        try (OutputStream out = new FileOutputStream(file, true)) {
            out.write(bytes);
        }
    }

    /**
     * The original address of a rewritten one: "/dir/,DSID=x,DanaInfo=host,Port=p,SSL,CT=txt+name"
     * stands for http(s)://host:p/dir/name. The fields run from the ',' after the last '/' before
     * DanaInfo to the next '+'.
     */
    static String original(String target) {
        int q = target.indexOf('?');
        String query = q < 0 ? "" : target.substring(q);
        String path = decode(q < 0 ? target : target.substring(0, q));
        int info = path.indexOf(",DanaInfo=");
        int start = path.lastIndexOf('/', info) + 1;
        int end = path.indexOf('+', info);
        String scheme = "http", host = null, port = "";
        for (String field : path.substring(start + 1, end).split(",")) {
            if (field.startsWith("DanaInfo=")) {
                host = decode(field.substring(9)).replace('/', '.');
            } else if (field.startsWith("Port=")) {
                port = ":" + field.substring(5);
            } else if (field.equals("SSL")) {
                scheme = "https";
            }
        }
        String rest = (path.substring(0, start) + path.substring(end + 1)).replaceAll("/+", "/");
        return scheme + "://" + host + port + rest + query;
    }

    /** Fetches the original address from the back end and passes on its status, type and body. */
    private static void fetch(Gateway.Request request, String address) throws IOException {
        HttpURLConnection back = (HttpURLConnection) new URL(address).openConnection();
        // Only the method and the address reach the back end: the client's headers and body are
        // not sent on. Only the status, content type and body come back, unchanged. A real
        // rewriting gateway passes the request on in full.
        back.setRequestMethod(request.method);
        back.setInstanceFollowRedirects(false);
        int code = back.getResponseCode();
        InputStream in = code < 400 ? back.getInputStream() : back.getErrorStream();
        byte[] body = in == null || request.method.equals("HEAD") ? new byte[0] : in.readAllBytes();
        String type = back.getContentType();
        Gateway.respond(request, code + " " + back.getResponseMessage(), type == null ? "application/octet-stream" : type, body);
    }

    /** Undoes %XX escapes; '+' stays as it is. */
    private static String decode(String s) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '%' && i + 2 < s.length() && Character.digit(s.charAt(i + 1), 16) >= 0 && Character.digit(s.charAt(i + 2), 16) >= 0) {
                out.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
                i += 2;
            } else {
                out.write(c);
            }
        }
        return new String(out.toByteArray(), StandardCharsets.ISO_8859_1);
    }
}
