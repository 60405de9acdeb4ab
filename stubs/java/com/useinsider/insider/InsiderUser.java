/*
 * Stand-in for the Insider SDK's current user (not served): it keeps the identifiers of the
 * logged-in user and the attributes set on it.
 */
package com.useinsider.insider;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Login, logout and the setters only change these in-memory maps and write to the log; the Insider
 * SDK sends user data to its servers, which this stub never does.
 */
public class InsiderUser {
    private Map<String, String> identifiers = Collections.emptyMap();
    private final Map<String, Object> attributes = new HashMap<>();

    /** The identifiers of the logged-in user; empty when logged out. */
    public Map<String, String> getIdentifiers() {
        return identifiers;
    }

    public Map<String, Object> getAttributes() {
        return attributes;
    }

    public void login(InsiderIdentifiers insiderIdentifiers) {
        identifiers = new HashMap<>(insiderIdentifiers.values);
        Insider.log("login " + identifiers);
    }

    public void logout() {
        identifiers = Collections.emptyMap();
        attributes.clear();
        Insider.log("logout");
    }

    public void setEmail(String email) {
        set("email", email);
    }

    public void setPhoneNumber(String phoneNumber) {
        set("phone_number", phoneNumber);
    }

    public void setLocale(String locale) {
        set("locale", locale);
    }

    public void setName(String name) {
        set("name", name);
    }

    public void setSurname(String surname) {
        set("surname", surname);
    }

    public void setBirthday(Date birthday) {
        set("birthday", birthday);
    }

    public void setPushOptin(boolean pushOptin) {
        set("push_optin", pushOptin);
    }

    public void setCustomAttributeWithInt(String key, int value) {
        set(key, value);
    }

    public void setCustomAttributeWithDate(String key, Date value) {
        set(key, value);
    }

    public void setCustomAttributeWithString(String key, String value) {
        set(key, value);
    }

    private void set(String key, Object value) {
        attributes.put(key, value);
        Insider.log("attribute " + key + "=" + value);
    }
}
