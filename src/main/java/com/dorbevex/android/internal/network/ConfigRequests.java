/*
 * Builds a GET for the data-wallet policy that includes the caller's known version, so the server
 * can tell whether the policy changed since then. It sends the Android user agent and has no body.
 */
package com.dorbevex.android.internal.network;

import com.dorbevex.android.internal.DeviceInfo;
import com.dorbevex.android.internal.UrlManager;

import java.net.MalformedURLException;
import java.net.URL;

class ConfigRequests {
    static class ModifiedSinceRequest extends BaseRequest {

        ModifiedSinceRequest(String dateVersion) {
            super(HttpMethod.GET, buildModifiedSinceUrl(dateVersion),
                    new RequestHeaders().withAndroidUserAgent(), null);
        }

        /**
         * dateVersion is appended without encoding; a malformed result is printed and null is
         * returned.
         */
        private static URL buildModifiedSinceUrl(String dateVersion) {
            URL modifiedSinceUrl = null;
            try {
                modifiedSinceUrl = new URL(UrlManager.getInstance().getDataWalletPolicyUrl() +
                        "?FAID=" + DeviceInfo.getFaid() +
                        "&bundleId=" + DeviceInfo.getPackageName() +
                        "&if_modified_since_version=" + dateVersion);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
            return modifiedSinceUrl;
        }
    }
}
