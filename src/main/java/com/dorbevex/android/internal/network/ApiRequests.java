/*
 * Sends the SDK's backend calls, one static method per call: each builds a request object, runs it
 * through RequestSender.execute, casts the answer to a JSON or file response and reads the reply.
 * Most JSON calls count a reply as good only when its top-level "success" flag is true, and then
 * read the "result" object. A null response or a null body ends in false or null, and where a JSON
 * getter can throw, the JSONException is caught and logged. The results land outside this class:
 * the campaign store's data wallet, the device country code, the redirection token, the auth
 * timestamp and session ids. The two measure methods send nothing and only size the JSON that
 * upload requests would carry.
 */
package com.dorbevex.android.internal.network;

import android.content.Context;
import android.text.TextUtils;

import com.dorbevex.android.DorbeVex;
import com.dorbevex.android.internal.DeviceInfo;
import com.dorbevex.android.internal.GdprRequest;
import com.dorbevex.android.internal.ConfigLoader;
import com.dorbevex.android.internal.UrlManager;
import com.dorbevex.android.internal.attribute.Attribute;
import com.dorbevex.android.internal.service.RequestService;
import com.dorbevex.android.internal.session.Session;
import com.dorbevex.android.internal.campaign.Campaign;
import com.dorbevex.android.internal.campaign.InAppTemplateCampaign;
import com.dorbevex.android.internal.database.CampaignStore;
import com.dorbevex.android.internal.utils.Logger;
import com.dorbevex.android.internal.utils.TimeUtils;
import com.dorbevex.android.internal.utils.ZipExtractor;
import com.talmetec.privacy.PrivacyConfig;

import java.io.File;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static class gathering network requests.
 *
 */
public class ApiRequests {

    /**
     * Log lines from this class are tagged with the DorbeVex class name, not this class's own
     * name.
     */
    private static final String logTag = DorbeVex.class.getSimpleName();

    /**
     * Fetches a list of new campaign definitions.
     */
    public static List<Campaign> fetchCampaigns(){
        List<Campaign> list = null;
        CampaignRequest request = new CampaignRequest();
        // Every failure path returns null, not an empty list: no response, a non-JSON body,
        // success false or malformed JSON. An empty list means the server holds no campaigns.
        HttpResponse.JsonResponse jsonResponse = (HttpResponse.JsonResponse) RequestSender.execute(request);
        if (jsonResponse != null) {
            JSONObject jsonObject = jsonResponse.getJson();
            if (jsonObject != null) {
                try {
                    boolean success = jsonObject.getBoolean("success");
                    if (success) {
                        JSONObject result = jsonObject.getJSONObject("result");
                        list = Campaign.parseList(result);
                    }
                } catch (JSONException e) {
                    Logger.debug(logTag, "Cannot read JSON for Campaigns request", e);
                }
            }
        }
        return list;
    }

    /**
     * Sends a test device lookup for the given token and returns the JSON answer, if any.
     */
    public static JSONObject registerTestDevice(String token) {
        TestDeviceRegistrations.TestDeviceRequest request = new TestDeviceRegistrations.TestDeviceRequest(token);
        // Unlike the other calls, the success flag is not checked here: the whole body goes back
        // to the caller, and null means either no response or no JSON from getJson.
        HttpResponse.JsonResponse jsonResponse = (HttpResponse.JsonResponse) RequestSender.execute(request);
        if (jsonResponse != null) {
            return jsonResponse.getJson();
        }
        return null;
    }

