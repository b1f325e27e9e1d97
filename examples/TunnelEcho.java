/*
 * The library's example. The host's part: it creates a ZaldatixApplet with an AppletLoader stub
 * whose parameters come from the arguments (name value pairs) and from the name/value lines of
 * standard input (where a host passes secrets such as zaldatix-dsid). The applet's part: it sends
 * the line echo-line through a ZaldatixSocket, tunnelled by the gateway zaldatix-ivehost (trusted
 * by zaldatix-cert-md5), to echo-host:echo-port and prints the answer line.
 */
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;

import com.zaldatix.ZaldatixApplet;
import com.zaldatix.ZaldatixSocket;

public class TunnelEcho {

    public static void main(String[] args) throws Exception {
        ZaldatixApplet applet = new ZaldatixApplet();
        applet.setStub(new AppletLoader(args, applet, new String[] { "zaldatix-dsid" }, true));

        // Standard input is read on the loader's own thread: wait for the line to send.
        for (int i = 0; i < 100 && applet.getParameter("echo-line") == null; i++) {
            Thread.sleep(100);
        }
        ZaldatixSocket socket = new ZaldatixSocket(applet.getParameter("echo-host"),
                Integer.parseInt(applet.getParameter("echo-port")));
        OutputStream out = socket.getOutputStream();
        out.write((applet.getParameter("echo-line") + "\n").getBytes("UTF-8"));
        out.flush();
        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
        System.out.println("answer: " + in.readLine());
        socket.close();
        applet.destroy();
        System.exit(0);
    }
}
