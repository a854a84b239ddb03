/*
 * Turns campaign JSON into typed campaign objects and answers rule questions about them. parse
 * reads the shared fields and hands the "contents" object to create. create picks a subclass
 * factory by matching the type string against CampaignType keys. parse then sets name, dates,
 * content, delay and the trigger rule on the result. checkTriggers, matchesUnlessEvents and the
 * geofence helpers all read the one CampaignRule held in triggerConfig; getTriggerConditions,
 * getUnlessEvents, matchesUnlessEvents and getGeofencingAreas give false or an empty list when it
 * is null. delete removes the campaign from the store and, for in-app templates, its files.
 */
package com.dorbevex.android.internal.campaign;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import com.dorbevex.android.DorbeVex;
import com.dorbevex.android.internal.SdkHub;
import com.dorbevex.android.internal.database.CampaignStore;
import com.dorbevex.android.internal.filter.InboxMessage;
import com.dorbevex.android.internal.campaign.rules.CampaignRule;
import com.dorbevex.android.internal.campaign.rules.GeofencingArea;
import com.dorbevex.android.internal.campaign.rules.LogEvent;
import com.dorbevex.android.internal.campaign.rules.LogicOperator;
import com.dorbevex.android.internal.campaign.rules.Condition;
import com.dorbevex.android.internal.campaign.rules.Trigger;
import com.dorbevex.android.internal.campaign.rules.UnlessGroup;
import com.dorbevex.android.internal.network.CampaignFiles;
import com.dorbevex.android.internal.network.InboxJsonMapper;
import com.dorbevex.android.internal.utils.DateFormatter;
import com.dorbevex.android.internal.utils.Logger;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Campaign
 *
 */
public class Campaign implements Parcelable {
  /**
   * Rebuilds instances through the Parcel constructor, so a parcelled campaign carries exactly
   * what writeToParcel writes, in the same order.
   */
  public static final Creator<Campaign> CREATOR = new Creator<Campaign>() {
    @Override
    public Campaign[] newArray(final int inSize) {
      return new Campaign[inSize];
    }

    @Override
    public Campaign createFromParcel(final Parcel inParcel) {
      return new Campaign(inParcel);
    }
  };
  private static final String logTag = "a";
  private long databaseId; // id of object in database

  /**
   * Unique campaign id
   */
  private String identifier;
  /**
   * Display name of the Campaign
   */
  private String name;
  /**
   * Campaign start date
   */
  private Date startDate;
  /**
   * Campaign end date
   */
  private Date endDate;
  /**
   * Type of the Campaign
   */
  private CampaignType type;
  /**
   * Content of the Campaign
   */
  private String content;
  /**
   * Has this campaign been viewed
   */
  private boolean viewed;
  /**
   * Has this campaign been triggered
   */
  private boolean triggered;
  /**
   * Has this campaign been canceled
   */
  private boolean canceled;
  /**
   * Whether the campaign has a trigger configuration
   */
  private boolean enabled;
  /**
   * The delay of the Campaign
   */
  private int delay;

  /**
   * The trigger configuration for the Campaign
   */
  private CampaignRule triggerConfig;
  /**
   * The whole campaign object as passed to parse, not only its contents; toDbModel stores it as
   * the inbox payload, and it is set only in parse.
   */
  private JSONObject json;

  public Campaign() {
  }

  /**
   * Reads identifier, content and delay in exactly the order writeToParcel writes them; changing
   * one side without the other misaligns every later read.
   */
  Campaign(final Parcel inParcel) {
    this.identifier = inParcel.readString();
    this.content = inParcel.readString();
    this.delay = inParcel.readInt();
  }

  /**
   * CampaignType.matches compares case-insensitively against every key of a type, so both
   * "classic" and "AUTOMATED_CLASSIC" reach ClassicCampaign.create. Types with no branch here,
   * such as BANNER_VIEW and EMBEDDED_VIEW, and unknown strings are logged and give null.
   */
  public static Campaign create(String inIdentifier, String inType, JSONObject inJson) throws JSONException {
    Campaign campaign;

    if (CampaignType.CLASSIC.matches(inType)) {
      campaign = ClassicCampaign.create(inIdentifier, inJson);
    } else if (CampaignType.EVALUATION.matches(inType)) {
      campaign = EvaluationCampaign.create(inIdentifier, inJson);
    } else if (CampaignType.IN_APP_URL.matches(inType)) {
      campaign = InAppUrlCampaign.fromJson(inIdentifier, inJson);
    } else if (CampaignType.LOCAL_NOTIFICATION.matches(inType)) {
      campaign = LocalNotificationCampaign.create(inIdentifier, inJson);
    } else if (CampaignType.IN_APP_TEMPLATE.matches(inType)) {
      campaign = InAppTemplateCampaign.fromJson(inIdentifier, inJson);
    } else {
      Logger.warn(DorbeVex.class.getSimpleName(), "Unknown type : " + inType);
      campaign = null;
    }

    return campaign;
  }

