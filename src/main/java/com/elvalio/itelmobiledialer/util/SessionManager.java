package com.elvalio.itelmobiledialer.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The signed-in session kept in the "MobileDialer" preferences: credentials, operator code and
 * the call-through details. Clearing it makes the app ask for them again.
 */
public final class SessionManager {
    private static final String[] SESSION_KEYS = {"username", "password", "phone", "network_id",
            "op_code", "last_op_code", "PIN", "pass", "access"};
    private final SharedPreferences prefs;

    private SessionManager(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
    }

    public static SessionManager get(Context context) {
        return new SessionManager(context);
    }

    public void clear() {
        SharedPreferences.Editor editor = prefs.edit();
        for (String key : SESSION_KEYS) {
            editor.remove(key);
        }
        editor.commit();
    }
}
