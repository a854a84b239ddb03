/*
 * Models a campaign that shows a templated in-app view: it is built from JSON, passed between
 * components as a Parcelable and saved as an inbox entry. fromJson fills in the identifier, the
 * type tag, the display options and an optional url, and filterTemplates picks these campaigns out
 * of a mixed list by that tag. isModal, isBanner, isEmbedded and fitsScreen each read the display
 * type held in options, and fitsScreen also reads its sizes.
 */
package com.dorbevex.android.internal.campaign;

import android.os.Parcel;
import android.os.Parcelable;

import com.dorbevex.android.internal.DeviceInfo;
import com.dorbevex.android.internal.display.option.DisplayOption;
import com.dorbevex.android.internal.display.option.DisplayOption.DisplayType;
import com.dorbevex.android.internal.filter.InboxMessage;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class InAppTemplateCampaign extends Campaign {
	private String template;
	/**
	 * Starts as a default DisplayOption so the display predicates have something to read until
	 * fromJson or the parcel constructor replaces it.
	 */
	private DisplayOption options = new DisplayOption();

	private String url;

	public static final Parcelable.Creator<InAppTemplateCampaign> CREATOR = new Parcelable.Creator<InAppTemplateCampaign>() {

		@Override
		public InAppTemplateCampaign createFromParcel(Parcel source) {
			return new InAppTemplateCampaign(source);
		}

		@Override
		public InAppTemplateCampaign[] newArray(int size) {
			return new InAppTemplateCampaign[size];
		}
	};

	private InAppTemplateCampaign(){}

	/**
	 * Reads url and then options, the order writeToParcel writes them after the base fields, so
	 * the two methods must change together.
	 */
	private InAppTemplateCampaign(Parcel in) {
		super(in);
		this.url = in.readString();
		this.options = in.readParcelable(DisplayOption.class.getClassLoader());
	}

	public static InAppTemplateCampaign fromJson(String identifier, JSONObject json){
		InAppTemplateCampaign campaign = new InAppTemplateCampaign();
		campaign.setIdentifier(identifier);
		campaign.setType(CampaignType.IN_APP_TEMPLATE);
		campaign.setOptions(DisplayOption.fromJson(json));
		// A missing url key yields null rather than an empty string.
		campaign.url = json.optString("url", null);
		return campaign;
	}

	public static List<InAppTemplateCampaign> filterTemplates(List<Campaign> campaigns) {
		List<InAppTemplateCampaign> templates = new ArrayList<>();
		if(campaigns == null) return templates;
		for(Campaign c : campaigns){
			// The cast relies on the type tag, so any object tagged IN_APP_TEMPLATE is assumed to
			// be this class.
			if(c.getType() == Campaign.CampaignType.IN_APP_TEMPLATE){
				templates.add((InAppTemplateCampaign) c);
			}
		}
		return templates;
	}

	private void setOptions(DisplayOption options) {
		this.options = options;
	}

	public boolean isModal(){
		return this.options.getType() == DisplayType.POPUP || this.options.getType() == DisplayType.FULLSCREEN;
	}

	public String getTemplate() {
		return template;
	}

	public void setTemplate(String template) {
		this.template = template;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public InboxMessage toDbModel() {
		InboxMessage entry = super.toDbModel();
		entry.setUrl(url);
		entry.setType("template");
		// Layout stores the enum constant name of the display type, such as POPUP or BANNER.
		entry.setLayout(options.getType().name());
		return entry;
	}

	@Override
	public String toString() {
		return "InAppTemplateCampaign{" +
				"option=" + options +
				'}';
	}

	public String getUrl() {
		return url;
	}

	public DisplayOption getOptions() {
		return options;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeString(this.url);
		dest.writeParcelable(this.options, flags);
	}

	public boolean fitsScreen() {
		if(options.getType() == DisplayType.FULLSCREEN){
			return true;
		}
		// Without both sizes there is nothing to compare with the screen
		if(options != null && (options.getVerticalSize() == 0 || options.getHorizontalSize() == 0)) {
			return true;
		}
		int screenWidth = DeviceInfo.getScreenSize()[0] ;
		int screenHeight = DeviceInfo.getScreenSize()[1] ;

		// Both sizes must reach the screen size: on a 1080 by 1920 screen, 1080 wide and 1800 tall
		// gives false because the height falls short.
		return options.getVerticalSize() >= screenHeight && options.getHorizontalSize() >= screenWidth;
	}

	public boolean isEmbedded() {
		return options.getType() == DisplayType.EMBEDDED;
	}

	public boolean isBanner() {
		return options.getType() == DisplayType.BANNER;
	}

}
