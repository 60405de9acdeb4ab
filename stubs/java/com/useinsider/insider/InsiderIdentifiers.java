/*
 * Stand-in for the Insider SDK's user identifiers (not served).
 */
package com.useinsider.insider;

import java.util.HashMap;
import java.util.Map;

public class InsiderIdentifiers {
    final Map<String, String> values = new HashMap<>();

    public InsiderIdentifiers addEmail(String email) {
        values.put("email", email);
        return this;
    }

    public InsiderIdentifiers addPhoneNumber(String phoneNumber) {
        values.put("phone_number", phoneNumber);
        return this;
    }

    public InsiderIdentifiers addUserID(String userId) {
        values.put("user_id", userId);
        return this;
    }
}
