/*
 * Builds the plain popup campaign from its contents object and maps it to an inbox entry. create
 * needs message_title, message_contents, dismiss_btn and a buttons array; any missing one throws
 * JSONException, which Campaign.create and Campaign.parse pass on to their caller.
 */
package com.dorbevex.android.internal.campaign;

import com.dorbevex.android.internal.campaign.button.CampaignButton;
import com.dorbevex.android.internal.filter.InboxMessage;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ClassicCampaign extends Campaign {
  private String title;
  private String contents;
  private String dismissLabel;
  private List<CampaignButton> buttons;

  public ClassicCampaign() {
  }

  /**
   * Sets type and identifier itself, because Campaign.parse fills the shared fields only after
   * this returns.
   */
  public static ClassicCampaign create(String inIdentifier, JSONObject inJson) throws JSONException {
    ClassicCampaign campaign = new ClassicCampaign();
    campaign.setType(CampaignType.CLASSIC);
    campaign.setIdentifier(inIdentifier);
    campaign.setTitle(inJson.getString("message_title"));
    campaign.setContents(inJson.getString("message_contents"));
    campaign.setDismissLabel(inJson.getString("dismiss_btn"));
    campaign.setButtons(CampaignButton.fromJsonArray(inJson.getJSONArray("buttons")));
    return campaign;
  }

  private void setButtons(List<CampaignButton> buttons) {
    this.buttons = buttons;
  }

  private void setTitle(String title) {
    this.title = title;
  }

  private void setContents(String contents) {
    this.contents = contents;
  }

  private void setDismissLabel(String dismissLabel) {
    this.dismissLabel = dismissLabel;
  }

  /**
   * The entry carries the message body and the title.
   */
  @Override public InboxMessage toDbModel() {
    // Starts from the base entry, which holds the campaign id and the raw JSON payload, then adds
    // body and title and marks it type "native" with layout "popup".
    InboxMessage classicEntry = super.toDbModel();
    classicEntry.setBody(this.contents);
    classicEntry.setTitle(this.title);
    classicEntry.setType("native");
    classicEntry.setLayout("popup");

    return classicEntry;
  }

  public String getTitle() {
    return this.title;
  }

  public String getContents() {
    return contents;
  }

  public String getDismissLabel() {
    return dismissLabel;
  }

  public List<CampaignButton> getButtons() {
    return buttons;
  }
}
