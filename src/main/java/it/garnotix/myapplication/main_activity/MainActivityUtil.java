package it.garnotix.myapplication.main_activity;

import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import java.util.UUID;

/**
 * Helpers for MainActivity state kept in SharedPreferences.
 */
public class MainActivityUtil {

    private static final String LOG_TAG = "MainActivityUtil";

    // Quando l'app viene lanciata per la prima volta mi genero un UUID random che
    // identificherà quella installazione dell'app in maniera univoca
    public synchronized static void initAppInstanceId(SharedPreferences activitySharedPreferences,
                                                      SharedPreferences.Editor sharedPreferencesEditor) {
        // A missing or empty value both count as "not yet set", so an empty string stored here is
        // replaced with a new id.
        String uniqueID = activitySharedPreferences.getString("PREF_UNIQUE_ID", null);
        if (TextUtils.isEmpty(uniqueID)) {
            uniqueID = UUID.randomUUID().toString();
            sharedPreferencesEditor.putString("PREF_UNIQUE_ID", uniqueID);
            // apply() writes asynchronously; the id is readable from the same preferences straight
            // away but may not be on disk yet.
            sharedPreferencesEditor.apply();
            Log.d(LOG_TAG, "Unique ID: " + uniqueID);
        }
    }
}
