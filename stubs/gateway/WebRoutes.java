/*
 * The gateway stand-in's plain HTTP routes: log settings, log upload, accounting and rewritten
 * addresses.
 */
package gateway;

class WebRoutes {

    static void serve(Gateway gateway, Gateway.Request request) throws Exception {
        Gateway.respond(request, "404 Not Found", "text/plain", ("no route for " + request.target + "\n").getBytes());
    }
}
