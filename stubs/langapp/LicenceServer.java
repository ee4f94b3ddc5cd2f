// Stand-in for the licence server behind the account upgrade (www.langapp.example), which can't be
// had here. It answers the date path with the current date and a tab, checks that a verify call
// carries every parameter the app sends, and always refuses it as an unknown account: no account
// is ever a paying one. It decrypts nothing and checks no credentials.
package langapp;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class LicenceServer {
    public static final String DATE_PATH = "/v1/synch/search.php";
    public static final String VERIFY_PATH = "/v1/synch/verifyUser.php";
    private static final String[] VERIFY_PARAMETERS = {"tcAppId", "appVersion", "deviceId", "encUser", "auth", "date"};

    private final HttpServer http;
    private final HttpsServer https;
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    /**
     * Serves http on httpPort and https on httpsPort of 127.0.0.1, with the key in the keystore
     * file for the https certificate.
     */
    public LicenceServer(int httpPort, int httpsPort, String keyStoreFile, String storePassword) throws Exception {
        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        try (FileInputStream in = new FileInputStream(keyStoreFile)) {
            keyStore.load(in, storePassword.toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, storePassword.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);

        http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 0);
        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", httpsPort), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        http.createContext("/", this::handle);
        https.createContext("/", this::handle);
        http.start();
        https.start();
    }

    /** The paths asked for so far, in order. */
    public List<String> requests() {
        return new ArrayList<>(requests);
    }

    public void stop() {
        http.stop(0);
        https.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        requests.add(path);
        int status = 200;
        String body;
        if (DATE_PATH.equals(path)) {
            body = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + "\t";
        } else if (VERIFY_PATH.equals(path)) {
            body = "UnknownAccount";
            for (String name : VERIFY_PARAMETERS) {
                if (!hasParameter(exchange.getRequestURI().getRawQuery(), name)) {
                    status = 400;
                    body = "missing " + name;
                }
            }
        } else {
            status = 404;
            body = "not found";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static boolean hasParameter(String query, String name) {
        if (query == null) return false;
        for (String pair : query.split("&")) {
            if (pair.startsWith(name + "=") && pair.length() > name.length() + 1) return true;
        }
        return false;
    }

    /** Arguments: [httpPort httpsPort], 80 and 443 by default; -Dlicence.keystore and -Dlicence.storepass name the key. */
    public static void main(String[] args) throws Exception {
        int httpPort = args.length > 1 ? Integer.parseInt(args[0]) : 80;
        int httpsPort = args.length > 1 ? Integer.parseInt(args[1]) : 443;
        new LicenceServer(httpPort, httpsPort, System.getProperty("licence.keystore"), System.getProperty("licence.storepass"));
        System.out.println("Licence stand-in on http://127.0.0.1:" + httpPort + " and https://127.0.0.1:" + httpsPort + "; it refuses every account.");
    }
}
