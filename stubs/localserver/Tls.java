/*
 * Stand-in for the certificate of the servers the SDK reaches over HTTPS and for the device's
 * trust in it: the local server's HTTPS side presents the self-signed certificate of
 * stubs/data/localserver.p12 (made with keytool for 127.0.0.1), and the platform's default trust
 * (the JDK's trust-store properties) holds it, so that any context the SDK builds with the
 * platform's trust, and the process's HTTPS connections, reach the local server.
 */
package localserver;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

final class Tls {
    private static final char[] PASSWORD = "localserver".toCharArray();

    /** The HTTPS side's context; this process's platform trust holds its certificate from now. */
    static SSLContext install(File dataDir) throws IOException {
        File p12 = new File(dataDir, "localserver.p12");
        // This property replaces the JDK's default CA list rather than adding to it, so, unlike a
        // device's trust, public certificates stop being trusted.
        System.setProperty("javax.net.ssl.trustStore", p12.getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        System.setProperty("javax.net.ssl.trustStorePassword", new String(PASSWORD));
        try (InputStream in = new FileInputStream(p12)) {
            KeyStore store = KeyStore.getInstance("PKCS12");
            store.load(in, PASSWORD);
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(store, PASSWORD);
            TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trust.init(store);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
            HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
            return context;
        } catch (GeneralSecurityException e) {
            throw new IOException("local server certificate: " + e, e);
        }
    }
}
