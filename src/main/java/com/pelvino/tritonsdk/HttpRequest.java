/*
 * Sends one plain HTTP request described by a ConferenceInfo through HttpURLConnection. It uses
 * the helpers inherited from NetworkRequest to build the URL, set headers, write the body and read
 * headers and body, and it stores the status code and message in inherited fields. The boolean
 * result reports only whether the exchange finished without an exception, not whether the server
 * answered with success.
 */
package com.pelvino.tritonsdk;

import java.net.HttpURLConnection;
import java.net.URL;

public final class HttpRequest extends NetworkRequest {
    private static final String logTag = "ao";

    @Override
    public boolean execute(ConferenceInfo params) {

        HttpURLConnection connection = null;

        try {
            URL url = buildUrl(params);

            if (url == null)
                return false;

            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("" + params.httpMethod);

            // Set properties
            if (params.headers != null && params.headers.size() != 0)
                setRequestHeaders(connection, params.headers);

            // An empty request body skips the write, so the request goes out with no output stream
            // opened.
            if (this.requestBody.length() != 0) {
                writeRequestBody(false, connection);
            }

            responseCode = connection.getResponseCode();
            responseMessage = connection.getResponseMessage();

            if (params.readResponseHeaders)
                readHeaders(false, connection);

            // A 404, 500 or 504 skips reading the body yet still returns true, so callers must
            // check responseCode for the outcome.
            switch (responseCode) {
                case HttpURLConnection.HTTP_NOT_FOUND:
                case HttpURLConnection.HTTP_INTERNAL_ERROR:
                case HttpURLConnection.HTTP_GATEWAY_TIMEOUT:
                    break;

                default:
                    readResponse(false, connection, params);
            }
        } catch (Exception e) {
            return false;
        } finally {
            if (connection != null)
                connection.disconnect();
        }

        return true;
    }
}
