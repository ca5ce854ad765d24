/*
 * Stand-in for the update server https://updates.meshgolf.example/version.json, which cannot be had
 * here. It serves the version manifest JSON file it is given at /version.json over HTTPS on this
 * machine (loopback), with a self-signed certificate for updates.meshgolf.example that it makes with
 * the JDK's keytool on first start: the key pair in DIR/server.p12, the certificate in the client
 * trust store DIR/truststore.p12 (both PKCS12, password "changeit"); later starts reuse them. The
 * file is read on every request, so it may be changed between checks.
 *
 * Start: java stubs/UpdateServer.java MANIFEST [PORT (443)] [DIR (java.io.tmpdir/meshgolf-update-stub)]
 * A client reaches it with -Djdk.net.hosts.file=stubs/hosts -Djavax.net.ssl.trustStore=DIR/truststore.p12
 * -Djavax.net.ssl.trustStorePassword=changeit. Tests call UpdateServer.start(manifest, 443, dir).
 */

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class UpdateServer {
    public static final String PASSWORD = "changeit";

    private UpdateServer() {}

    public static void main(String[] args) throws Exception {
        Path dir = args.length > 2 ? Path.of(args[2])
            : Path.of(System.getProperty("java.io.tmpdir"), "meshgolf-update-stub");
        start(Path.of(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 443, dir);
        System.out.println("Serving " + args[0] + " at /version.json; trust store "
            + trustStore(dir).toAbsolutePath() + " (password " + PASSWORD + ")");
    }

    /** Starts serving [manifest]; close the result to stop. */
    public static AutoCloseable start(Path manifest, int port, Path dir) throws Exception {
        Path keyStore = dir.resolve("server.p12");
        if (!Files.exists(keyStore) || !Files.exists(trustStore(dir))) makeStores(dir, keyStore);

        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keyStore.toFile())) {
            keys.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, PASSWORD.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/version.json", exchange -> {
            byte[] body = Files.readAllBytes(manifest);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return () -> server.stop(0);
    }

    /** The PKCS12 store holding the stand-in's certificate, for a client's javax.net.ssl.trustStore. */
    public static Path trustStore(Path dir) {
        return dir.resolve("truststore.p12");
    }

    private static void makeStores(Path dir, Path keyStore) throws Exception {
        Files.createDirectories(dir);
        Files.deleteIfExists(keyStore);
        Files.deleteIfExists(trustStore(dir));
        Path certificate = dir.resolve("server.cer");
        keytool("-genkeypair", "-alias", "update", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
            "-dname", "CN=updates.meshgolf.example", "-ext", "SAN=dns:updates.meshgolf.example",
            "-storetype", "PKCS12", "-keystore", keyStore.toString(), "-storepass", PASSWORD);
        keytool("-exportcert", "-alias", "update", "-keystore", keyStore.toString(), "-storepass", PASSWORD,
            "-file", certificate.toString());
        keytool("-importcert", "-noprompt", "-alias", "update", "-file", certificate.toString(),
            "-storetype", "PKCS12", "-keystore", trustStore(dir).toString(), "-storepass", PASSWORD);
    }

    private static void keytool(String... args) throws Exception {
        String[] command = new String[args.length + 1];
        command[0] = Path.of(System.getProperty("java.home"), "bin", "keytool").toString();
        System.arraycopy(args, 0, command, 1, args.length);
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes());
        if (process.waitFor() != 0) throw new IllegalStateException("keytool failed: " + output);
    }
}
