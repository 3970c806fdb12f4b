/*
 * Receives broadcast intents whose action names a notification kind and shows each one as a toast
 * through ToastManager. onReceive dispatches on the action string to one protected handler per
 * kind, so subclasses can override a single kind. The promotion and bonus handlers show the
 * "defaultMessage" extra, while the info and P2P handlers share showSingleMessageNotification,
 * which shows the "message" extra. The action strings are the ones
 * FirebaseUtil.getFirebaseIntentFilter registers.
 */
package it.garnotix.myapplication.firebase;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import it.garnotix.myapplication.R;
import it.garnotix.myapplication.util.ToastManager;

public class FirebaseBroadcastReceiver extends BroadcastReceiver {

    private static final String LOG_TAG = "FirebaseBrdcastReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Intents without an action are ignored, because a switch on a null String would throw a
        // NullPointerException.
        if (intent.getAction() == null) {
            return;
        }

        // Any action not listed here falls through without effect.
        switch (intent.getAction()) {
            case "PROMOTION_NOTIFICATION_RECEIVED":
                promotionNotificationReceived(context, intent);
                break;
            case "FRONT_END_BONUS_NOTIFICATION_RECEIVED":
                bonusNotificationReceived(context, intent);
                break;
            case "UNKNOWN_NOTIFICATION_RECEIVED":
                unknownNotificationReceived(context);
                break;
            case "INFO_NOTIFICATION_RECEIVED":
                infoNotificationReceived(context, intent);
                break;
            case "P2P_NOTIFICATION_RECEIVED":
                p2pNotificationReceived(context, intent);
                break;
        }
    }

    protected void unknownNotificationReceived(Context context) {
        ToastManager.showCustomToast(context.getString(R.string.firebase_notification_unknown), context);
    }

    protected void promotionNotificationReceived(Context context, Intent intent) {
        Log.d(LOG_TAG, "promotionNotificationReceived()");
        // Without extras there is nothing to show, so the handler returns silently; a missing
        // "defaultMessage" likewise produces no toast.
        if (intent.getExtras() == null) {
            return;
        }
        String defaultMessage = intent.getExtras().getString("defaultMessage");
        if (defaultMessage != null) {
            ToastManager.showCustomToast(defaultMessage, context);
        }
    }

    protected void bonusNotificationReceived(Context context, Intent intent) {
        Log.d(LOG_TAG, "bonusNotificationReceived");
        if (intent.getExtras() == null) {
            return;
        }
        String defaultMessage = intent.getExtras().getString("defaultMessage");
        if (defaultMessage != null) {
            ToastManager.showCustomToast(defaultMessage, context);
        }
    }

    protected void infoNotificationReceived(Context context, Intent intent) {
        Log.d(LOG_TAG, "infoNotificationReceived");
        Bundle data = intent.getExtras();
        if (data == null) {
            return;
        }
        showSingleMessageNotification(context, data);
    }

    protected void p2pNotificationReceived(Context context, Intent intent) {
        Log.d(LOG_TAG, "infoNotificationReceived");
        Bundle data = intent.getExtras();
        if (data == null) {
            return;
        }
        showSingleMessageNotification(context, data);
    }

    private void showSingleMessageNotification(Context context, Bundle data) {
        // A missing "message" extra becomes an empty string, so a toast is still shown, unlike the
        // promotion and bonus handlers, which skip it.
        String message = data.getString("message", "");
        Log.i(LOG_TAG, "Message: " + message);
        ToastManager.showCustomToast(message, context);
    }
}
