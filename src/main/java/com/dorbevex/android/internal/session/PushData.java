/*
 * Reads a push notification payload into display fields. parse accepts only JSON that holds an
 * object at aps.other.FA; the constructor then takes title, alert, sound, category and buttons
 * from aps, and attachment, custom key/value params, deep link, campaign identifier and badge
 * delta from FA. The getters feed notification display, and toInboxMessage turns the same fields
 * into an InboxMessage that keeps the raw payload. Title and category start as empty strings and
 * badge at 0, which hasTitle and hasBadge rely on.
 */
package com.dorbevex.android.internal.session;

import android.text.TextUtils;

import com.dorbevex.android.internal.DeviceInfo;
import com.dorbevex.android.internal.network.InboxJsonMapper;
import com.dorbevex.android.internal.filter.InboxMessage;
import com.dorbevex.android.internal.campaign.button.CampaignButton;
import com.dorbevex.android.internal.utils.Logger;
import com.dorbevex.android.internal.utils.TimeUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PushData {

    private static final String logTag = "c";

    private String identifier;
    private String title = "";
    private String message;
    private String sound;
    private String category = "";
    private int badge = 0;
    private boolean shouldForceDisplay;
    private Map<String, String> customParams = new HashMap<>();
    private List<CampaignButton> buttons = new ArrayList<>();
    private String deepLinkUrl;
    private String attachment;
    /**
     * The full parsed JSON, kept only so that toInboxMessage can pass it on.
     */
    private JSONObject payload;

    private PushData(){
    }

    private PushData(JSONObject payload) {
        this.payload = payload;
        JSONObject aps = payload.optJSONObject("aps");
        if (aps != null) {
            // optString gives an empty string for a missing key, so title, message, sound and
            // category are never null after this.
            setTitle(aps.optString("title"));
            setMessage(aps.optString("alert"));
            setSound(aps.optString("sound"));
            setCategory(aps.optString("category"));
            JSONObject other = aps.optJSONObject("other");

            if (InboxJsonMapper.hasValue(aps, "buttons")) {
                setButtons(CampaignButton.fromJsonArray(aps.optJSONArray("buttons")));
            }
            if (other != null) {
                JSONObject fa = other.optJSONObject("FA");
                if (fa != null) {
                    setAttachment(fa.optString("attachment"));
                    JSONArray array = fa.optJSONArray("c");
                    if (array != null) {
                        Map<String, String> customParams = new HashMap<>();
                        for (int index = 0; index < array.length(); index++) {
                            JSONObject customParamJson  = array.optJSONObject(index);

                            if (customParamJson != null) {
                                if (InboxJsonMapper.hasValue(customParamJson, "k") &&
                                        InboxJsonMapper.hasValue(customParamJson, "v")) {
                                    // Entries need both "k" and "v"; if a key repeats, the later
                                    // entry overwrites the earlier one in the HashMap.
                                    customParams.put(customParamJson.optString("k"), customParamJson.optString("v"));
                                }
                            }
                        }
                        // When "c" is absent, the default empty map stays in place.
                        setCustomParams(customParams);
                    }
                    // Uses has() so that a missing deep link is null rather than the empty string
                    // optString would give.
                    setDeepLinkUrl(fa.has("dlu") ? fa.optString("dlu") : null);
                    if(fa.has("i")) {
                        setIdentifier(fa.optString("i"));
                    } else {
                        // Without an "i" identifier, parsing stops here: identifier stays null,
                        // the badge is not read, and force display is never enabled.
                        return ;
                    }
                    if (fa.has("badge_delta")) {
                        setBadge(fa.optInt("badge_delta"));
                    }
                }
            }
            // Reached whenever aps exists and the early return is not taken; through parse, which
            // requires FA, that means only when "i" is present.
            enableForceDisplay();
        }
    }

    /**
     * Returns null, not an exception, for text that is not valid JSON or lacks an aps.other.FA
     * object.
     */
    public static PushData parse(String string) {
        PushData pushData = null;
        try {
            JSONObject jsonObject = new JSONObject(string);
            if (hasFaPayload(jsonObject)) {
                pushData = new PushData(jsonObject);
            }
        }catch (JSONException exceptionSyntax) {
            Logger.error(logTag, "Problem found syntactically with the following payload : " + string);
        }

        return pushData;
    }

    private static boolean hasFaPayload(JSONObject jsonObject) {
        boolean faPayload = false;

        JSONObject aps = jsonObject.optJSONObject("aps");
        if (aps != null) {
            JSONObject other = aps.optJSONObject("other");
            if (other != null) {
                if (other.optJSONObject("FA") != null) {
                    faPayload = true;
                }
            }
        }

        return faPayload;
    }

    private void setTitle(String title) {
        this.title = title;
    }

    private void setMessage(String message) {
        this.message = message;
    }

    private void setSound(String sound) {
        this.sound = sound;
    }

    private void setBadge(int badge) {
        this.badge = badge;
    }

    private void setCategory(String category) {
        this.category = category;
    }

    private void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    private void setCustomParams(Map<String, String> customParams) {
        this.customParams = customParams;
    }

    private void setButtons(List<CampaignButton> buttons) {
        this.buttons = buttons;
    }

    private void setAttachment(String attachment){
        this.attachment = attachment;
    }

    private void setDeepLinkUrl(String deepLinkUrl){
        this.deepLinkUrl = deepLinkUrl;
    }

    private void enableForceDisplay() {
        shouldForceDisplay = true;
    }

    public String getIdentifier() {
        return this.identifier;
    }

    public String getMessage() {
        return this.message;
    }

    public String getSound() {
        return this.sound;
    }

    public int getBadge() {
        return this.badge;
    }

    public Map<String, String> getCustomParams() {
        if (customParams == null) {
            return new HashMap<>();
        }
        return customParams;
    }

    public List<CampaignButton> getButtons() {
        return buttons;
    }

    public String getAttachment() {
        if(this.attachment == null || this.attachment.trim().length() == 0) {
            // A blank attachment falls back to the "fa_attachment" custom param, and the result is
            // written back into the field, so later calls skip the lookup.
            this.attachment = getCustomParams().get("fa_attachment");
        }
        return attachment;
    }

    public String getDeepLinkUrl() {
        return deepLinkUrl;
    }

    public int hashCode() {
        // A push without an identifier hashes as "null".
        String hashIdentifier = String.valueOf(identifier);
        // An identifier equal to "TEST_" plus the device id hashes the current time instead, so
        // two calls for the same test push generally return different values.
        if (hashIdentifier.equalsIgnoreCase("TEST_"+DeviceInfo.getDeviceId())) {
            hashIdentifier = String.valueOf(TimeUtils.currentTimeMillis());
        }
        return hashIdentifier.hashCode();
    }


    public InboxMessage toInboxMessage() {
        InboxMessage inboxMessage = new InboxMessage();
        inboxMessage.setCampaignId(identifier);
        inboxMessage.setType("native");
        inboxMessage.setLayout("notif");
        inboxMessage.setTitle(title);
        inboxMessage.setBody(message);
        inboxMessage.setPayload(payload);
        inboxMessage.setDeepLinkUrl(deepLinkUrl);
        inboxMessage.setCategory(category);
        // Properties are never null here, because a missing map is replaced with an empty one.
        inboxMessage.setProperties(customParams != null ? customParams : new HashMap<String, String>());

        return inboxMessage;
    }

    public boolean isSilent(){
        if(customParams == null){
            return false;
        }
        String silence  = customParams.get("fa_silence");
        if(TextUtils.isEmpty(silence)){
            return false;
        }
        // Boolean.parseBoolean is true only for "true" in any case, so "TRUE" gives true while
        // "yes" or "1" gives false.
        return Boolean.parseBoolean(silence.toLowerCase());
    }

    public String getTitle() {
        return this.title;
    }

    public boolean hasTitle(){
        // An empty title, the default and what optString gives for a missing "title", counts as no
        // title.
        return !this.title.equals("");
    }

    public boolean hasBadge() {
        // A badge_delta of 0 reads the same as no badge_delta at all, while negative deltas count
        // as a badge.
        return badge != 0;
    }

    @Override
    public String toString() {
        // Payload, attachment and category are left out of this text.
        return "PushData{" +
                "identifier='" + identifier + '\'' +
                ", title='" + title + '\'' +
                ", message='" + message + '\'' +
                ", sound='" + sound + '\'' +
                ", badge=" + badge +
                ", shouldForceDisplayWhenForeground=" + shouldForceDisplay +
                ", customParams=" + customParams +
                ", buttons=" + buttons +
                ", deepLinkURL='" + deepLinkUrl + '\'' +
                '}';
    }
}
