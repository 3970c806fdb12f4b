package it.garnotix.myapplication;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import androidx.appcompat.app.AppCompatActivity;

/** Test support for the wallet screens: the phone online, dialogs answered, the next screen opened. */
public final class Screens {

    private Screens() {
    }

    /** The active network reaches the internet, as the screens check before a call. */
    public static void online() {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        // Internet only, with no transport type, unlike Phone.ready(). A check for Wi-Fi sees
        // none.
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    /** The message of the latest alert dialog. */
    public static String dialog() {
        // Idles first so a dialog posted to the main looper is shown before the latest one is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Null when no alert was shown. A shown alert with no message gives "null".
        return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
    }

    /** Presses a button (DialogInterface.BUTTON_POSITIVE, ...) of the latest alert dialog. */
    public static void press(int which) {
        shadowOf(Looper.getMainLooper()).idle();
        // Throws NullPointerException if no alert dialog was shown.
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void ok() {
        press(DialogInterface.BUTTON_POSITIVE);
    }

    /** Starts the screen the activity asked for, checking its class. */
    public static <T extends AppCompatActivity> T next(AppCompatActivity from, Class<T> type) {
        // getNextStartedActivity removes the intent it returns, so a second call sees the
        // following start.
        Intent intent = shadowOf(from).getNextStartedActivity();
        // An intent with no component throws NullPointerException here. With no start at all, the
        // message says "started null".
        if (intent == null || !type.getName().equals(intent.getComponent().getClassName()))
            throw new AssertionError("expected " + type.getSimpleName() + ", started " + intent);
        return Robolectric.buildActivity(type, intent).setup().get();
    }
}
