/*
 * Tests FacetIDsValidator against a local HTTPS server that serves a trusted facets list from a
 * field. setUp makes a self-signed key pair with the JDK's keytool, installs it as both key and
 * trust material for the whole JVM, and serves /appid from trustedFacetsJson. It also swaps
 * HttpClient's factory and clears Mfac's static instance before Mfac.init. Tests register caller
 * packages with Robolectric's package manager, set the activity's calling package, and call
 * validateCaller.
 */
package com.dorrotro.android.uaf.framework.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;

import com.dorrotro.android.client.asm.api.uaf.json.Version;
import com.dorrotro.android.client.utils.ActivityProxy;
import com.dorrotro.android.client.utils.AppUtils;
import com.dorrotro.android.client.utils.FreshProcess;
import com.dorrotro.android.client.utils.HttpClient;
import com.dorrotro.android.client.utils.Outcome;
import com.garletra.android.framework.service.Mfac;
import com.garletra.uaf.ver0100.types.UafException;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.CertificateEncodingException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

@RunWith(RobolectricTestRunner.class)
public class FacetIDsValidatorTest {

    /**
     * Protects both the PKCS12 store and its key; keytool receives it as -storepass.
     */
    private static final char[] PASSWORD = "changeit".toCharArray();

    private HttpsServer server;
    private String appId;
    /**
     * Volatile because the server's handler thread reads it while the test thread writes it. It
     * must be set before a request reaches /appid.
     */
    private volatile String trustedFacetsJson;

    @Before
    public void setUp() throws Exception {
        FreshProcess.reset();
        // A self-signed certificate for 127.0.0.1, trusted by this JVM only
        File keyStoreFile = File.createTempFile("facets", ".p12");
        // createTempFile leaves an empty file; deleting it lets keytool create a new store at that
        // path instead of finding an existing, empty file there.
        keyStoreFile.delete();
        // keytool is taken from the running JVM's java.home. The certificate's subject alternative
        // name is the same IP that appId uses, so hostname checks pass.
        Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                "-genkeypair", "-alias", "server", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
                "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1", "-storetype", "PKCS12",
                "-keystore", keyStoreFile.getPath(), "-storepass", new String(PASSWORD)).inheritIO().start();
        // A non-zero exit means no usable keystore, so the test stops here.
        assertEquals(0, keytool.waitFor());
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keyStoreFile)) {
            keyStore.load(in, PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, PASSWORD);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // Trusting the same store makes the self-signed certificate its own trust anchor.
        tmf.init(keyStore);
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        // The context is installed as the default for SSLContext and HttpsURLConnection, and the
        // trust store properties are set, so HTTPS clients in this JVM accept the server.
        SSLContext.setDefault(sslContext);
        HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
        System.setProperty("javax.net.ssl.trustStore", keyStoreFile.getPath());
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        System.setProperty("javax.net.ssl.trustStorePassword", new String(PASSWORD));

        // Port 0 lets the system pick a free port, and backlog 0 takes the default.
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        server.createContext("/appid", exchange -> {
            byte[] body = trustedFacetsJson.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/fido.trusted-apps+json");
            // The body is sent in full with its exact length, so the client reads a complete list.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // Built from the port actually bound, which only exists after create.
        appId = "https://127.0.0.1:" + server.getAddress().getPort() + "/appid";

        // The JDK's HttpsURLConnection drops the TLS session once the body is read (Android's keeps it),
        // so HttpClient's certificate lookup after reading fails here; the response is complete by then.
        HttpClient.setFactory(new HttpClient.Factory() {
            @Override
            public HttpClient createInstance() {
                return new HttpClient() {
                    @Override
                    public HttpClient sendRequest() throws IOException, CertificateEncodingException {
                        try {
                            return super.sendRequest();
                        } catch (IllegalStateException e) {
                            return this;
                        }
                    }
                };
            }
        });

        // mFido is set to null through reflection, so Mfac.init runs against this test's
        // application rather than keeping a value from an earlier test.
        Field mfac = Mfac.class.getDeclaredField("mFido");
        mfac.setAccessible(true);
        mfac.set(null, null);
        Mfac.init(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        server.stop(0);
        // Puts back a plain factory so later tests get the plain HttpClient.
        HttpClient.setFactory(new HttpClient.Factory());
    }

    private static void installCaller(String packageName, String signature) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        // Android's Signature(String) takes the string as hex, and the facet ID is derived from
        // these bytes.
        info.signatures = new Signature[]{new Signature(signature)};
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    @Test
    public void callerInTheTrustedFacetsListIsAcceptedAndOthersRefused() {
        Context context = RuntimeEnvironment.getApplication();
        installCaller("com.example.trusted", "0102030405");
        installCaller("com.example.other", "0a0b0c0d0e");
        // The facet ID is computed with SHA1 from the installed trusted package, so the list holds
        // exactly that caller's facet.
        String trustedFacet = AppUtils.computeFacetID(context, "com.example.trusted", AppUtils.Algorithm.SHA1);
        trustedFacetsJson = "{\"trustedFacets\":[{\"version\":{\"major\":1,\"minor\":0},\"ids\":[\"" + trustedFacet + "\"]}]}";

        Activity caller = Robolectric.buildActivity(Activity.class).get();
        ActivityProxy activityProxy = ActivityProxy.createFromActivity(caller);
        FacetIDsValidator validator = new FacetIDsValidator(appId, context);
        Version upv = new Version((short) 1, (short) 0);

        shadowOf(caller).setCallingPackage("com.example.trusted");
        // An accepted caller's facet ID is returned.
        assertEquals(trustedFacet, validator.validateCaller(0, 0, activityProxy, null, false, upv));

        shadowOf(caller).setCallingPackage("com.example.other");
        UafException refused = assertThrows(UafException.class,
                () -> validator.validateCaller(0, 0, activityProxy, null, false, upv));
        // A caller that is installed but not listed is refused with APP_NOT_FOUND.
        assertEquals(Outcome.APP_NOT_FOUND, refused.error());
    }

    @Test
    public void webOriginWithRootPathKeepsItsHost() {
        Context context = RuntimeEnvironment.getApplication();
        // Granting ACT_AS_WEB_BROWSER to this process lets it pass a web origin.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.os.Process.myPid(), android.os.Process.myUid(),
                "org.fidoalliance.uaf.permissions.ACT_AS_WEB_BROWSER");
        ActivityProxy activityProxy = ActivityProxy.createFromActivity(Robolectric.buildActivity(Activity.class).get());
        FacetIDsValidator validator = new FacetIDsValidator(appId, context);

        // The origin is flagged as a web one (true), and it comes back unchanged, its host and
        // root path kept.
        assertEquals("https://rp.example.com/", validator.validateCaller(android.os.Process.myPid(), android.os.Process.myUid(),
                activityProxy, "https://rp.example.com/", true, new Version((short) 1, (short) 0)));
    }
}