  /**
   * Treats every value of the top-level object as one campaign object. getJSONObject throws if a
   * value is not an object, which aborts the whole list. Campaigns that parse to null are just
   * skipped.
   */
  public static List<Campaign> parseList(JSONObject inJson) throws JSONException {
    List<Campaign> campaigns = new ArrayList<>();
    final Iterator<String> keys = inJson.keys();
    while (keys.hasNext()) {
      Campaign c = parse(inJson.getJSONObject(keys.next()));
      if (c != null) {
        campaigns.add(c);
      }
    }

    return campaigns;
  }

  /**
   * type and identifier are required, since getString throws JSONException when they are absent. A
   * missing "contents" object or an unknown type just yields null. The subclass factory runs
   * before the shared fields are set, so it sees only the identifier and the contents object.
   */
  public static Campaign parse(JSONObject inJson) throws JSONException {

    String type = inJson.getString("type");
    String identifier = inJson.getString("identifier");
    JSONObject content = inJson.optJSONObject("contents");

    if (content == null) {
      return null;
    }

    Campaign campaign = create(identifier, type, content);
    if (campaign == null) {
      return null;
    }

    campaign.json = inJson;
    campaign.setName(inJson.getString("name"));
    // Uses the "start_instant" string, parsed by DateFormatter, whenever that key exists, and
    // falls back to InboxJsonMapper.getDate on "start_date" only when it is absent; the end date
    // below follows the same rule with "end_instant" and "end_date".
    campaign.setStartDate(
        inJson.has("start_instant") ? DateFormatter.parse(inJson.getString("start_instant")) : InboxJsonMapper.getDate(
            inJson, "start_date"));
    campaign.setEndDate(
        inJson.has("end_instant") ? DateFormatter.parse(inJson.getString("end_instant")) : InboxJsonMapper.getDate(inJson,
            "end_date"));
    // content keeps the same contents object already given to create, serialized as a JSON string.
    campaign.setContent(inJson.getJSONObject("contents").toString());
    campaign.setDelay(inJson.optInt("delay", 0));

    // enabled records only whether triggers_conf has a value. Without it, triggerConfig stays
    // null and every trigger check returns false.
    boolean isEnabled = InboxJsonMapper.hasValue(inJson, "triggers_conf");

    if (isEnabled) {
      CampaignRule triggerConfig = CampaignRule.fromJson(inJson.optJSONObject("triggers_conf"));
      campaign.setTriggerConfig(triggerConfig);
    }

    campaign.setEnabled(isEnabled);

    return campaign;
  }

  /**
   * Flattens the conditions of every trigger into one new list, skipping triggers whose condition
   * list is null; with no rule the list is empty.
   */
  public List<Condition> getTriggerConditions() {
    List<Condition> conditions = new ArrayList<>();
    if (this.triggerConfig == null) {
      return conditions;
    }
    for (Trigger t : this.triggerConfig.getTriggers()) {
      List<Condition> triggerConditions = t.getConditions();
      if (triggerConditions != null) {
        conditions.addAll(triggerConditions);
      }
    }

    return conditions;
  }

  /**
   * Collects area ids only for the event "FALogNameUserEnteredArea" (case-insensitive); any other
   * event or a null location gives no ids. distanceTo measures in meters and the test is strict:
   * with radius 100, a distance of 99.5 is inside and 100.0 is not.
   */
  public List<String> getMatchedAreaNames(Location inLocation, String inEvent) {

    List<String> areaIdentifiers = new ArrayList<>();

    if (inLocation == null) {
      return areaIdentifiers;
    }

    List<GeofencingArea> gfs = this.triggerConfig.getGeofencingAreas();
    if (gfs != null) {
      for (GeofencingArea gf : gfs) {
        Location geofencePosition = gf.toLocation();
        float distance = inLocation.distanceTo(geofencePosition);
        if ("FALogNameUserEnteredArea".equalsIgnoreCase(inEvent) && distance < gf.getRadius()) {
          areaIdentifiers.add(gf.getAreaId());
        }
      }
    }

    return areaIdentifiers;
  }

