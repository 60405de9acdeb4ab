/*
 * Stand-in for the Insider SDK's custom event (not served): build() logs it.
 */
package com.useinsider.insider;

import java.util.LinkedHashMap;
import java.util.Map;

public class InsiderEvent {
    private final String name;
    private final Map<String, String> parameters = new LinkedHashMap<>();

    InsiderEvent(String name) {
        this.name = name;
    }

    public InsiderEvent addParameterWithString(String key, String value) {
        parameters.put(key, value);
        return this;
    }

    public void build() {
        Insider.log("event " + name + " " + parameters);
    }
}
