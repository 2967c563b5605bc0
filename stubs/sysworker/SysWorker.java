/*
 * Stands in for the app's worker server (a server that commands other machines, which can't be had here; the app
 * finds its workers' addresses under sys/workers in the database): a plain HTTP server on this machine that records
 * the body of each request it is sent and answers OK. Its address is the setting apctools.worker.url (a system
 * property, on this machine; by default a free port of 127.0.0.1). start() serves it in this process, once, and
 * lists its address under sys/workers in the store of the database stand-in.
 */
package sysworker;

import com.google.firebase.database.LocalStore;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class SysWorker {

    private static final String URL_PROPERTY = "apctools.worker.url";
    private static final List<String> RECEIVED = new CopyOnWriteArrayList<>();
    private static HttpServer server;

    private SysWorker() {
    }

    /** Serves the worker if it is not served yet and lists it in the store. */
    public static synchronized void start() throws IOException {
        URI address = URI.create(System.getProperty(URL_PROPERTY, "http://127.0.0.1:0/"));
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress(address.getHost(), address.getPort()), 0);
            server.createContext("/", exchange -> {
                RECEIVED.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                exchange.sendResponseHeaders(200, -1);
                exchange.close();
            });
            server.start();
        }
        String url = "http://" + address.getHost() + ":" + server.getAddress().getPort() + "/";
        LocalStore.apply(root -> {
            LocalStore.child(LocalStore.child(root, "sys"), "workers").addProperty("local", url);
            return null;
        });
    }

    /** The bodies of the requests received so far, oldest first. */
    public static List<String> received() {
        return RECEIVED;
    }
}
