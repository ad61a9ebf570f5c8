/*
 * Builds one shared TLS socket factory whose trust manager hands every certificate check to the
 * platform's default X509 trust manager. getInstance creates the factory on first use, and create
 * sets up an SSLContext with a TrustAllManager. TrustAllManager looks up the default manager when
 * it is constructed and fails every check if none was found.
 */
package ru.talriria.util;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.logging.Logger;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/*
 * ssl socket factory checking certificates with the platform trust store
 */
public class TrustAllSocketFactory
{
    public static final Logger LOGGER = Logcat.getLogger("SSL");

    private static SSLSocketFactory sSSLSocketFactory = null;

    /**
     * If create failed, the field is still null, so the next call tries again.
     */
    public static SSLSocketFactory getInstance()
    {
        if(sSSLSocketFactory == null)
        {
            sSSLSocketFactory = create();
        }
        return sSSLSocketFactory;
    }

    private static SSLSocketFactory create()
    {
        SSLSocketFactory ret = null;
        try
        {
            // Create a trust manager that validates certificate chains
            TrustManager[] trustAllCerts = new TrustManager[]{
                new TrustAllManager()
            };

            // Install the trust manager
            SSLContext sslcontext = SSLContext.getInstance("TLS");
            // Null key managers mean no client certificate is offered; the single trust manager
            // decides on the peer's certificate chains.
            sslcontext.init(null, trustAllCerts, new SecureRandom());
            ret = sslcontext.getSocketFactory();
	    }
        catch(Throwable t)
        {
            LOGGER.severe("Create TrustAllSocketFactory error: " + t);
        }
        return ret;
    }

    static class TrustAllManager implements X509TrustManager
    {
        private final X509TrustManager mDefaultManager = defaultTrustManager();

        private static X509TrustManager defaultTrustManager()
        {
            try
            {
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(
                    TrustManagerFactory.getDefaultAlgorithm());
                // A null KeyStore makes the factory use the platform's default trust store.
                tmf.init((KeyStore) null);
                for(TrustManager tm : tmf.getTrustManagers())
                {
                    // The first X509TrustManager returned is used; null results if there is none
                    // or the lookup throws.
                    if(tm instanceof X509TrustManager)
                    {
                        return (X509TrustManager) tm;
                    }
                }
            }
            catch(GeneralSecurityException e)
            {
                LOGGER.severe("Default trust manager error: " + e);
            }
            return null;
        }

        @Override
        public X509Certificate[] getAcceptedIssuers()
        {
            // Without a default manager, no accepted issuers are reported.
            return (mDefaultManager != null)
                ? mDefaultManager.getAcceptedIssuers()
                : new X509Certificate[0];
        }

        @Override
        public void checkClientTrusted(
            X509Certificate[] certs, String authType) throws CertificateException
        {
            // With no default manager, each check throws, so the handshake fails instead of going
            // ahead unchecked.
            if(mDefaultManager == null)
            {
                throw new CertificateException("No default trust manager");
            }
            mDefaultManager.checkClientTrusted(certs, authType);
        }

        @Override
        public void checkServerTrusted(
            X509Certificate[] certs, String authType) throws CertificateException
        {
            if(mDefaultManager == null)
            {
                throw new CertificateException("No default trust manager");
            }
            mDefaultManager.checkServerTrusted(certs, authType);
        }
	}
}