  public void setDelay(final int inDelay) {
    this.delay = inDelay;
  }

  public void setDatabaseId(long id) {
    this.databaseId = id;
  }

  void setType(CampaignType type) {
    this.type = type;
  }

  public void setTriggerConfig(CampaignRule inTriggerConfig) {
    this.triggerConfig = inTriggerConfig;
  }

  void setIdentifier(String identifier) {
    this.identifier = identifier;
  }

  public void setStartDate(Date startDate) {
    this.startDate = startDate;
  }

  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  /**
   * Folds each trigger's match result into one boolean with the rule's logic operator. Missing
   * trigger config or a missing trigger list give false.
   */
  public boolean checkTriggers(Location inLocation, String inEventName, int inAppLaunchCount) {

    if (this.triggerConfig == null) {
      return false;
    }

    List<Trigger> triggers = this.triggerConfig.getTriggers();
    if (triggers == null) {
      return false;
    }

    LogicOperator l = this.triggerConfig.getLogic();
    if (l == null) {
      l = LogicOperator.OR;
    }
    // A missing operator has already fallen back to OR. The fold starts from the operator's
    // default value and applies it once per trigger, so triggers T1 and T2 give
    // apply(apply(default, T1), T2).
    boolean valid = l.getDefaultValue();
    // Matched area names are computed once and shared by every trigger's match call.
    List<String> areaNames = getMatchedAreaNames(inLocation, inEventName);
    for (Trigger t : triggers) {
      valid = l.apply(valid, t.matches(areaNames, inAppLaunchCount));
    }
    return valid;
  }

  /**
   * Gives an empty list when there is no rule or no unless group; otherwise it returns whatever
   * the group's getEvents returns.
   */
  public List<LogEvent> getUnlessEvents() {
    if (this.triggerConfig == null) {
      return new ArrayList<>();
    }
    UnlessGroup unlessGroup = this.triggerConfig.getUnlessGroup();
    if (unlessGroup == null) {
      return new ArrayList<>();
    }
    return unlessGroup.getEvents();
  }

  public void setName(String name) {
    this.name = name;
  }

  public void setEndDate(Date endDate) {
    this.endDate = endDate;
  }

  public void setViewed(boolean viewed) {
    this.viewed = viewed;
  }

  void setContent(String content) {
    this.content = content;
  }

  public void setTriggered(boolean triggered) {
    this.triggered = triggered;
  }

  /**
   * Unlike the operator-default result further down, a missing rule or a missing unless group
   * gives false outright.
   */
  public boolean matchesUnlessEvents() {
    // Is there any conditions to match?
    if (this.triggerConfig == null) {
      return false;
    }
    UnlessGroup unlessGroup = this.triggerConfig.getUnlessGroup();
    if (unlessGroup == null) {
      return false;
    }
    // Get the logical operator
    LogicOperator logicOperator = unlessGroup.getLogic();
    if (logicOperator == null) {
      logicOperator = LogicOperator.OR;
    }
    // Without events, the operator's default value is the result
    boolean matched = logicOperator.getDefaultValue();
    List<LogEvent> logEvents = unlessGroup.getEvents();
    if (logEvents == null) {
      return matched;
    }
    // Combine the matched flags of all events with the operator
    for (LogEvent e : logEvents) {
      matched = logicOperator.apply(matched, e.isMatchedFlag());
    }
    return matched;
  }

  /**
   * Empty list without a rule; otherwise the rule's getGeofencingAreasOrEmpty result.
   */
  public List<? extends GeofencingArea> getGeofencingAreas() {
    if (this.triggerConfig == null) {
      return new ArrayList<>();
    }
    return this.triggerConfig.getGeofencingAreasOrEmpty();
  }

  public void setCanceled(boolean canceled) {
    this.canceled = canceled;
  }

  /**
   * True only when a rule exists and reports itself repeatable, so a campaign parsed without
   * triggers_conf is never time-based.
   */
  public boolean isTimeBased() {
    return this.triggerConfig != null && this.triggerConfig.isRepeatable();
  }

  @Override public int describeContents() {
    return 0;
  }

