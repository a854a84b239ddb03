/*
 * Holds an HTTP method, URL, headers and an optional JSON body, and turns them into an opened
 * HttpURLConnection. Subclasses only build these parts in their constructors. The caller reads the
 * response from the returned connection.
 */
package com.dorbevex.android.internal.network;

import com.dorbevex.android.internal.DeviceInfo;
import com.dorbevex.android.internal.utils.Logger;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.util.Map;

class BaseRequest {
    private HttpMethod method;
    private URL url;
    private RequestBody body;
    private RequestHeaders headers;

    /**
     * Uses default headers, which carry only Accept and APIContext.
     */
    BaseRequest(HttpMethod method, URL url, RequestBody body) {
        this.method = method;
        this.url = url;
        this.headers = new RequestHeaders();
        this.body = body;
    }

    BaseRequest(HttpMethod method, URL url, RequestHeaders headers, RequestBody body) {
        this.method = method;
        this.url = url;
        this.headers = headers;
        this.body = body;
    }

    protected HttpMethod getMethod() {
        return method;
    }

    protected URL getUrl() {
        return url;
    }

    protected RequestBody getBody() {
        return body;
    }

    /**
     * Sets the connect timeout, method and headers; for POST it also writes and flushes the body's
     * JSON text, while GET sends nothing.
     */
    @SuppressWarnings("ConstantConditions")
    protected HttpURLConnection openConnection() {
        HttpURLConnection urlConnection = null;
        OutputStream out = null;
        try {
            urlConnection = (HttpURLConnection) url.openConnection();

            // HttpURLConnection takes this timeout in milliseconds.
            urlConnection.setConnectTimeout(DeviceInfo.connectTimeout());

            // Headers
            urlConnection.setRequestMethod(method.toString());
            for (Map.Entry<String, String> header : headers.toHeaders().entrySet()) {
                urlConnection.setRequestProperty(header.getKey(), header.getValue());
            }

            // POST needs a non-null body here; the text is encoded with the platform default
            // charset, which is UTF-8 on Android.
            if (method.equals(HttpMethod.POST)) {
                urlConnection.setDoOutput(true);
                out = urlConnection.getOutputStream();
                out.write(body.getBody().toString().getBytes());
                out.flush();
            }
        } catch (IOException e) {
            if (e instanceof ProtocolException) {
                Logger.error("ContentValues", "Invalid HTTP protocol ");
            } else {
                Logger.log("ContentValues", "Cannot open connection", e);
            }
            // The request was not written: no connection goes back, so the caller retries.
            urlConnection = null;
        } finally {
            // The output stream is closed on both success and failure; a close error is only
            // printed.
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return urlConnection;
    }

    @Override
    public String toString() {
        // Gives the URL, followed directly by the body text for POST, with no separator between
        // them.
        StringBuilder request = new StringBuilder();
        request.append(url);
        if (method.equals(HttpMethod.POST)) {
            request.append(body.getBody());
        }

        return request.toString();
    }
}
