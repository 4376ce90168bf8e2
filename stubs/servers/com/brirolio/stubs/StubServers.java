package com.brirolio.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the app's servers, which these machines lack: starts the ones a test or a run
 * asks for, on this machine. The app keeps its own URLs; the run points the names at 127.0.0.1
 * (-Djdk.net.hosts.file=stubs/servers/hosts) and trusts the certificate made by the build
 * (-Djavax.net.ssl.trustStore=target/stubs.jks, see pom.xml).
 *   catalogue(folder)  https://www.maplib.example  (CatalogueServer)
 *   survey()           https://www.survey.example  (SurveyServer)
 *   media(folder)      https://media.example       (MediaServer)
 *   quiz(folder)       the quiz server of the wifi network, http on 127.0.0.1:3000 and :8080 (QuizServer)
 * The three https names share 127.0.0.1:443 (root only): the Host header picks the handler.
 * Each call is idempotent: the listening sockets are opened once per JVM; calling again with
 * another folder serves that folder from then on; the survey keeps its state.
 * Robolectric loads these classes again in each sandbox, so the handlers live in a map kept in
 * the system properties, shared by every sandbox of the JVM.
 */
public final class StubServers
{
    private StubServers() {}

    @SuppressWarnings("unchecked")
    private static Map<String, Object> shared()
    {
        return (Map<String, Object>) System.getProperties().computeIfAbsent("com.brirolio.stubs",
                k -> new ConcurrentHashMap<String, Object>());
    }

    public static void catalogue(File folder) throws IOException
    {
        https("www.maplib.example", new CatalogueServer(folder), true);
    }

    public static void survey() throws IOException
    {
        https("www.survey.example", new SurveyServer(), false);
    }

    public static void media(File folder) throws IOException
    {
        https("media.example", new MediaServer(folder), true);
    }

    public static void quiz(File folder) throws IOException
    {
        Map<String, Object> map = shared();
        synchronized (map)
        {
            QuizServer quiz = new QuizServer(folder);
            map.put("3000", (HttpHandler) quiz::page);
            map.put("8080", (HttpHandler) quiz::save);
            listen(3000, false, "3000");
            listen(8080, false, "8080");
        }
    }

    private static void https(String host, HttpHandler handler, boolean replace) throws IOException
    {
        Map<String, Object> map = shared();
        synchronized (map)
        {
            if (replace || !map.containsKey(host)) map.put(host, handler);
            listen(443, true, null);
        }
    }

    /** Opens 127.0.0.1:port once per JVM; each request goes to the handler under key (null: the Host name). */
    private static void listen(int port, boolean tls, String key) throws IOException
    {
        Map<String, Object> map = shared();
        if (map.containsKey("port" + port)) return;
        HttpServer server;
        if (tls)
        {
            HttpsServer s = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            s.setHttpsConfigurator(new HttpsConfigurator(sslcontext()));
            server = s;
        }
        else server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            String name = key;
            if (name == null) name = exchange.getRequestHeaders().getFirst("Host").replaceAll(":\\d+$", "");
            HttpHandler handler = (HttpHandler) shared().get(name);
            try
            {
                if (handler == null) answer(exchange, 404, null);
                else handler.handle(exchange);
            }
            catch (IOException | RuntimeException e)
            {
                answer(exchange, 500, e.toString().getBytes(StandardCharsets.UTF_8));
            }
        });
        // Started from a daemon thread, its own threads are daemons too: they do not keep a run alive.
        Thread starter = new Thread(server::start);
        starter.setDaemon(true);
        starter.start();
        try
        {
            starter.join();
        }
        catch (InterruptedException e)
        {
            throw new IOException(e);
        }
        map.put("port" + port, server);
    }

    /**
     * The certificate made by the build (pom.xml, keytool in generate-test-resources): the same
     * store the test JVM trusts, named by javax.net.ssl.trustStore / trustStorePassword.
     * TLS comes from the first provider that has it: Conscrypt under Robolectric (SunJSSE can no
     * longer start there: Conscrypt's EC parameters refuse its binary curves), SunJSSE elsewhere.
     */
    private static SSLContext sslcontext() throws IOException
    {
        String store = System.getProperty("javax.net.ssl.trustStore");
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "").toCharArray();
        if (store == null) throw new IOException("javax.net.ssl.trustStore is not set (see pom.xml, surefire argLine)");
        try (InputStream in = new FileInputStream(store))
        {
            KeyStore ks = KeyStore.getInstance("JKS");
            ks.load(in, password);
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, password);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            return ssl;
        }
        catch (GeneralSecurityException e)
        {
            throw new IOException(e);
        }
    }

    /** The query's parameters, decoded as PHP does ('+' is a space). */
    static Map<String, String> query(String rawquery)
    {
        Map<String, String> params = new HashMap<>();
        if (rawquery == null) return params;
        for (String pair : rawquery.split("&"))
        {
            int eq = pair.indexOf('=');
            if (eq < 0) params.put(URLDecoder.decode(pair, StandardCharsets.UTF_8), "");
            else params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return params;
    }

    /** The file of folder at the asked path, or null when absent or outside folder. */
    static File file(File folder, String path) throws IOException
    {
        File f = new File(folder, path).getCanonicalFile();
        if (!f.getPath().startsWith(folder.getCanonicalPath() + File.separator) || !f.isFile()) return null;
        return f;
    }

    static void answer(HttpExchange exchange, int status, byte[] body) throws IOException
    {
        if (body == null) body = new byte[0];
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(body);
        }
    }

    /** Sends the file, or a 404 when it is null. */
    static void sendfile(HttpExchange exchange, File f) throws IOException
    {
        if (f == null)
        {
            answer(exchange, 404, null);
            return;
        }
        String type = URLConnection.guessContentTypeFromName(f.getName());
        if (type != null) exchange.getResponseHeaders().set("Content-Type", type);
        answer(exchange, 200, Files.readAllBytes(f.toPath()));
    }
}
