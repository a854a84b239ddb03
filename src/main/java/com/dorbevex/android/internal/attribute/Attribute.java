/*
 * Holds one attribute change for a user or device id: its key, raw value, declared type, action,
 * and a timestamp in epoch milliseconds. The getters fill in missing data: the type reads as
 * STRING, the action as NONE, and a zero timestamp as null, while getTypedValue parses the raw
 * value according to its type.
 */
package com.dorbevex.android.internal.attribute;

import java.util.Date;

public class Attribute {

    private String id;
    private String idType;
    private String key;
    private Object value;
    private long timestamp;
    private AttributeType type;
    private AttributeAction action = AttributeAction.NONE;

    public Attribute() {

    }

    public Attribute(String id, String idType) {
        this.id = id;
        this.idType = idType;
    }

    public AttributeType getType() {
        // Only this getter defaults to STRING; the field itself can stay null, and getTypedValue
        // then returns the raw value.
        return type == null ? AttributeType.STRING : type;
    }

    public void setTimestamp(long time) {
        this.timestamp = time;
    }

    public void setAction(AttributeAction action) {
        this.action = action == null ? AttributeAction.NONE : action;
    }

    public void setType(AttributeType type) {
        this.type = type == null ? AttributeType.STRING : type;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public void setIdType(String idType) {
        this.idType = idType;
    }

    public String getIdType() {
        return idType;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public void setActionFromString(String action) {
        // Matches "ADD", "REMOVE", "DEL" or "none" ignoring case; a blank or unknown string gives
        // NONE.
        this.action = AttributeAction.fromValue(action);
    }


    public Object getValue() {
        return value;
    }

    public void setTypeFromString(String type) {
        try {
            // valueOf needs the exact constant name, so "INTEGER" gives INTEGER while "integer"
            // throws and becomes STRING; null also ends up as STRING.
            this.type = AttributeType.valueOf(type);
        } catch (Exception e) {
            this.type = AttributeType.STRING;
        }
    }

    public Object getTypedValue() {

        if (value == null || type == null) {
            return value;
        }

        if (type == AttributeType.DOUBLE) {
            // Parses through the value's text, so an Integer 42 with DOUBLE gives 42.0, and text
            // that is not numeric throws NumberFormatException to the caller.
            return Double.valueOf(String.valueOf(value));
        } else if (type == AttributeType.LONG) {
            return Long.valueOf(String.valueOf(value));
        } else if (type == AttributeType.INTEGER) {
            return Integer.valueOf(String.valueOf(value));
        } else if (type == AttributeType.BOOLEAN) {
            // Gives true only for "true" in any case, so "yes" becomes false.
            return Boolean.valueOf(String.valueOf(value));
        } else {
            return value;
        }
    }


    public String getActionValue() {
        return action == null ? AttributeAction.NONE.getValue() : action.getValue();
    }


    public boolean hasAction() {
        // True for SET_ADD, SET_REMOVE and SET_EMPTY.
        return action != null && action != AttributeAction.NONE;
    }

    public boolean isSetOperation() {
        return action == AttributeAction.SET_ADD || action == AttributeAction.SET_REMOVE;
    }

    public Date getTimestamp() {
        // Zero means no timestamp was set.
        if (timestamp == 0) return null;
        return new Date(this.timestamp);
    }

    @Override
    public String toString() {
        // The action prints as its constant name (for example SET_ADD), not its "ADD" value; type
        // and timestamp are left out.
        return "FAAttribute {" +
                "id ='" + id + '\'' +
                ", id_type ='" + idType + '\'' +
                ", key ='" + key + '\'' +
                ", value =" + value +
                ", action =" + action +
                '}';
    }
}