    /**
     * Asks the server for a newer privacy config than the stored data wallet version and stores it
     * only when the remote version is numerically higher; it returns nothing, so callers cannot
     * tell whether an update happened.
     */
    public static  void checkUpdate(CampaignStore store){
        // The same stored version string is sent as the modified-since value and is parsed as a
        // number below.
        String version=store.getDataWalletVersion();
        ConfigRequests.ModifiedSinceRequest request = new ConfigRequests.ModifiedSinceRequest(version);
        HttpResponse.JsonResponse jsonResponse = (HttpResponse.JsonResponse) RequestSender.execute(request);
        if (jsonResponse != null) {
            final JSONObject jsonObject = jsonResponse.getJson();
            if (jsonObject != null) {
                if ( jsonObject.optBoolean("success", false) ) {
                    JSONObject result = jsonObject.optJSONObject("result");
                    PrivacyConfig remoteConfig = PrivacyConfig.parse(result);
                    // Both versions are compared as Float values, not as strings, so "1.10" ranks
                    // below "1.9" because 1.1 < 1.9.
                    Float remote = Float.valueOf(remoteConfig.getVersion());
                    Float local=Float.valueOf(version);
                    // A remote version equal to or lower than the local one is ignored.
                    if(remote > local){
                        // Only a change in the whole-number part counts as major: local "1.5" to
                        // remote "2.0" gives 2 > 1 and takes this branch, while local "1.2" to
                        // remote "1.5" gives 1 == 1 and takes the else branch.
                        if (remote.intValue() > local.intValue()){
                            // A major update uses the three-argument store call with false, and
                            // ConfigLoader is notified only if the store reports that the write
                            // succeeded.
                            boolean updated =store.updateDataWallet(remoteConfig.getVersion(),remoteConfig.toString(), false);
                            if (updated)
                                ConfigLoader.notifyInitialised();
                        }
                        else
                            store.updateDataWallet(remoteConfig.getVersion(),remoteConfig.toString());

                    }
                }
            }
        }
    }

    /**
     * Syncs our subdomain for this request.
     */
    public static boolean syncSubdomain(Context context) {
        // Asks the server for the device's country code and service domain, stores them, and
        // reports true only when the reply says success.
        FaidRequest request = new FaidRequest();
        HttpResponse.JsonResponse jsonResponse = (HttpResponse.JsonResponse) RequestSender.execute(request);
        if (jsonResponse != null) {
            JSONObject jsonObject = jsonResponse.getJson();
            if (jsonObject != null) {
                try {
                    boolean success = jsonObject.getBoolean("success");
                    if (success) {
                        JSONObject result = jsonObject.getJSONObject("result");
                        // Both keys are read before any state is changed, so if either is missing,
                        // getString throws and the method returns false with nothing stored.
                        String faCountryCode = result.getString("countryCode");
                        String faSubdomain = result.getString("service_domain");
                        // The timestamp is taken when the reply is handled, not when the request
                        // was sent.
                        Long timeStamp = TimeUtils.currentTimeMillis();

                        // An empty value leaves the earlier country code or token in place, yet
                        // the sync still counts as a success and the auth timestamp is still set.
                        if (!TextUtils.isEmpty(faCountryCode)) {
                            DeviceInfo.setCountryCode(context, faCountryCode);
                        }
                        if (!TextUtils.isEmpty(faSubdomain)) {
                            UrlManager.getInstance().setRedirectionToken(faSubdomain);
                        }
                        RequestService.setAuthTimestamp(timeStamp);
                        return true;
                    }
                } catch (JSONException e) {
                    Logger.debug(logTag, "Cannot read JSON for Subdomain request", e);
                }
            }
        }
        return false;
    }

    /**
     * Uses optBoolean, so a missing or non-boolean "success" gives false without throwing.
     */
    public static boolean sendGdprRequest(GdprRequest gdprRequest){
        final HttpResponse.JsonResponse response = (HttpResponse.JsonResponse) RequestSender.execute(new PrivacyRequest(gdprRequest));
        if (response != null) {
            JSONObject jsonObject = response.getJson();
            return jsonObject != null && jsonObject.optBoolean("success", false);
        }
        return false;
    }

    /**
     * Sends request to retrieve a SessionId and sets it on the given session.
     */
    public static boolean syncSessionId(Session session) {
        // The session is changed only when success is true and result.sessionId is present; on any
        // failure its existing id is left alone.
        SessionRequest request = new SessionRequest(session);
        HttpResponse.JsonResponse jsonResponse = (HttpResponse.JsonResponse) RequestSender.execute(request);
        if (jsonResponse != null) {
            JSONObject jsonObject = jsonResponse.getJson();
            if (jsonObject != null) {
                try {
                    boolean success = jsonObject.getBoolean("success");
                    if (success) {
                        JSONObject result = jsonObject.getJSONObject("result");
                        String sessionId = result.getString("sessionId");
                        session.setSessionId(sessionId);
                        return true;
                    }
                } catch (JSONException e) {
                    Logger.debug(logTag, "Cannot read JSON for SessionId request", e);
                }
            }
        }
        return false;
    }

