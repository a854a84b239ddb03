/*
 * Builds the evaluation campaign from a contents object holding three groups of texts under the
 * global_, pos_ and neg_ keys. create reads every key through readString, so a missing key is
 * logged and stored as an empty string instead of throwing. Unlike ClassicCampaign.create, this
 * factory does not fail on absent keys. toDbModel copies only the global title and contents into
 * the inbox entry.
 */
package com.dorbevex.android.internal.campaign;

import com.dorbevex.android.DorbeVex;
import com.dorbevex.android.internal.filter.InboxMessage;
import com.dorbevex.android.internal.utils.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class EvaluationCampaign extends Campaign {
  /**
   * Log tag for readString errors, the full class name of DorbeVex.
   */
  private static final String logTag = DorbeVex.class.getName();

  /**
   * Each text field holds the string read from the contents key of the matching snake_case name,
   * or "" when that key was missing.
   */
  private String globalTitle;
  private String globalContents;
  private String globalPos;
  private String globalNeg;
  private String globalDismiss;

  private String negTitle;
  private String negContents;
  private String negDismiss;
  private String posTitle;
  private String posContents;
  private String posRate;
  private String posDismiss;
  private String posRateUrl;

  public EvaluationCampaign() {
  }

  /**
   * Declares no checked exception, even though Campaign.create calls it from a throwing method,
   * because readString absorbs every JSONException.
   */
  public static EvaluationCampaign create(String inIdentifier, JSONObject inJson) {

    EvaluationCampaign campaign = new EvaluationCampaign();
    campaign.setType(CampaignType.EVALUATION);
    campaign.setIdentifier(inIdentifier);
    campaign.setGlobalTitle(readString(inJson, "global_title"));
    campaign.setGlobalContents(readString(inJson, "global_contents"));
    campaign.setGlobalPos(readString(inJson, "global_pos"));
    campaign.setGlobalNeg(readString(inJson, "global_neg"));
    campaign.setGlobalDismiss(readString(inJson, "global_dismiss"));
    campaign.setNegTitle(readString(inJson, "neg_title"));
    campaign.setNegContents(readString(inJson, "neg_contents"));
    campaign.setNegDismiss(readString(inJson, "neg_dismiss"));
    campaign.setPosTitle(readString(inJson, "pos_title"));
    campaign.setPosContents(readString(inJson, "pos_contents"));
    campaign.setPosRate(readString(inJson, "pos_rate"));
    campaign.setPosDismiss(readString(inJson, "pos_dismiss"));
    campaign.setPosRateUrl(readString(inJson, "pos_rate_url"));

    return campaign;
  }

  /**
   * getString throws when the key is absent. The catch logs the key and returns "", so callers
   * cannot tell a missing key from an empty value.
   */
  private static String readString(JSONObject inJson, String inKey) {
    try {
      return inJson.getString(inKey);
    } catch (JSONException e) {
      Logger.error(logTag, "Cannot parse key : " + inKey, e);
      return "";
    }
  }

  private void setGlobalTitle(String globalTitle) {
    this.globalTitle = globalTitle;
  }

  private void setGlobalContents(String globalContents) {
    this.globalContents = globalContents;
  }

  private void setGlobalPos(String globalPos) {
    this.globalPos = globalPos;
  }

  private void setGlobalNeg(String globalNeg) {
    this.globalNeg = globalNeg;
  }

  private void setGlobalDismiss(String globalDismiss) {
    this.globalDismiss = globalDismiss;
  }

  private void setNegTitle(String negTitle) {
    this.negTitle = negTitle;
  }

  private void setNegContents(String negContents) {
    this.negContents = negContents;
  }

  private void setNegDismiss(String negDismiss) {
    this.negDismiss = negDismiss;
  }

  private void setPosTitle(String posTitle) {
    this.posTitle = posTitle;
  }

  private void setPosContents(String posContents) {
    this.posContents = posContents;
  }

  private void setPosRate(String posRate) {
    this.posRate = posRate;
  }

  private void setPosDismiss(String posDismiss) {
    this.posDismiss = posDismiss;
  }

  private void setPosRateUrl(String posRateUrl) {
    this.posRateUrl = posRateUrl;
  }


  public String getNegTitle() {
    return negTitle;
  }

  public String getNegContents() {
    return negContents;
  }

  public String getNegDismiss() {
    return negDismiss;
  }

  public String getPosTitle() {
    return posTitle;
  }

  public String getPosContents() {
    return posContents;
  }

  public String getPosRate() {
    return posRate;
  }

  public String getPosDismiss() {
    return posDismiss;
  }

  /**
   * Only global_title and global_contents reach the entry's body and title, with type "evaluation"
   * and layout "popup"; the pos_ and neg_ texts are not copied into either.
   */
  @Override public InboxMessage toDbModel() {
    InboxMessage evaluationEntry = super.toDbModel();
    evaluationEntry.setBody(this.globalContents);
    evaluationEntry.setTitle(this.globalTitle);
    evaluationEntry.setType("evaluation");
    evaluationEntry.setLayout("popup");

    return evaluationEntry;
  }

  public String getGlobalTitle() {
    return globalTitle;
  }

  public String getGlobalContents() {
    return globalContents;
  }

  public String getGlobalPos() {
    return globalPos;
  }

  public String getGlobalNeg() {
    return globalNeg;
  }

  public String getGlobalDismiss() {
    return globalDismiss;
  }
}
