package com.dorbevex.android.internal.network;

import android.util.Log;

import com.dorbevex.android.internal.DeviceInfo;
import com.dorbevex.android.internal.SdkHub;
import com.dorbevex.android.internal.utils.Logger;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Manages requests to servers
 */
public class RequestSender {
    private static final String logTag = "m";
    /**
     * Max retries for a request
     */
    private static final int maxRetries = DeviceInfo.getMaxRetries();
    /**
     * Save downloaded files inside this cacheDir
     */
    private static File downloadDir = null;

    /**
     * Private constructor to deny instantiation
     */
    private RequestSender() {
        // Empty constructor
    }

    /**
     * Execute a HTTP request.
     *
     * @param request Request to execute
     * @return Http response, or null if every attempt failed
     */
    protected static HttpResponse execute(BaseRequest request) {
        // Returns null when every attempt fails. If maxRetries is zero or negative, the loop never
        // runs and null comes back without any request being sent.
        HttpResponse response = null;
        // Current retry
        int retry = 0;
        // Launch request until it succeeds or number of retries is greater than the limit specified
        while (retry < maxRetries) {

                Logger.debug(logTag, "[" + request.getUrl() + "] Launch request " + retry);
                if (request.getMethod().equals(HttpMethod.POST)) {
                    Logger.debug(logTag, "[" + request.getUrl() + "] Content to send :"
                        + request.getBody().getBody());
                }
                // performRequest always returns a response object, never null. A failure is marked
                // by status -1, so the next line needs no null check.
                response = performRequest(request);
                int statusCode = response.getStatusCode();
                // Success means any real status outside 400..599. That includes 304, whose body is
                // null. A -1 from performRequest or a 4xx/5xx status falls through to a retry.
                Logger.debug(logTag, "[" + request.getUrl() + "] HTTP code status : " + statusCode);
                // Request succeeded
                if (statusCode != -1 && (statusCode < 400 || statusCode >= 600)) {
                    Logger.debug(logTag, "[" + request.getUrl() + "] Response received : "
                            + ((response.getBody() != null) ? response.getBody().toString() : ""));
                    return response;
                }
                // retry counts failed attempts, so the log below prints retry - 1 as the
                // zero-based number of the attempt that just failed.
                retry++;

            // Wait before relaunching the request in case of failure
            long timeToWait = Math.min(5000 * retry * retry, 300000);
            // The wait grows with the square of the attempt (5 s, 20 s, 45 s, ...) and is capped
            // at 300000 ms, from retry 8 on. The wait also runs after the last failed attempt,
            // before null is returned.
            Logger.debug(logTag, "[" + request.getUrl() + "] Request attempt n°" + (retry - 1) + " failed. Will retry in " + timeToWait * 1.0d / 1000
                    + " seconds");
            try {
                Thread.sleep(timeToWait);
            } catch (InterruptedException e) {
                // An interrupt only cuts the current wait short. The loop carries on with the next
                // attempt.
                Logger.debug(logTag, "Exception while waiting for next retry", e);
            }

        }
        return null;
    }



    /**
     * Parse the result of an HTTP request.
     *
     * @param connection Connection of the HTTP request
     * @return JSON object whose fields are the result data
     */
    private static JSONObject readJson(HttpURLConnection connection) {
        // Retrieve result as String by using a BufferedReader
        StringBuilder response = new StringBuilder(1024);
        // A read error is only logged. Whatever text was read before it is still parsed below.
        try {
            try (InputStream stream = new BufferedInputStream(connection.getInputStream());
                 InputStreamReader reader = new InputStreamReader(stream);
                 BufferedReader bufferedReader = new BufferedReader(reader)) {
                String line;
                while ((line = bufferedReader.readLine()) != null) {
                    // readLine drops line breaks, so the lines are joined with no separator.
                    response.append(line);
                }
            }
        } catch (IOException e) {
            String message;
            if (e instanceof SocketTimeoutException) {
                message = "Timeout raised from reading the result of the following request " + connection.getURL();
            } else {
                message = "I/O error exception occurred.";
            }
            Log.e(logTag, message, e);
        }
        // Try to parse the result to construct the JSONObject
        JSONObject json;
        // An empty or unparsable body gives an empty JSONObject, so this method never returns
        // null.
        try {
            JSONTokener tokener = new JSONTokener(response.toString());
            json = new JSONObject(tokener);
        } catch (JSONException e) {
            Logger.debug(logTag, "Failed to parse the server response for the following request " + connection.getURL(), e);
            json = new JSONObject();
        }
        return json;
    }