    /**
     * Sends the attributes to the backend server.
     */
    public static boolean sendAttributes(List<Attribute> attributes) {
        final UserAttributesRequest request = new UserAttributesRequest(attributes);
        final HttpResponse.JsonResponse jsonResponse = (HttpResponse.JsonResponse) RequestSender.execute(request);
        if (jsonResponse != null) {
            JSONObject root = jsonResponse.getJson();
            if (root != null) {
                try {
                    // Any exception here, not only a JSONException, is caught, and the whole body
                    // is logged at error level.
                    return root.getBoolean("success");
                } catch (Exception e) {
                    Logger.error(logTag, "Cannot read attributes upload responses : " + root.toString());
                }
            }
        }
        return false;
    }

    /**
     * Provides the size in bytes of a session object (includes encoding it on JSON).
     */
    public static int measureSessionSize(Session session) {
        String jsonString = SessionUploadRequest.sessionToJson(session).toString();
        // Counts encoded bytes, not characters: under UTF-8, Android's default charset, "é" adds 2
        // bytes.
        return jsonString.getBytes().length;
    }

    /**
     * Sends the notification token to the backend servers.
     */
    public static boolean sendNotificationToken(String token) {
        Logger.debug(logTag, "sendNotificationToken for (token = " + token + ")");
        PushTokenRequest request = new PushTokenRequest(token);
        HttpResponse.JsonResponse response = (HttpResponse.JsonResponse) RequestSender.execute(request);
        if (response != null) {
            JSONObject jsonObject = response.getJson();
            try {
                // A response without a JSON body returns false.
                if (jsonObject != null) {
                    return jsonObject.getBoolean("success");
                }
            } catch (JSONException e) {
                Logger.debug(logTag, "Cannot read JSON result for Notification token", e);
            }
        }
        return false;
    }

    /**
     * Dispatches the sessions to the server.
     */
    public static boolean sendSessions(List<Session> sessions) {
        // An empty list returns true without a network call, the same result as a server success.
        if (sessions.size() == 0) {
            Logger.debug(logTag, "No session to send, skipping");
            return true;
        }
        SessionUploadRequest request = new SessionUploadRequest(sessions);
        HttpResponse.JsonResponse jsonResponse = (HttpResponse.JsonResponse) RequestSender.execute(request);
        if (jsonResponse != null) {
            JSONObject jsonObject = jsonResponse.getJson();
            if (jsonObject != null) {
                try {
                    return jsonObject.getBoolean("success");
                } catch (JSONException e) {
                    Logger.debug(logTag, "Cannot read JSON for SessionId request", e);
                }
            }
        }
        return false;
    }

    /**
     * Provides the size in bytes of all the sessions File JSON.
     */
    public static int measureSessionsSize(List<Session> sessions) {
        // Measures the serialized array as a whole, so the brackets and the commas between
        // sessions are counted too.
        return SessionUploadRequest.sessionsToJsonArray(sessions).toString().getBytes().length;
    }

    /**
     * Downloads the archive of each template campaign, moves it to the campaign's zip file and
     * extracts it into the campaign directory.
     */
    public static void downloadTemplateFiles(List<InAppTemplateCampaign> campaigns) {
        // Each campaign is handled on its own: a null response, a null file or a failed move skips
        // only that campaign, and nothing reports the skip.
        for (InAppTemplateCampaign campaign : campaigns) {
            HttpResponse.FileResponse fileResponse = (HttpResponse.FileResponse) RequestSender.execute(new CampaignRequest.InAppTemplateRequest(campaign));
            if (fileResponse != null) {
                File downloadedFile = fileResponse.getFile();
                if (downloadedFile != null) {
                    // Setup zip file
                    File zipFile = CampaignFiles.getZipFile(campaign.getIdentifier());
                    // renameTo returns false when the move fails; the download then stays where it
                    // was and nothing is extracted.
                    if (downloadedFile.renameTo(zipFile)) {
                        // Setup destination directory
                        File campaignDirectory = CampaignFiles.getCampaignDir(campaign.getIdentifier());
                        // Extract zip
                        ZipExtractor zipExtractor = new ZipExtractor(zipFile.getAbsolutePath(), campaignDirectory.getAbsolutePath());
                        // Extracts into the directory that CampaignFiles gives for this campaign's
                        // identifier, next to the zip it came from.
                        zipExtractor.extract();
                    }
                }
            }
        }
    }
}
