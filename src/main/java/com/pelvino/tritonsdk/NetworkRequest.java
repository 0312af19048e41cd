/*
 * Base for HTTP requests described by a ConferenceInfo: buildUrl forms the URL from its address
 * and query values, and subclasses implement execute using the helpers here to set headers, write
 * the buffered request body, and read response headers and body into instance buffers. The helpers
 * take the connection as Object with a secure flag that selects the HttpsURLConnection or
 * HttpURLConnection cast. Cookies, when enabled, go into one process-wide CookieManager, and the
 * static byte counters add up across all instances. Helper exceptions are caught and dropped, so
 * callers see only what was collected before the failure.
 */
package com.pelvino.tritonsdk;

import android.content.ContentValues;
import android.os.Build;
import android.util.ArrayMap;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import app.text.StringUtils;

public abstract class NetworkRequest
{
    /**
     * Process-wide totals; writeRequestBody adds encoded body bytes and readResponse adds reply
     * bytes.
     */
    public static long bytesRead, bytesWritten;
    private static final String TAG = "ah";

    public final boolean enabled = true;
    public int responseCode = -1;

    public String responseMessage = null;
    public StringBuffer requestBody = new StringBuffer();
    public StringBuffer responseBody = new StringBuffer();
    public StringBuilder logBuffer = new StringBuilder();
    public String contentType = null;
    public CallStatusListener listener;

    /**
     * Filled by readHeaders; keys go through "" + key, so the status line's null key is stored as
     * "null".
     */
    private final Map <String, List<String>> responseHeaders = new ArrayMap<String, List<String>>();

    //region Cookie Manager
    private static boolean cookiesEnabled = false;
    /**
     * One manager shared by every request; storeCookies adds to it directly.
     */
    private static final CookieManager cookieManager = new CookieManager();
    //endregion

    //region Validation

    public abstract boolean execute(ConferenceInfo info);

    //endregion

    //region Setup/Tear Down

    private String buildQuery(ContentValues values)
    {
        // Traced: {a: "x y"} gives "?a=x+y&", then the trailing "&" is removed to give "?a=x+y".
        // Empty values leave "?" alone, which is then removed, giving "". Null values become the
        // text "null".
        StringBuilder query = new StringBuilder("?");

        try
        {
            for (String key : values.keySet())
            {
                String val = "" + values.get(key);
                query.append(key).append("=").append(URLEncoder.encode(val, "UTF-8")).append("&");
            }

            if (query.length() != 0)
                query.deleteCharAt(query.length() - 1);
        }
        catch (Exception e)
        {
        }

        return query.toString();
    }

    /**
     * Sets a static value, therefore it isn't designed to be very thread safe.
     */
    public static void setCookiesEnabled(boolean enabled)
    {
        // The first enable installs the manager as the JVM default handler with ACCEPT_ALL; a
        // repeat enable calls clearCookies; disabling only clears the flag, and the default
        // handler stays installed.
        if (enabled)
        {
            if (! cookiesEnabled)
            {
                cookiesEnabled = true;
                cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
                CookieHandler.setDefault(cookieManager);
            }
            else
                clearCookies();
        }
        else
            cookiesEnabled = false;
    }

    private void storeCookies(boolean secure, Object connection)
    {
        // Only the first cookie parsed from each Set-Cookie header is kept, stored with a null
        // URI.
        List<String> cookieList = (secure ? ((HttpsURLConnection) connection) : ((HttpURLConnection) connection)).getHeaderFields().get("Set-Cookie");

        if (cookieList != null && cookieList.size() != 0)
        {
            for (String cookie : cookieList)
                cookieManager.getCookieStore().add(null, HttpCookie.parse(cookie).get(0));
        }
    }

    private static void clearCookies()
    {
    }

    //endregion

    //region Getters/Setters

    public String getResponseBody()
    {
        return responseBody.toString();
    }

    public URL buildUrl(ConferenceInfo packet) throws MalformedURLException
    {
        // Returns null, not an exception, when the packet has no address.
        if (packet.hasNoAddress())
            return null;

        URL url;
        String query;
        String gurl = packet.address;

        // Addresses without a scheme default to plain http.
        if (! gurl.contains("://"))
            gurl = StringUtils.concatTwo("http://", gurl);

        //add values to the end of the url
        if (packet.values != null && packet.values.size() != 0)
        {
            StringBuilder data = StringUtils.newStringBuilder(gurl);
            data.append(buildQuery(packet.values));
            query = data.toString();
        }
        else
            query = gurl;

        url = new URL(query);

        return url;
    }

