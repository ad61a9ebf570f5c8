package ru.talriria.util.ssl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.nio.file.Files;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.talriria.util.NullHostNameVerifier;
import ru.talriria.util.TrustAllSocketFactory;

/** TLS with local servers whose keys keytool makes: one CA signs "localhost", another CA stands apart. */
@RunWith(RobolectricTestRunner.class)
public class TlsTest {
	/**
	 * One password serves every store and key; keytool gives PKCS12 keys the store password, and
	 * key manager setup relies on that.
	 */
	private static final String PASS = "secret";
	private static File dir;

	private static void keytool(String... args) throws Exception {
		String[] command = new String[args.length + 1];
		command[0] = System.getProperty("java.home") + "/bin/keytool";
		System.arraycopy(args, 0, command, 1, args.length);
		Process process = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start();
		// The output is drained so keytool cannot block on a full pipe before waitFor returns.
		process.getInputStream().transferTo(java.io.OutputStream.nullOutputStream());
		assertEquals(String.join(" ", args), 0, process.waitFor());
	}

	private static void makeCa(String name) throws Exception {
		// bc:c marks the certificate as a CA, so PKIX accepts it as an issuer of other
		// certificates.
		keytool("-genkeypair", "-alias", name, "-keyalg", "RSA", "-dname", "CN=" + name, "-ext", "bc:c",
			"-keystore", name + ".p12", "-storepass", PASS);
		keytool("-exportcert", "-rfc", "-alias", name, "-keystore", name + ".p12", "-storepass", PASS, "-file", name + ".pem");
	}

	@BeforeClass
	public static void makeKeys() throws Exception {
		// Keytool runs in this fresh directory, so its relative file names land here and not in
		// the working directory.
		dir = Files.createTempDirectory("tls").toFile();
		makeCa("ca");
		makeCa("other");
		keytool("-genkeypair", "-alias", "host", "-keyalg", "RSA", "-dname", "CN=localhost",
			"-keystore", "host.p12", "-storepass", PASS);
		keytool("-certreq", "-alias", "host", "-keystore", "host.p12", "-storepass", PASS, "-file", "host.csr");
		keytool("-gencert", "-rfc", "-alias", "ca", "-keystore", "ca.p12", "-storepass", PASS,
			"-ext", "san=dns:localhost", "-infile", "host.csr", "-outfile", "host.pem");
		// The CA goes in first so the signed reply below can be chained to it without a prompt.
		keytool("-importcert", "-noprompt", "-alias", "ca", "-file", "ca.pem", "-keystore", "host.p12", "-storepass", PASS);
		keytool("-importcert", "-alias", "host", "-file", "host.pem", "-keystore", "host.p12", "-storepass", PASS);
	}

	private static InputStream file(String name) throws Exception {
		return new FileInputStream(new File(dir, name));
	}

	/** The host's key, trusting the named CA for client keys. */
	private static SSLContext serverContext(String clientCa) throws Exception {
		KeyStore keys = KeyStore.getInstance("PKCS12");
		keys.load(file("host.p12"), PASS.toCharArray());
		KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
		kmf.init(keys, PASS.toCharArray());
		KeyStore trust = KeyStore.getInstance("PKCS12");
		trust.load(file(clientCa + ".p12"), PASS.toCharArray());
		TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX");
		tmf.init(trust);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
		return context;
	}

	/** One handshake with a local server that asks for a client key. */
	private static void handshake(SSLContext client) throws Exception {
		// Port 0 takes any free port. The socket is bound before the client connects.
		final SSLServerSocket server = (SSLServerSocket) serverContext("ca").getServerSocketFactory().createServerSocket(0);
		server.setNeedClientAuth(true);
		Thread accept = new Thread(() -> {
			try (SSLSocket socket = (SSLSocket) server.accept()) {
				socket.startHandshake();
				// The client reads this byte, so a rejection by the server shows up on the client
				// side. Under TLS 1.3 the client can finish its handshake before the server checks
				// its key.
				socket.getOutputStream().write(1);
			} catch (Exception e) {
				// the client's side tells
			}
		});
		accept.start();
		try (SSLSocket socket = (SSLSocket) client.getSocketFactory().createSocket("localhost", server.getLocalPort())) {
			socket.startHandshake();
			assertEquals(1, socket.getInputStream().read());
		} finally {
			// Closing the server first unblocks accept() if the client never connected, so join
			// returns.
			server.close();
			accept.join();
		}
	}

	@Test
	public void ownCaContextTrustsOnlyItsCa() throws Exception {
		handshake(OwnCAContextFactory.getInstance().makeContext(file("ca.pem"), file("host.p12"), PASS));
		try {
			// fail throws an AssertionError, which the catch below does not take.
			handshake(OwnCAContextFactory.getInstance().makeContext(file("other.pem"), file("host.p12"), PASS));
			fail("a host the CA did not sign is trusted");
		} catch (SSLHandshakeException expected) {
		}
	}

	@Test
	public void chainOutOfOrderIsReordered() throws Exception {
		CertificateFactory cf = CertificateFactory.getInstance("X.509");
		X509Certificate ca = (X509Certificate) cf.generateCertificate(file("ca.pem"));
		X509Certificate host = (X509Certificate) cf.generateCertificate(file("host.pem"));
		KeyStore trust = KeyStore.getInstance(KeyStore.getDefaultType());
		trust.load(null);
		trust.setCertificateEntry("ca", ca);
		assertArrayEquals(new X509Certificate[] { host, ca },
			ReorderingTrustManager.reorder(new X509Certificate[] { ca, host }));
		// This passes only if the chain, reordered, verifies against the CA.
		new ReorderingTrustManager(trust).checkServerTrusted(new X509Certificate[] { ca, host }, "RSA");
	}

	@Test
	public void trustAllFactoryKeepsThePlatformTrust() throws Exception {
		HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(serverContext("ca")));
		server.createContext("/", exchange -> {
			// The length 2 matches the body "ok".
			exchange.sendResponseHeaders(200, 2);
			exchange.getResponseBody().write("ok".getBytes());
			exchange.close();
		});
		server.start();
		try {
			HttpsURLConnection connection = (HttpsURLConnection) new URL(
				"https://localhost:" + server.getAddress().getPort() + "/").openConnection();
			connection.setSSLSocketFactory(TrustAllSocketFactory.getInstance());
			// The host name is not checked, so only certificate trust can end the handshake.
			connection.setHostnameVerifier(new NullHostNameVerifier());
			connection.getInputStream();
			fail("the platform trusts no local CA");
		} catch (SSLHandshakeException expected) {
		} finally {
			server.stop(0);
		}
	}
}
