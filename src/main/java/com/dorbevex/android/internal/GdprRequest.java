package com.dorbevex.android.internal;

import java.io.Serializable;

/**
 * A privacy request (access to or erasure of the data held), kept until it has been sent.
 */
public class GdprRequest implements Serializable {

    public enum Type {ACCESS_DATA, DELETE_DATA}

    private final String identifier;
    private final String date;
    private final String token;
    private final Type type;

    public GdprRequest(String identifier, String date, String token, Type type) {
        this.identifier = identifier;
        this.date = date;
        this.token = token;
        this.type = type;
    }

    public String getIdentifier() {
        return identifier;
    }

    public String getDate() {
        return date;
    }

    public String getToken() {
        return token;
    }

    public Type getType() {
        return type;
    }
}