    public void setListener(CallStatusListener mReceiever)
    {
        this.listener = mReceiever;
    }

    public void appendBody(String raw)
    {
        requestBody.append(raw);
    }

    public void setRequestHeaders(HttpURLConnection connection, ContentValues values)
    {
        try
        {
            // Every value is sent as its string form.
            for (String key : values.keySet())
                connection.setRequestProperty(key, "" + values.get(key));
        }
        catch (Exception e)
        {
        }
    }

    //endregion

    //region Writing/Reading

    public void writeRequestBody(boolean secure, Object connection)
    {
        // Sends requestBody as UTF-8; doOutput is set before getOutputStream, which requires it.
        DataOutputStream os;
        BufferedWriter writer;

        try
        {
            long timer = System.currentTimeMillis();
            int hash = requestBody.toString().hashCode();

            ((java.net.URLConnection) connection).setDoOutput(true);
            OutputStream stream = (secure ? ((HttpsURLConnection) connection) : ((HttpURLConnection) connection)).getOutputStream();
            os = new DataOutputStream(stream);
            writer = new BufferedWriter(new OutputStreamWriter(os, StandardCharsets.UTF_8));
            writer.write(requestBody.toString());
            writer.flush();
            writer.close();
            // Read after writer.close() has pushed all bytes through os, so size() is the encoded
            // body length.
            bytesWritten += os.size();
            os.close();
        }
        catch (Exception ignored) {}
    }

    /**
     * Reads the whole reply, appends it to responseBody (so repeated calls accumulate), and stores
     * cookies when enabled.
     */
    public void readResponse(boolean secure, Object connection, ConferenceInfo packet)
    {
        InputStream stream = null;
        int bytesReadThisRequest = 0;

        try
        {
            long timer = System.currentTimeMillis();
            stream = (secure ? ((HttpsURLConnection) connection) : ((HttpURLConnection) connection)).getInputStream();
            // available, or the content length when available is not positive, is only used in the
            // log line.
            long available = stream.available();

            // getContentLengthLong needs API level 24, so older versions log the int length.
            if(Build.VERSION.SDK_INT >= 24)
            {

                Logger2.logInfo(TAG, "readStream available:" + available + ", getContentLength:"
                        + (secure ? ((HttpsURLConnection) connection) : ((HttpURLConnection) connection)).getContentLength()
                        + ", getContentLengthLong:" + (secure ? ((HttpsURLConnection) connection) : ((HttpURLConnection) connection)).getContentLengthLong());
                if(available <= 0)
                {
                    available = (secure ? ((HttpsURLConnection) connection) : ((HttpURLConnection) connection)).getContentLengthLong();
                }
            }
            else
            {
                Logger2.logInfo(TAG, "readStream available:" + available + ", getContentLength:"
                        + (secure ? ((HttpsURLConnection) connection) : ((HttpURLConnection) connection)).getContentLength() );
                if(available <= 0)
                {
                    available = (secure ? ((HttpsURLConnection) connection) : ((HttpURLConnection) connection)).getContentLength();
                }
            }


            byte data[] = new byte[512];
            int count;
            ByteArrayOutputStream bodyBytes = new ByteArrayOutputStream();

            while ((count = stream.read(data)) > 0)
            {
                bytesReadThisRequest += count;
                bodyBytes.write(data, 0, count);
            }

            // Decoded once after the loop so multi-byte characters split across 512-byte reads
            // stay whole.
            responseBody.append(new String(bodyBytes.toByteArray(), StandardCharsets.UTF_8));

            bytesRead += bytesReadThisRequest;

            // Cookies are stored only after the body was read without an exception.
            if (cookiesEnabled)
                storeCookies(secure, connection);
        }
        catch (Exception ignored) {}
        finally
        {
            try
            {
                if (stream != null)
                    stream.close();
            }
            catch (Exception ignored) {}
        }
    }

    public int getResponseCode()
    {
        return responseCode;
    }

    public String getResponseMessage()
    {
        return responseMessage;
    }

    public Map<String, List<String>> getResponseHeaders()
    {
        return responseHeaders;
    }

    /**
     * Copies all response header fields into responseHeaders, overwriting earlier values per key.
     */
    public void readHeaders(boolean secure, Object connection)
    {
        try
        {
            Map<String, List<String>> fields = (secure ? ((HttpsURLConnection) connection) : ((HttpURLConnection) connection)).getHeaderFields();

            for (String key : fields.keySet())
                responseHeaders.put("" + key, fields.get(key));
        }
        catch (Exception e)
        {
        }
    }

    //endregion
}
