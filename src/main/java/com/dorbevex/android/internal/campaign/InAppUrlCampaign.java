/*
 * Models a campaign that opens a web page inside the app: it is parsed from server JSON, carried
 * as a Parcelable and saved as an inbox entry. fromJson requires the content url and title. It
 * takes display options from the SDK options or falls back to a preset with a visible close
 * button, defaults auto display to true and collects the string parameters. The parcel constructor
 * and writeToParcel must keep the same field order: url, title, auto display flag, parameters,
 * options.
 */
package com.dorbevex.android.internal.campaign;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.dorbevex.android.DorbeVex;
import com.dorbevex.android.internal.display.option.DisplayOption;
import com.dorbevex.android.internal.filter.InboxMessage;
import com.dorbevex.android.internal.utils.Logger;
import com.dorbevex.android.internal.network.InboxJsonMapper;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class InAppUrlCampaign extends Campaign {

	private static final String TAG = DorbeVex.class.getName();
	private String url;
	private String title;
	private HashMap<String, String> parameters = new HashMap<>();
	private DisplayOption options = new DisplayOption();
    private boolean autoDisplay;

	public static final Parcelable.Creator<InAppUrlCampaign> CREATOR = new Parcelable.Creator<InAppUrlCampaign>() {

		@Override
		public InAppUrlCampaign createFromParcel(Parcel source) {
			return new InAppUrlCampaign(source);
		}

		@Override
		public InAppUrlCampaign[] newArray(int size) {
			return new InAppUrlCampaign[size];
		}
	};

	private InAppUrlCampaign(){
		super();
		// Gives an object built before fromJson runs the preset options rather than a bare
		// DisplayOption.
		this.options = defaultOptions();
	}

	private InAppUrlCampaign(Parcel in) {
		super(in);
		this.url = in.readString();
		this.title = in.readString();
		// The flag travels as an int, 1 for true and 0 for false, matching writeToParcel.
		this.autoDisplay = in.readInt() == 1;
		this.parameters = (HashMap<String, String>) in.readSerializable();
		this.options = in.readParcelable(DisplayOption.class.getClassLoader());
	}

	private static DisplayOption defaultOptions() {
		DisplayOption op = new DisplayOption();
		op.resetSizeHorizontal();
		op.resetSizeVertical();
		op.setCloseButtonAppearTime();
		op.showCloseButton();
		return op;
	}

	public static InAppUrlCampaign fromJson(String identifier, JSONObject json) throws JSONException {
		InAppUrlCampaign campaign = new InAppUrlCampaign();
		campaign.setIdentifier(identifier);
		campaign.setType(CampaignType.IN_APP_URL);
		// getString throws JSONException when the url or title key is absent, so the whole
		// campaign fails to parse.
		campaign.setUrl(json.getString("inapp_content_url"));
		campaign.setTitle(json.getString("inapp_content_title"));

		DisplayOption options = DisplayOption.parseSdkOptions(json);
		campaign.options = options==null ? defaultOptions() : options;

		// A missing or valueless auto display key means the campaign displays automatically.
		boolean autoDisplay = (InboxJsonMapper.hasValue(json, "inapp_content_auto_display")) ? json.getBoolean("inapp_content_auto_display") : true;
		campaign.setAutoDisplay(autoDisplay);
		campaign.parameters = parseParameters(json);
		return campaign;
	}

	private static HashMap<String, String> parseParameters(JSONObject json) throws JSONException {
		HashMap<String, String> parameters = new HashMap<>();
		if(InboxJsonMapper.hasValue(json, "inapp_parameters")){
			JSONObject jsonParameters = json.getJSONObject("inapp_parameters");
			if(jsonParameters!=null) {
				Iterator<String> paramKeys = jsonParameters.keys();
				// A value that cannot be read as a string is logged and skipped, so the remaining
				// keys still load.
				while(paramKeys.hasNext()) {
					try {
						String paramKey = paramKeys.next();
						parameters.put(paramKey, jsonParameters.getString(paramKey));
					} catch(JSONException e) {
						Logger.error(TAG, "Cannot parse campaign inapp parameters", e);
					}
				}
			}
		}
		return parameters;
	}

	private void setUrl(String url) {
		this.url = url;
	}

	private void setTitle(String title){
		this.title = title;
	}

	private void setAutoDisplay(boolean autoDisplay) {
		this.autoDisplay = autoDisplay;
	}

	public String richViewAction(Context context) {
		// Builds an action name scoped to the host app; for example, package com.example.app gives
		// com.example.app.RICH_CAMPAIGN_VIEW.
		return context.getPackageName() + ".RICH_CAMPAIGN_VIEW";
	}

	public String broadcastAction(Context context) {
		return context.getPackageName() + ".BROADCAST_RICH_CAMPAIGNS_ACTION";
	}

	@Override
	public InboxMessage toDbModel() {
		InboxMessage entry = super.toDbModel();
		entry.setUrl(url);
		entry.setTitle(title);
		entry.setType("url");
		// The layout is always "fullscreen", whatever the display options say.
		entry.setLayout("fullscreen");
		return entry;
	}

	public String getUrl() {
		return url;
	}

	public String getTitle() {
		return title;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeString(this.url);
		dest.writeString(this.title);
		dest.writeInt(this.autoDisplay ? 1 : 0);
		// Parameters go as a Serializable HashMap, which the parcel constructor casts back to the
		// same type.
		dest.writeSerializable(this.parameters);
		dest.writeParcelable(this.options, flags);
	}

	public boolean isAutoDisplay() {
		return autoDisplay;
	}

	public HashMap<String, String> getParameters() {
		return parameters;
	}

	public DisplayOption getOptions() {
		return options;
	}
}
