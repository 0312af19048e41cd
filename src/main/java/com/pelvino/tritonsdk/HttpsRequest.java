/*
 * Follows the same request flow as HttpRequest over HttpsURLConnection, passing true instead of
 * false to the shared NetworkRequest helpers. The added TrustAllCertificates step runs right after
 * the connection is opened, before the body write or getResponseCode make it connect, since the
 * socket factory and verifier only take effect if set before connecting.
 */
package com.pelvino.tritonsdk;

import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public final class HttpsRequest extends NetworkRequest {
    private static final String logTag = "ap";

    @Override
    public boolean execute(ConferenceInfo params) {

        HttpsURLConnection certifiedConnection = null;

        try {
            URL url = buildUrl(params);

            if (url == null)
                return false;

            certifiedConnection = (HttpsURLConnection) url.openConnection();
            // Exceptions inside disableCertificateCheck are swallowed there, so a failure leaves
            // the connection with its prior SSL settings and the request still proceeds.
            TrustAllCertificates.disableCertificateCheck(certifiedConnection);
            certifiedConnection.setRequestMethod("" + params.httpMethod);

            // Set properties
            if (params.headers != null && params.headers.size() != 0)
                setRequestHeaders(certifiedConnection, params.headers);

            if (this.requestBody.length() != 0)
                writeRequestBody(true, certifiedConnection);

            responseCode = certifiedConnection.getResponseCode();
            responseMessage = certifiedConnection.getResponseMessage();

            if (params.readResponseHeaders)
                readHeaders(true, certifiedConnection);

            switch (responseCode) {
                case HttpsURLConnection.HTTP_NOT_FOUND:
                case HttpsURLConnection.HTTP_INTERNAL_ERROR:
                case HttpsURLConnection.HTTP_GATEWAY_TIMEOUT:
                    break;

                default:
                    readResponse(true, certifiedConnection, params);
            }
        } catch (Exception e) {
            // Any exception gives false, including the cast above failing for a URL that does not
            // open an HTTPS connection; the finally block still disconnects an opened connection.
            return false;
        } finally {
            if (certifiedConnection != null)
                certifiedConnection.disconnect();
        }

        return true;
    }
}
