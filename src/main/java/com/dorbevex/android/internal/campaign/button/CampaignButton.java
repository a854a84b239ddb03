/*
 * Parses a campaign button from JSON, writes it back out with toJson and carries out its action
 * through perform when tapped. The action string selects an enum case. perform then opens a url in
 * the in-app web view or in another app, brings the app's launch activity forward with a section
 * and parameters as extras, opens the store page, or hands the parameters to the registered
 * deeplink handler. POSITIVE and every other case do nothing.
 */
package com.dorbevex.android.internal.campaign.button;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.dorbevex.android.DorbeVex;
import com.dorbevex.android.internal.SdkHub;
import com.dorbevex.android.internal.activities.FaWebViewActivity;
import com.dorbevex.android.internal.utils.Logger;
import com.dorbevex.android.internal.network.InboxJsonMapper;
import com.dorbevex.android.internal.notification.DefaultActionHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CampaignButton {
	private static final String TAG = "a";
	private String identifier;
	private ButtonAction action;
	private String url;
	private String section;
	private String text;
	private final Map<String, String> parameters = new HashMap();

	/**
	 * identifier, text and action are required, and a missing one throws JSONException; url,
	 * section and parameters are optional.
	 */
	public static CampaignButton fromJson(JSONObject json) throws JSONException{
		CampaignButton button = new CampaignButton();
		button.identifier = json.getString("identifier");
		button.text = json.getString("text");
		button.setAction(json.getString("action"));
		if(json.has("url")){
			button.url = json.getString("url");
		}
        if(InboxJsonMapper.hasValue(json, "section")){
            // section is read as an int and kept as its decimal string, so 3 becomes "3".
            button.section = String.valueOf(json.getInt("section"));
        }
		if(InboxJsonMapper.hasValue(json, "parameters")) {
			JSONObject parametersJson = json.getJSONObject("parameters");
			Iterator<String> keysIterator = parametersJson.keys();
			while(keysIterator.hasNext()) {
				String key = keysIterator.next();
				// Keys without a usable value are left out of the map.
				if(InboxJsonMapper.hasValue(parametersJson, key)) {
					button.parameters.put(key, parametersJson.getString(key));
				}
			}
		}
		return button;
	}

	public static List<CampaignButton> fromJsonArray(JSONArray array) {
		List<CampaignButton> buttons = new ArrayList<>();
		for(int i = 0; i < array.length(); i++) {
			try {
				buttons.add(CampaignButton.fromJson(array.getJSONObject(i)));
			} catch(JSONException e) {
				// A malformed entry is logged and dropped, so the list can be shorter than the
				// array.
				Logger.info(TAG, "Couldn't parse the button.");
			}
		}
		return buttons;
	}

    private static void openUrl(Context context, String dl) {
		if (dl != null && dl.trim().length() != 0) {
			try {
				Intent intent;
				// Web addresses open in the in-app web view; anything else, such as a custom
				// scheme link, goes to an ACTION_VIEW intent with FLAG_ACTIVITY_NEW_TASK so it can
				// start from a non-activity context.
				if (dl.startsWith("http") || dl.startsWith("www")) {
					intent = new Intent(context, FaWebViewActivity.class);
					intent.putExtra("EXTRA_FA_URL", dl);
				} else {
					intent = new Intent(Intent.ACTION_VIEW, Uri.parse(dl));
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				}
				context.startActivity(intent);
			} catch (ActivityNotFoundException e) {
				Logger.warn(DorbeVex.class.getName(), "Deep Link with url: " + dl + " not found.");
			}
		}
	}

	private void setAction(String action) {
        if("url".equalsIgnoreCase(action)){
            this.action = ButtonAction.URL;
        } else if("section".equalsIgnoreCase(action)) {
            this.action = ButtonAction.SECTION;
        } else if("parameters".equalsIgnoreCase(action)) {
			this.action = ButtonAction.PARAMETERS;
		} else {
            // Unknown or absent action strings fall back to POSITIVE, which perform ignores; this
            // method never sets NEGATIVE or RATE_APP.
            this.action = ButtonAction.POSITIVE;
        }
	}

	public String getIdentifier(){
		return identifier;
	}

	public String getText() {
		return text;
	}

    private static void openStore(Context context) {
		String appPackageName = context.getPackageName();
		try {
			context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
		} catch (ActivityNotFoundException anfe) {
			// Without an app that handles the market scheme, the store's web page opens instead.
			context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
		}
	}

    public enum ButtonAction {
        NEGATIVE, POSITIVE, URL, SECTION, RATE_APP, PARAMETERS
    }

    private void openSection(Context context) {
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // If the package has no launch intent, nothing happens.
        if (launcher != null) {
            launcher.putExtra("EXTRA_FA_SECTION", this.section);
            launcher.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			if(!parameters.isEmpty()) {
				Iterator<String> keysIterator = parameters.keySet().iterator();
				while(keysIterator.hasNext()) {
					String key = keysIterator.next();
					launcher.putExtra(key, parameters.get(key));
				}
			}

            context.startActivity(launcher);
        }
    }

	/**
	 * parameters are written as an object, the shape fromJson reads.
	 */
	public String toJson() throws JSONException {
		JSONObject obj = new JSONObject();
		obj.put("identifier", identifier);
		obj.put("text", text);
		// The enum is written under its constant name, which setAction reads back without regard
		// to case.
		obj.put("action", action);
		if(url != null) obj.put("url", url);
        if(section != null) obj.put("section", section);
		JSONObject parametersJson = new JSONObject();
		for(String key: parameters.keySet()){
			parametersJson.put(key, parameters.get(key));
		}
		obj.put("parameters", parametersJson);
		return obj.toString();
	}

	public void perform(Context context) {
		switch (action) {
			case URL:
				openUrl(context, url);
				break;
			case RATE_APP:
				openStore(context);
				break;
			case SECTION:
				openSection(context);
				break;
			case PARAMETERS:
				try {
					SdkHub.getDeeplinkHandler().onCampaignEvent(context, this.text, parameters);
				} catch (Exception e) {
					// Install the default handler and try once more
					DorbeVex.setListener(new DefaultActionHandler());
					// A second failure is not caught and propagates to the caller.
					SdkHub.getDeeplinkHandler().onCampaignEvent(context, this.text, parameters);
				}
				break;
			case POSITIVE:
			default:
				return;
		}

	}
}
