package com.dorbevex.android.internal.network;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.dorbevex.android.internal.utils.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * AsyncTask made to download an image
 *
 */

public class ImageDownloadTask extends AsyncTask<Void, Void, Bitmap> {

    private String url;
    private Integer maxSize;
    /**
     * Set to true only when the response is 200 and its length is known and within maxSize. It is
     * never reset.
     */
    private boolean downloadAllowed; //true if size <= maxSize

    /**
     * Constructor for the ImageDownloadTask to limit the size of the image to download.
     * If the size is unknown or greater than maxSize no image will be downloaded.
     *
     * @param url     URL of the image to download
     * @param maxSize max size of the image to download
     */
    public ImageDownloadTask(String url, Integer maxSize) {
        this.url = url;
        this.maxSize = maxSize;
        this.downloadAllowed = false;
    }

    /**
     * This method is to download the bitmap
     *
     * @param params unused
     * @return Bitmap
     */
    protected Bitmap downloadBitmap(Void... params) {

        Bitmap bitmap = null;
        InputStream in = null;
        HttpURLConnection urlConnection = null;

        try {
            URL imageUrl = new URL(url);
            urlConnection = (HttpURLConnection) imageUrl.openConnection();
            // Any status other than 200 leaves downloadAllowed false, so the result is null.
            if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                //check size
                int imgSize = urlConnection.getContentLength();
                // getContentLength returns -1 when the server gives no length, for example with
                // chunked transfer. Such images are refused rather than read unbounded.
                if (imgSize < 0) {
                    Logger.debug("ImageDownloader", "Image file unavailable with this URL : " + url);
                } else {
                    // maxSize is unboxed here. A null maxSize throws, which the catch below turns
                    // into a null result.
                    if (imgSize > this.maxSize) {
                        Logger.debug("ImageDownloader",
                                "Image size is greater than the allowed specifications. Actual Image Size  : "
                                        + imgSize + "B , Maximum Allowed Size : " + this.maxSize + "B .");
                    } else {
                        Logger.debug("ImageDownloader", "Image size :" + imgSize + " B .");
                        downloadAllowed = true;
                    }
                }
            }

            //download
            if (downloadAllowed) {
                in = urlConnection.getInputStream();
                if (in != null) {
                    // decodeStream returns null for data that is not a decodable image.
                    bitmap = BitmapFactory.decodeStream(in);
                }
            }

        } catch (Exception e) {
            Logger.debug("ImageDownloader", "Error downloading image from " + url);
            e.printStackTrace();
        } finally {
            // Runs on every path, including early failures where in and urlConnection are still
            // null.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return bitmap;
    }

    /**
     * This method is to execute the download image
     *
     * @param params unused
     * @return Bitmap
     */
    @Override
    protected Bitmap doInBackground(Void... params) {
        // Runs on the background thread. The returned bitmap may be null.
        return downloadBitmap(params);
    }

    /**
     * Passes the result to the default post-execute handling.
     *
     * @param bitmap the result
     */
    protected void deliverBitmap(Bitmap bitmap) {
        // Calls AsyncTask's own handler, not the override below. This keeps onPostExecute and this
        // method from calling each other in a loop.
        super.onPostExecute(bitmap);
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        // Results go through deliverBitmap, so a subclass can receive the bitmap by overriding
        // that method.
        deliverBitmap(bitmap);
    }


}
