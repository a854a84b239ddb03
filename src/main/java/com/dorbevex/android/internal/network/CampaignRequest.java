/*
 * Builds GET requests for the campaign list and for one in-app template. Both use the same device
 * query string, and neither sends a body. A URL that cannot be built leaves the request holding a
 * null URL.
 */
package com.dorbevex.android.internal.network;

import com.dorbevex.android.internal.DeviceInfo;
import com.dorbevex.android.internal.UrlManager;
import com.dorbevex.android.internal.campaign.InAppTemplateCampaign;
import com.dorbevex.android.internal.utils.Logger;

import java.net.MalformedURLException;
import java.net.URL;

class CampaignRequest extends BaseRequest {

    private static final String TAG = "d";

    CampaignRequest() {
        // A null body is fine because openConnection writes a body only for POST.
        super(HttpMethod.GET, buildCampaignUrl(), null);
    }

    /**
     * Values are appended as they are, with no URL encoding, after the campaigns endpoint.
     */
    private static URL buildCampaignUrl() {
        try {
            return new URL(
                    UrlManager.getInstance().getCampaignsUrl() +
                            "?FAID=" + DeviceInfo.getFaid() +
                            "&bundleId=" + DeviceInfo.getPackageName() +
                            "&deviceId=" + DeviceInfo.getDeviceId() +
                            "&lang=" + DeviceInfo.getLocale() +
                            "&dpi=" + DeviceInfo.getDensityDpi() +
                            "&inapp_api_version=" + DeviceInfo.getOsVersion() +
                            "&sdkVersion=" + DeviceInfo.getSdkVersion() +
                            "&sdkPlatform=" + DeviceInfo.getOsName());
        } catch (MalformedURLException e) {
            Logger.log(TAG, "Impossible to build Campaign url...", e);
        }
        return null;
    }

    /**
     * Keeps its template campaign, so getTemplate returns it alongside the request.
     */
    static class InAppTemplateRequest extends BaseRequest {

        private static final String TAG = "d$a";
        private InAppTemplateCampaign template;

        InAppTemplateRequest(InAppTemplateCampaign template) {
            super(HttpMethod.GET, buildTemplateUrl(template.getUrl()), null);
            this.template = template;
        }

        /**
         * The template URL is parsed first, so a malformed template URL is also caught here and
         * yields null; the parsed form is then extended with the device parameters.
         */
        private static URL buildTemplateUrl(String url) {
            try {
                return new URL(
                        new URL(url) +
                                "?FAID=" + DeviceInfo.getFaid() +
                                "&bundleId=" + DeviceInfo.getPackageName() +
                                "&deviceId=" + DeviceInfo.getDeviceId() +
                                "&lang=" + DeviceInfo.getLocale() +
                                "&dpi=" + DeviceInfo.getDensityDpi() +
                                "&inapp_api_version=" + DeviceInfo.getOsVersion() +
                                "&sdkVersion=" + DeviceInfo.getSdkVersion() +
                                "&sdkPlatform=" + DeviceInfo.getOsName());
            } catch (MalformedURLException e) {
                Logger.log(TAG, "Impossible to build InApp Template url.", e);
            }
            return null;
        }

        InAppTemplateCampaign getTemplate() {
            return template;
        }
    }
}
