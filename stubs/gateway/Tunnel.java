/*
 * The gateway stand-in's tunnel route (POST /dana/js?prot=1&svc=N).
 */
package gateway;

class Tunnel {

    static void serve(Gateway gateway, Gateway.Request request) throws Exception {
        Gateway.respond(request, "501 Not Implemented", "text/plain", new byte[0]);
    }
}
