/*
 * Hands every hostname check to the platform default verifier, captured once at class load, and
 * returns that verifier's answer unchanged.
 */
package ru.talriria.util;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

public class NullHostNameVerifier implements HostnameVerifier {

    private static final HostnameVerifier PLATFORM_VERIFIER =
        HttpsURLConnection.getDefaultHostnameVerifier();

    @Override
    public boolean verify(String hostname, SSLSession session) {
        return PLATFORM_VERIFIER.verify(hostname, session);
    }
}
