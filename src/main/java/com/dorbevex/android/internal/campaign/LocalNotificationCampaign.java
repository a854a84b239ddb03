/*
 * Wraps a local notification campaign by keeping its JSON as a string and turning it into an inbox
 * entry on demand through PushData.
 */
package com.dorbevex.android.internal.campaign;

import com.dorbevex.android.internal.session.PushData;
import com.dorbevex.android.internal.filter.InboxMessage;

import org.json.JSONObject;

public class LocalNotificationCampaign extends Campaign {

	private String json;

	public static Campaign create(String identifier, JSONObject json) {
		LocalNotificationCampaign campaign = new LocalNotificationCampaign();
		campaign.setType(Campaign.CampaignType.LOCAL_NOTIFICATION);
		campaign.setIdentifier(identifier);
		campaign.setJson(json.toString());
		return campaign;
	}

	private void setJson(String json) {
		this.json = json;
	}

	@Override
	public InboxMessage toDbModel(){
		InboxMessage entry = null;
		PushData pushData = PushData.parse(json);
		// If the stored JSON does not parse as push data, the method returns null and no entry is
		// built.
		if (pushData != null) {
			entry = pushData.toInboxMessage();
			entry.setType("native");
			entry.setLayout("notif");
		}
		return entry;
	}

	public String getJson() {
		return json;
	}
}
