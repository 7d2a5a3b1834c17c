/*
 * Downloads binary content over HTTP GET through one shared client built once at class load,
 * returning the body bytes only when the status is 200 and the Content-Type matches an accepted
 * prefix, and null otherwise. The static initializer sets connection limits and timeouts,
 * registers the http and https schemes, and wraps them in a thread-safe connection manager.
 * requestBinaryWithGet escapes the URL, executes it through getDefaultHttpClient, and then either
 * reads or discards the entity. requestImageWithGet narrows the accepted types to "image/".
 * Exceptions are logged rather than thrown.
 */
package com.syvorio.wowsearch.utils.n.util.network.simple;

import com.syvorio.wowsearch.utils.n.util.EncodeUtils;
import com.syvorio.wowsearch.utils.n.util.LogUtils;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;

public class SimpleHttpRequest {
    private static final String TAG = SimpleHttpRequest.class.getName();

    private static final int HTTP_PARAMS_MAX_TOTAL_CONNECTIONS = 1000;

    /**
     * Milliseconds, used for both the connect timeout and the socket read timeout, so a stalled
     * response gives up after 6 seconds without data.
     */
    private static final int CONNECTION_TIMEOUT = 6000;

    /**
     * Shared by every call and never closed, so its pooled connections live as long as the class.
     */
    private static final DefaultHttpClient DEFAULT_HTTP_CLIENT;

    static {
        // Create and initialize HTTP parameters
        HttpParams params = new BasicHttpParams();
        ConnManagerParams.setMaxTotalConnections(params,
                HTTP_PARAMS_MAX_TOTAL_CONNECTIONS);

        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);

        // Same timeout for establishing the connection and waiting for data
        params.setIntParameter(HttpConnectionParams.CONNECTION_TIMEOUT,
                CONNECTION_TIMEOUT);
        params.setIntParameter(HttpConnectionParams.SO_TIMEOUT,
                CONNECTION_TIMEOUT);

        // Create and initialize scheme registry
        SchemeRegistry schemeRegistry = new SchemeRegistry();
        // Each scheme is mapped to its default port so URLs without an explicit port resolve; no
        // other schemes are registered.
        schemeRegistry.register(new Scheme("http", PlainSocketFactory
                .getSocketFactory(), 80));
        schemeRegistry.register(new Scheme("https", SSLSocketFactory
                .getSocketFactory(), 443));

        // Create an HttpClient with the ThreadSafeClientConnManager.
        // This connection manager must be used if more than one thread will
        // be using the HttpClient.
        ThreadSafeClientConnManager cm = new ThreadSafeClientConnManager(
                params, schemeRegistry);
        DEFAULT_HTTP_CLIENT = new DefaultHttpClient(cm, params);
        DEFAULT_HTTP_CLIENT.setParams(params);
    }

    public static byte[] requestImageWithGet(String url) {
        // "image/" is matched as a substring, so any image subtype such as image/png or image/jpeg
        // is accepted.
        byte[] requestResult = requestBinaryWithGet(url, new String[] {"image/"});
        return requestResult;
    }

    /**
     * Returns null on a non-200 status, an unmatched content type or any exception; an empty
     * contentTypes array never matches, so the body is always discarded.
     */
    public static byte[] requestBinaryWithGet(String url, String[] contentTypes) {
        byte[] requestResult = null;

        try {
            // Because url is reassigned here, the later catch blocks log the escaped form whenever
            // escaping itself succeeded.
            url = EncodeUtils.escapeUrl(url);
            HttpGet request = new HttpGet(url);
            DefaultHttpClient httpClient = getDefaultHttpClient();
            HttpResponse response = httpClient.execute(request);

            int statusCode = response.getStatusLine().getStatusCode();
            switch (statusCode) {
                case HttpStatus.SC_OK:
                    HttpEntity entity = response.getEntity();
                    // The whole Content-Type header is rendered to text, so a match can also hit
                    // the header name; a response with no Content-Type header renders as "null"
                    // and matches no prefix.
                    String contentType = String.valueOf(entity.getContentType());
                    boolean containContentType = false;
                    for (String ct : contentTypes) {
                        if (contentType.contains(ct)) {
                            // The first matching prefix wins and the loop stops, so the entity
                            // stream, which can be read only once, is consumed a single time.
                            requestResult = EntityUtils.toByteArray(entity);
                            containContentType = true;
                            break;
                        }
                    }
                    if (!containContentType) {
                        // Consuming the unused body lets the connection go back to the pool for
                        // reuse instead of staying held.
                        entity.consumeContent();
                        LogUtils.e(TAG, "got a unexpected content type " + contentType);
                    }
                    break;

                default:
                    // Error responses release their connection the same way; the null check covers
                    // responses that carry no body.
                    if (response.getEntity() != null) {
                        response.getEntity().consumeContent();
                    }
                    LogUtils.e(TAG, "got a unexpected status code " + statusCode);
                    break;
            }
        } catch (NullPointerException e) {
            LogUtils.e(TAG, "fail to escape url " + url, e);
        } catch (IllegalArgumentException e) {
            LogUtils.e(TAG, "fail to create HttpGet request with url " + url, e);
        } catch (ClientProtocolException e) {
            LogUtils.e(TAG, "fail to execute request", e);
        } catch (ParseException e) {
            LogUtils.e(TAG, "fail to parse entity to String", e);
        } catch (IOException e) {
            LogUtils.e(TAG, "fail to request get", e);
        } catch (Exception e) {
            // Catches the remaining runtime exceptions so none reach the caller, leaving
            // requestResult null.
            LogUtils.e(TAG, "fail to request get", e);
        }
        return requestResult;
    }

    /**
     * Single access point to the shared client that every request goes through.
     */
    private static DefaultHttpClient getDefaultHttpClient() {
        return DEFAULT_HTTP_CLIENT;
    }

}
