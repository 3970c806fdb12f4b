/*
 * Builds the IntentFilter for the five notification actions that FirebaseBroadcastReceiver
 * dispatches on, so a receiver registered with it gets only those broadcasts; each call returns a
 * new filter.
 */
package it.garnotix.myapplication.firebase;

import android.content.IntentFilter;

@SuppressWarnings("unused")
public class FirebaseUtil {
    public static IntentFilter getFirebaseIntentFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("PROMOTION_NOTIFICATION_RECEIVED");
        intentFilter.addAction("FRONT_END_BONUS_NOTIFICATION_RECEIVED");
        intentFilter.addAction("INFO_NOTIFICATION_RECEIVED");
        intentFilter.addAction("P2P_NOTIFICATION_RECEIVED");
        intentFilter.addAction("UNKNOWN_NOTIFICATION_RECEIVED");
        return intentFilter;
    }
}
