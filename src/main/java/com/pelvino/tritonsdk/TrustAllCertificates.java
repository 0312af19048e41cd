/*
 * Sets the SSL socket factory and hostname verifier of an HttpsURLConnection before it connects.
 * Both switches are fixed to false in the static block, so disableCertificateCheck installs an
 * SSLContext with the platform default trust managers and the default hostname verifier. The
 * accept-all manager and verifier are chosen only when a switch is true. Any exception is
 * swallowed, leaving the connection's settings as they were.
 */
package com.pelvino.tritonsdk;

import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public final class TrustAllCertificates {
    private final static boolean trustAllCerts;

    private final static boolean trustAllHostnames;

    private static final String logTag = "an";

    static {
        trustAllHostnames = false;
        trustAllCerts = false;
    }

    private static final TrustManager[] trustAllManagers = new TrustManager[] { new X509TrustManager() {
        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return null;
        }

        @Override
        public void checkClientTrusted(X509Certificate[] certs, String authType) {
        }

        @Override
        public void checkServerTrusted(X509Certificate[] certs, String authType) {
        }
    } };


    public static void disableCertificateCheck(HttpsURLConnection con) {
        try {
            SSLContext sc = SSLContext.getInstance("SSL");
            // A null TrustManager array makes SSLContext.init fall back to the installed default
            // trust managers; the null key manager argument means no client certificate is
            // offered.
            sc.init(null, trustAllCerts ? trustAllManagers : null, new SecureRandom());
            con.setSSLSocketFactory(sc.getSocketFactory());
            con.setHostnameVerifier(trustAllHostnames ? new HostnameVerifier() {
                @Override
                public boolean verify(String hostname, SSLSession session) {
                    return true;
                }
            } : HttpsURLConnection.getDefaultHostnameVerifier());

        } catch (Exception e) {
        }
    }
}
