package com.dorbevex.android.internal.network;

import java.io.File;

import org.json.JSONObject;

/**
 * Util created to handle response from different request type
 *
 */
class HttpResponse {

    /**
     * HTTP status code
     */
    private int statusCode;
    /**
     * Content of response
     */
    private Object body;


    /**
     * Default constructor, used for failure case.
     */
    HttpResponse() {
        // -1 is the failure marker that RequestSender checks before looking at a real HTTP status.
        statusCode = -1;
        body = null;
    }

    /**
     * Constructs response with given fields.
     *
     * @param statusCode HTTP status code
     * @param body Content of response
     */
    HttpResponse(int statusCode, Object body) {
        this.statusCode = statusCode;
        this.body = body;
    }

    /**
     * Returns HTTP status code.
     *
     * @return HTTP status code
     */
    public int getStatusCode() {
        return statusCode;
    }

    /**
     * Returns content of response.
     *
     * @return Content of response
     */
    public Object getBody() {
        return body;
    }


    /**
     * HTTP response handle json
     */
    static class JsonResponse extends HttpResponse {
        /**
         * The body may be null, for error statuses, 304 responses, or the request-level failures
         * above.
         */
        JsonResponse(int statusCode, JSONObject body) {
            super(statusCode, body);
        }

        JSONObject getJson() {
            // The cast holds because the constructor only accepts a JSONObject. The result may
            // still be null.
            return (JSONObject) super.body;
        }
    }

    /**
     * HTTP response handle file
     */
    static class FileResponse extends HttpResponse {
        FileResponse(int statusCode, File body) {
            super(statusCode, body);
        }

        File getFile() {
            // May be null when the download failed or was rejected.
            return (File) super.body;
        }
    }


}