    /**
     * Perform an HTTP request.
     *
     * @param request Request to perform
     * @return Response of the request
     */
    private static HttpResponse performRequest(BaseRequest request) {
        HttpResponse httpResponse;
        // Open request
        HttpURLConnection urlConnection = request.openConnection();
        // No connection is reported as status -1, which makes execute retry.
        if (urlConnection == null) {
            httpResponse = new HttpResponse();
            Logger.error(logTag, "Error occurred connecting to server.");
        } else {
            try {
                // Launch request
                urlConnection.connect();
                int statusCode = urlConnection.getResponseCode();
                // Error statuses and 304 are recorded without reading any body.
                if (statusCode >= 400 && statusCode < 600 || statusCode == HttpURLConnection.HTTP_NOT_MODIFIED) {
                    httpResponse = new HttpResponse.JsonResponse(statusCode, null);
                } else {
                    //Save Data to file and send it back to request
                    if (request instanceof CampaignRequest.InAppTemplateRequest) {
                        // Template responses are saved to a file rather than parsed. downloadFile
                        // may return null, and then the FileResponse holds no file.
                        File resultFile = downloadFile(((CampaignRequest.InAppTemplateRequest) request).getTemplate().getIdentifier(), urlConnection);
                        httpResponse = new HttpResponse.FileResponse(statusCode, resultFile);
                    } else{
                        JSONObject responseJson = readJson(urlConnection);
                        httpResponse = new HttpResponse.JsonResponse(statusCode, responseJson);
                    }
                }

            } catch (Exception e) {
                // Any exception while connecting or reading becomes status -1, which execute
                // retries.
                httpResponse = new HttpResponse();
                Logger.debug(logTag, "Error occurred connecting to server.", e);
            }
        }
        // Runs on every path where a connection was opened, including after an exception.
        if (urlConnection != null) {
            urlConnection.disconnect();
        }
        return httpResponse;
    }

    /**
     * Canonical paths resolve ".." and links before the check. The trailing separator stops a
     * sibling such as "DownloadsFollowAnalyticsX" from matching the prefix. A path that cannot be
     * resolved counts as outside.
     */
    private static boolean isInsideDirectory(File dir, File file) {
        try {
            String dirPath = dir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(dirPath);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Returns the saved file, an earlier file with the same name as it stands, or null if the
     * directory is missing, the name leaves the directory or the download fails. The directory is
     * chosen once and kept for later calls.
     */
    private static File downloadFile(String fileName, HttpURLConnection connection) {
        //Define DownloadDir
        if (downloadDir == null) {
            File baseDir = SdkHub.getContext().getExternalCacheDir();
            downloadDir = new File(baseDir, "DownloadsFollowAnalytics");
            if (!downloadDir.exists()) { //check if it exists
                downloadDir.mkdirs(); //if it doesn't creates it.
            }
        }

        File destinationFile = null;
        if (downloadDir.isDirectory()) {
            destinationFile = new File(downloadDir, fileName);
            // Rejects names such as "../x" that would resolve outside the download directory.
            if (!isInsideDirectory(downloadDir, destinationFile)) {
                Logger.error(logTag, "Invalid file name for download : " + fileName);
                return null;
            }
            boolean fileCreated = false;
            Logger.info(logTag, "File destination : " + destinationFile.getAbsolutePath());
            try {
                // createNewFile returns false when the file already exists. In that case nothing
                // is downloaded and the existing file is returned.
                fileCreated = destinationFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                // An already existing file is returned as it is
                if (fileCreated) {
                    try (
                            InputStream inputStream = connection.getInputStream();
                            FileOutputStream out = new FileOutputStream(destinationFile)
                    ) {
                        if (!fileCreated) {
                            Logger.error(logTag, "Error in creating the file to the following destination : " + destinationFile.getAbsolutePath()
                                    + ". File already exists.");
                        } else {
                            byte[] buffer = new byte[65536];
                            int length;
                            // read returns -1 at end of stream, which ends the copy.
                            while ((length = inputStream.read(buffer)) > 0) {
                                out.write(buffer, 0, length);
                            }
                            inputStream.close();
                            out.close();
                            Logger.debug(logTag, "Downloaded campaign file with success.");
                        }
                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
                Logger.debug(logTag, "Error in downloading campaign file:" + e.getMessage());
                // A partial file is deleted. Since existing files are returned without a new
                // download, a truncated one would otherwise be reused later.
                if (destinationFile.exists()) {
                    destinationFile.delete();
                }
                destinationFile = null;
            }
        }
        return destinationFile;
    }
}
