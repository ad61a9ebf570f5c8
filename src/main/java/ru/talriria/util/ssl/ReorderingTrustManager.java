package ru.talriria.util.ssl;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Trusts the given key store only; a chain the peer sent out of order is put back into
 * leaf-to-root order before it is checked.
 */
public class ReorderingTrustManager implements X509TrustManager {
	private final X509TrustManager mDelegate;

	public ReorderingTrustManager(KeyStore aTrustStore) throws GeneralSecurityException {
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(
				TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(aTrustStore);
		X509TrustManager delegate = null;
		// If the factory returns several X509 managers, the last one is used.
		for (TrustManager tm : tmf.getTrustManagers()) {
			if (tm instanceof X509TrustManager) delegate = (X509TrustManager) tm;
		}
		if (delegate == null) throw new GeneralSecurityException("No X509TrustManager");
		mDelegate = delegate;
	}

	@Override
	public void checkClientTrusted(X509Certificate[] aChain, String aAuthType)
			throws CertificateException {
		mDelegate.checkClientTrusted(reorder(aChain), aAuthType);
	}

	@Override
	public void checkServerTrusted(X509Certificate[] aChain, String aAuthType)
			throws CertificateException {
		mDelegate.checkServerTrusted(reorder(aChain), aAuthType);
	}

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		return mDelegate.getAcceptedIssuers();
	}

	/**
	 * Starts at the certificate that issued none of the others and follows the issuers.
	 */
	static X509Certificate[] reorder(X509Certificate[] aChain) {
		// A null, empty or one-certificate chain is passed on unchanged.
		if (aChain == null || aChain.length < 2) return aChain;
		List<X509Certificate> rest = new ArrayList<X509Certificate>(Arrays.asList(aChain));
		X509Certificate current = null;
		// The first certificate that no other certificate names as its issuer becomes the start.
		// Self-signed certificates are not counted as issued by anything else.
		for (X509Certificate candidate : rest) {
			boolean issuer = false;
			for (X509Certificate other : rest) {
				if (other != candidate && !isSelfSigned(other) && other.getIssuerX500Principal()
						.equals(candidate.getSubjectX500Principal())) issuer = true;
			}
			if (!issuer) { current = candidate; break; }
		}
		// Every certificate issued another one, as in a loop, so the chain is left as it was sent.
		if (current == null) return aChain;
		List<X509Certificate> ordered = new ArrayList<X509Certificate>();
		while (current != null) {
			ordered.add(current);
			rest.remove(current);
			X509Certificate next = null;
			// A self-signed certificate ends the walk, since it would match itself.
			if (!isSelfSigned(current)) {
				for (X509Certificate other : rest) {
					// If several certificates match, the last one wins.
					if (other.getSubjectX500Principal().equals(current.getIssuerX500Principal()))
						next = other;
				}
			}
			current = next;
		}
		// Certificates off the walk go at the end in the order they were sent, so none is dropped.
		// For example, [root, intermediate, leaf] becomes [leaf, intermediate, root].
		ordered.addAll(rest);
		return ordered.toArray(new X509Certificate[0]);
	}

	private static boolean isSelfSigned(X509Certificate aCert) {
		return aCert.getSubjectX500Principal().equals(aCert.getIssuerX500Principal());
	}
}
