/*
 * Represents one app session: a creation timestamp, an optional session id set later through
 * setSessionId, a closed flag, its log entries, and app and device details from DeviceInfo. A new
 * session takes those details when it is built. Sessions come from the no-arg constructor, from a
 * Cursor row of the sessions table, or from a Parcel. They leave through save into that table or
 * through writeToParcel. hasEndSession, updateEndDate and getActiveLogs work on the attached log
 * list, so setLogs must run first for their results to cover any log.
 */
package com.dorbevex.android.internal.session;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Parcel;
import android.os.Parcelable;

import com.dorbevex.android.internal.DeviceInfo;
import com.dorbevex.android.internal.utils.Logger;
import com.dorbevex.android.internal.utils.TimeUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Session implements Parcelable {

  private static final String logTag = "com.dorbevex.android.internal.k.d"; //$NON-NLS-1$

  /**
   * Database storage id
   */
  private final long databaseId; // database id

  /**
   * Creation time in milliseconds; the no-arg constructor also builds startDate from it, so the
   * two start equal.
   */
  private final long sessionLocalId;
  private String sessionId = null;
  private final Date startDate;
  private Date endDate;
  private boolean closed = false;
  /**
   * Null until setLogs or the Parcel constructor sets it; the Cursor constructor leaves it null.
   */
  private List<LogEntry> logs;

  private final String appVersion;
  private final int sessionTimeOut;
  private final int buildNumber;
  private final String osVersion;
  private final String languageCode;
  private final String countryCode;
  private final int timeZoneOffset;
  private final String timeZoneName;
  private final String sdkVersion;
  private final int mobileCountryCode;
  private final int mobileNetworkCode;


  /**
   * Takes the app and device values current at creation, so the session keeps them even if they
   * change later.
   */
  public Session() {
    this.databaseId = 0; // Not yet in database
    this.sessionLocalId =  TimeUtils.currentTimeMillis();
    this.startDate = new Date(this.sessionLocalId);

    this.appVersion = DeviceInfo.getVersionName();
    // The timeout from DeviceInfo is cast to int before it is kept.
    this.sessionTimeOut = (int) DeviceInfo.getSessionTimeout();
    this.buildNumber = DeviceInfo.getVersionCode();
    this.osVersion = DeviceInfo.getOsVersion();
    this.languageCode = DeviceInfo.getLocale();
    this.countryCode = DeviceInfo.getCountryCode();
    this.timeZoneOffset = DeviceInfo.getTimezoneOffsetSeconds();
    this.timeZoneName = DeviceInfo.getTimezoneId();
    this.sdkVersion = DeviceInfo.getSdkVersion();
    this.mobileCountryCode = DeviceInfo.getMcc();
    this.mobileNetworkCode = DeviceInfo.getMnc();
  }

  /**
   * Reads the row the cursor currently points at. endDate and logs are not read here and stay null
   * until updateEndDate or setLogs.
   */
  public Session(final Cursor cursor) {
    this.databaseId = cursor.getLong(cursor.getColumnIndex("_id")); // database id
    this.sessionLocalId = cursor.getLong(cursor.getColumnIndex("session_local_id"));
    this.sessionId = cursor.getString(cursor.getColumnIndex("session_id"));
    this.startDate = new Date(cursor.getLong(cursor.getColumnIndex("start_date")));
    // Any positive stored value counts as closed, which matches the 1/0 that save writes.
    this.closed = cursor.getInt(cursor.getColumnIndex("closed")) > 0;

    this.appVersion = cursor.getString(cursor.getColumnIndex("appVersion"));
    this.sessionTimeOut = cursor.getInt(cursor.getColumnIndex("sessionTimeOut"));
    this.buildNumber = cursor.getInt(cursor.getColumnIndex("buildNumber"));
    this.osVersion = cursor.getString(cursor.getColumnIndex("osVersion"));
    this.languageCode = cursor.getString(cursor.getColumnIndex("languageCode"));
    this.countryCode = cursor.getString(cursor.getColumnIndex("countryCode"));
    this.timeZoneOffset = cursor.getInt(cursor.getColumnIndex("timeZoneOffset"));
    this.timeZoneName = cursor.getString(cursor.getColumnIndex("timeZoneName"));
    this.sdkVersion = cursor.getString(cursor.getColumnIndex("sdkVersion"));
    this.mobileCountryCode = cursor.getInt(cursor.getColumnIndex("mobileCountryCode"));
    this.mobileNetworkCode = cursor.getInt(cursor.getColumnIndex("mobileNetworkCode"));
  }

  /**
   * Must read fields in exactly the order writeToParcel writes them. A flag byte of 1 means the
   * end date was null and no long follows; a flag of 0 followed by the long 5000 restores new
   * Date(5000).
   */
  public Session(Parcel in) {
    this.databaseId = in.readLong();
    this.sessionLocalId = in.readLong();
    this.sessionId = in.readString();
    this.startDate = new Date(in.readLong());
    final boolean isNullEndDate = in.readByte() == 1;
    this.endDate = isNullEndDate ? null : new Date(in.readLong());
    this.closed = in.readInt() == 1;
    // readList fills a fresh list, so a parcelled session always has a non-null log list, possibly
    // empty.
    this.logs = new ArrayList<>();
    in.readList(logs, LogEntry.class.getClassLoader());
    this.appVersion = in.readString();
    this.sessionTimeOut = in.readInt();
    this.buildNumber = in.readInt();
    this.osVersion = in.readString();
    this.languageCode = in.readString();
    this.countryCode = in.readString();
    this.timeZoneOffset = in.readInt();
    this.timeZoneName = in.readString();
    this.sdkVersion = in.readString();
    this.mobileCountryCode = in.readInt();
    this.mobileNetworkCode = in.readInt();
  }

  /**
   * Both overrides delegate to the createSession and createArray helpers, so each path builds a
   * Session in a single place.
   */
  public static final Creator CREATOR = new Creator() {
    public Session createSession(final Parcel inParcel) {
      return new Session(inParcel);
    }

    public Session[] createArray(final int inSize) {
      return new Session[inSize];
    }

    @Override
    public Session[] newArray(final int inSize) {
      return createArray(inSize);
    }

    @Override
    public Session createFromParcel(final Parcel inParcel) {
      return createSession(inParcel);
    }
  };

  /**
   * Only updateEndDate calls this, so outside code sets the end date through that method.
   */
  private void setEndDate(final Date inEndDate) {
    this.endDate = inEndDate;
  }

  public String getCountryCode() {
    return countryCode;
  }

  public void setSessionId(final String inSessionId) {
    this.sessionId = inSessionId;
  }

  /**
   * Keeps the given list itself, so later changes the caller makes to it show up in hasEndSession,
   * updateEndDate and getActiveLogs.
   */
  public void setLogs(final List<LogEntry> inLogs) {
    this.logs = inLogs;
  }

  /**
   * Save session in database
   *
   * @param inOpenHelper helper providing the writable database
   * @return true if success
   */
  public boolean save(final SQLiteOpenHelper inOpenHelper) {
    final SQLiteDatabase db = inOpenHelper.getWritableDatabase();
    final ContentValues cv = new ContentValues();
    cv.put("start_date", this.startDate.getTime());
    cv.put("session_local_id", this.sessionLocalId);
    // closed is stored as 1 or 0 and read back by the Cursor constructor as greater than 0.
    cv.put("closed", this.closed ? 1 : 0);

    cv.put("appVersion ", this.appVersion);
    cv.put("sessionTimeOut ", this.sessionTimeOut);
    cv.put("buildNumber ", this.buildNumber);
    cv.put("osVersion ", this.osVersion);
    cv.put("languageCode ", this.languageCode);
    cv.put("countryCode ", this.countryCode);
    cv.put("timeZoneOffset ", this.timeZoneOffset);
    cv.put("timeZoneName ", this.timeZoneName);
    cv.put("sdkVersion ", this.sdkVersion);
    cv.put("mobileCountryCode ", this.mobileCountryCode);
    cv.put("mobileNetworkCode ", this.mobileNetworkCode);

    // SQLiteDatabase.insert returns -1 on failure, so any other row id counts as success.
    return db.insert("sessions", null, cv) != -1;
  }

  /**
   * True as soon as any log is a session-end entry. A null log list is logged and gives false; an
   * empty list also gives false, without a warning.
   */
  public boolean hasEndSession() {
    if (getLogs() != null) {
      for (LogEntry entry : getLogs()) {
        if (entry.isSessionEnd()) {
          return true;
        }
      }
    } else {
      Logger.warn(logTag, "called hasEndSession on an empty or null session : "); //$NON-NLS-1$
    }
    return false;
  }

  /**
   * The end date becomes the date of the first session-end log, else the date of the last log,
   * else the start date. For example, with start 1000 and logs at 1500 and 2000, none an end
   * entry, endDate is 2000; if the 1500 log were an end entry, the loop would stop there and
   * endDate would be 1500.
   */
  public void updateEndDate() {
    if (getStartDate() == null) {
      Logger.warn(logTag, "start date is null. SessionID : " + getSessionLocalId());
      return;
    }
    // Seeded with the start time so that a null or empty log list still gives a non-null end date.
    long endDate = getStartDate().getTime();
    if (this.logs != null && !this.logs.isEmpty()) {
      for (LogEntry entry : this.logs) {
        if (entry.isSessionEnd()) {
          setEndDate(entry.getDate());
          return;
        } else {
          endDate = entry.getDate().getTime();
        }
      }
    } else {
      Logger.warn(logTag, "empty session found with id : " + getSessionLocalId());
    }
    setEndDate(new Date(endDate));
  }

  /**
   * Collects the logs not yet sent into a new list, while the entries themselves stay shared with
   * the session; null logs give an empty list.
   */
  public List<LogEntry> getActiveLogs() {
    List<LogEntry> activeLogs = new ArrayList<>();
    if (this.logs == null) {
      return activeLogs;
    }

    for (LogEntry log : this.logs) {
      if (!log.isSent()) {
        activeLogs.add(log);
      }
    }
    return activeLogs;
  }

  @Override public int describeContents() {
    return 0;
  }

  public long getSessionLocalId() {
    return sessionLocalId;
  }

  public boolean isClosed() {
    return closed;
  }

  public String getSessionId() {
    return sessionId;
  }

  public Date getStartDate() {
    return startDate;
  }

  public Date getEndDate() {
    return endDate;
  }

  public List<LogEntry> getLogs() {
    return logs;
  }

  public String getAppVersion() {
    return appVersion;
  }

  public int getSessionTimeOut() {
    return sessionTimeOut;
  }

  public int getBuildNumber() {
    return buildNumber;
  }

  public String getOsVersion() {
    return osVersion;
  }

  public String getLanguageCode() {
    return languageCode;
  }

  public int getTimeZoneOffset() {
    return timeZoneOffset;
  }

  public String getTimeZoneName() {
    return timeZoneName;
  }

  public String getSdkVersion() {
    return sdkVersion;
  }

  public int getMobileCountryCode() {
    return mobileCountryCode;
  }

  public int getMobileNetworkCode() {
    return mobileNetworkCode;
  }

  @Override public String toString() {
    final StringBuilder sb = new StringBuilder("FASession{");
    sb.append("databaseId=").append(databaseId);
    sb.append(", sessionLocalId=").append(sessionLocalId);
    sb.append(", sessionId='").append(sessionId).append('\'');
    sb.append(", startDate=").append(startDate.toString());
    sb.append(", endDate=").append(endDate);
    sb.append(", closed=").append(closed);
    sb.append(", logs=").append(logs);
    sb.append(", appVersion=").append(appVersion);
    sb.append(", sessionTimeOut=").append(sessionTimeOut);
    sb.append(", buildNumber=").append(buildNumber);
    sb.append(", osVersion=").append(osVersion);
    sb.append(", languageCode=").append(languageCode);
    sb.append(", countryCode=").append(countryCode);
    sb.append(", timeZoneOffset=").append(timeZoneOffset);
    sb.append(", timeZoneName=").append(timeZoneName);
    sb.append(", sdkVersion=").append(sdkVersion);
    sb.append(", mobileCountryCode=").append(mobileCountryCode);
    sb.append(", mobileNetworkCode=").append(mobileNetworkCode);
    sb.append('}');
    return sb.toString();
  }

  /**
   * The write order here is the read order of the Parcel constructor, so any added field must go
   * into both at the same position.
   */
  @Override public void writeToParcel(final Parcel inParcel, final int inFlags) {
    inParcel.writeLong(this.databaseId);
    inParcel.writeLong(this.sessionLocalId);
    inParcel.writeString(this.sessionId);
    inParcel.writeLong(this.startDate.getTime());

    // Flag 1 marks a null end date and nothing follows it; flag 0 is followed by the end time in
    // milliseconds.
    inParcel.writeByte((byte) (endDate == null ? 1 : 0));
    if (this.endDate != null) {
      inParcel.writeLong(this.endDate.getTime());
    }
    inParcel.writeInt(this.closed ? 1 : 0);
    // The Parcel constructor reads this list back with LogEntry's class loader.
    inParcel.writeList(this.logs);
    inParcel.writeString(appVersion);
    inParcel.writeInt(sessionTimeOut);
    inParcel.writeInt(buildNumber);
    inParcel.writeString(osVersion);
    inParcel.writeString(languageCode);
    inParcel.writeString(countryCode);
    inParcel.writeInt(timeZoneOffset);
    inParcel.writeString(timeZoneName);
    inParcel.writeString(sdkVersion);
    inParcel.writeInt(mobileCountryCode);
    inParcel.writeInt(mobileNetworkCode);
  }
}
