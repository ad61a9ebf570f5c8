package ru.talriria.util.ssl;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

public class OwnCAContextFactory {
	private static OwnCAContextFactory sInstance = null;
	OwnCAContextFactory() {
		
	}
	/**
	 * Lazy creation without synchronization may build more than one instance under concurrent
	 * first calls.
	 */
	public static OwnCAContextFactory getInstance() {
		if (sInstance == null) sInstance = new OwnCAContextFactory();
		return sInstance;
	}
	/**
	 * Builds a TLS context with a client key from a PKCS12 stream and trust limited to one PEM CA
	 * certificate; the same password opens the store and its key.
	 */
	public SSLContext makeContext(InputStream aCACrtIS,
			InputStream aUserKeyP12IS, String aStorePassword) throws Exception {
		KeyStore keyStore = loadPKCS12KeyStore(aUserKeyP12IS, aStorePassword);
		KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance("X509");
	    keyManagerFactory.init(keyStore, aStorePassword.toCharArray());
	    KeyManager[] keyManagers = keyManagerFactory.getKeyManagers();
	    KeyStore trustStore = loadPEMTrustStore(aCACrtIS);
	    TrustManager[] trustManagers = new TrustManager[] { new ReorderingTrustManager(trustStore) };
		SSLContext sslContext = SSLContext.getInstance("TLS");
		sslContext.init(keyManagers, trustManagers, null);
		return sslContext;
	}
	/**
	 * Server authentication only: no client key managers are supplied.
	 */
	public SSLContext makeContext(InputStream aCACrtIS) throws Exception {
		KeyStore trustStore = loadPEMTrustStore(aCACrtIS);
	    TrustManager[] trustManagers = new TrustManager[] { new ReorderingTrustManager(trustStore) };
		SSLContext sslContext = SSLContext.getInstance("TLS");
		sslContext.init(null, trustManagers, null);
		return sslContext;
	}
	private KeyStore loadPEMTrustStore(InputStream aIS)
			throws Exception {
		CertificateFactory cf = CertificateFactory.getInstance("X.509");
		// Only the first certificate in the stream is used, stored under its subject name as
		// alias.
		X509Certificate caCert = (X509Certificate)cf.generateCertificate(aIS);
		String alias = caCert.getSubjectX500Principal().getName();
		KeyStore ret = KeyStore.getInstance(KeyStore.getDefaultType());
	    ret.load(null);
	    ret.setCertificateEntry(alias, caCert);
	    return ret;
	}
	private KeyStore loadPKCS12KeyStore(InputStream aIS,
			String aPass) throws Exception {
		KeyStore ret = KeyStore.getInstance("PKCS12");
    	ret.load(aIS, aPass.toCharArray());
        return ret;
	}
}