  /**
   * Equality and hashCode both rest on identifier alone, so two campaigns with the same id are
   * equal whatever their other fields or subclass.
   */
  @Override public boolean equals(final Object inO) {
    if (this == inO) {
      return true;
    }
    if (!(inO instanceof Campaign)) {
      return false;
    }

    final Campaign campaign = (Campaign) inO;

    return identifier.equals(campaign.identifier);
  }

  /**
   * The rule's location event, or null when there is no rule.
   */
  public LogEvent getPrimaryEvent() {
    if (this.triggerConfig != null) {
      return this.triggerConfig.getLocationEvent();
    }
    return null;
  }

  public long getDatabaseId() {
    return databaseId;
  }

  public String getIdentifier() {
    return identifier;
  }

  @Override public int hashCode() {
    return identifier.hashCode();
  }

  public CampaignType getType() {
    return type;
  }

  public boolean isEnabled() {
    return this.enabled;
  }

  public String getName() {
    return name;
  }

  public Date getStartDate() {
    return startDate;
  }

  public Date getEndDate() {
    return endDate;
  }

  public String getContent() {
    return content;
  }

  public boolean isViewed() {
    return viewed;
  }

  public int getDelay() {
    return delay;
  }

  public CampaignRule getTriggerConfig() {
    return triggerConfig;
  }

  public boolean isTriggered() {
    return triggered;
  }

  public boolean isCanceled() {
    return canceled;
  }

  /**
   * Builds the inbox message with the identifier as the campaign id and the raw JSON as the payload.
   * Subclasses add their own fields on top.
   */
  public InboxMessage toDbModel() {

    InboxMessage entry = new InboxMessage();
    entry.setCampaignId(getIdentifier());
    entry.setPayload(this.json);
    return entry;
  }

  @Override public String toString() {
    final StringBuilder sb = new StringBuilder("Campaign{");
    sb.append("databaseId=").append(databaseId);
    sb.append(", identifier='").append(identifier).append('\'');
    sb.append(", name='").append(name).append('\'');
    sb.append(", startDate=").append(startDate);
    sb.append(", endDate=").append(endDate);
    sb.append(", type=").append(type);
    sb.append(", content='").append(content).append('\'');
    sb.append(", isViewed=").append(viewed);
    sb.append("', isTriggered=").append(triggered);
    sb.append("', isCanceled=").append(canceled);
    sb.append("', delay=").append(delay);
    sb.append("'}");
    return sb.toString();
  }

  /**
   * Deletes the campaign
   *
   * @return true if the campaign is deleted otherwise false
   */
  public boolean delete() {
    // Gives false when no store is available or the store does not delete the campaign. Only after
    // a successful delete are an in-app template's files removed by identifier and the debug line
    // written.
    boolean delete = false;
    CampaignStore store = SdkHub.getCampaignStore();
    if (store != null) {
      delete = store.deleteCampaign(Campaign.this);

      if (delete) {
        if (this.type.equals(CampaignType.IN_APP_TEMPLATE)) {
          CampaignFiles.deleteCampaign(this.identifier);
        }

        Logger.debug(logTag, "Campaign " + this.identifier + " deleted. No longer on going.");
      }
    }
    return delete;
  }

  /**
   * Writes identifier, content and delay; the Parcel constructor reads them back in this order.
   */
  @Override public void writeToParcel(final Parcel inParcel, final int inI) {
    inParcel.writeString(identifier);
    inParcel.writeString(content);
    inParcel.writeInt(delay);
  }

  /**
   * Each type holds one or more wire strings; the first one is its primary key.
   */
  public enum CampaignType {

    IN_APP_TEMPLATE("faiatemplate", "automated_faiatemplate"), CLASSIC("classic",
        "automated_classic"), IN_APP_URL("rich", "automated_rich"), EVALUATION("evaluation",
        "automated_evaluation"), LOCAL_NOTIFICATION("local_notif"), BANNER_VIEW(
        "banner_view"), EMBEDDED_VIEW("embedded_view");

    private final String[] keyValues;

    CampaignType(String... inValue) {
      this.keyValues = inValue;
    }

    public String getPrimaryKey() {
      return keyValues[0];
    }

    /**
     * True when any key equals the value ignoring case; a null value matches no key, because
     * equalsIgnoreCase returns false for null.
     */
    boolean matches(String inValue) {
      boolean found = false;
      for (String v : keyValues) {
        found = found || v.equalsIgnoreCase(inValue);
      }
      return found;
    }
  }
}
