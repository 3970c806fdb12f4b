package it.garnotix.myapplication;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;

import androidx.core.content.FileProvider;

import com.google.firebase.FirebaseApp;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import it.garnotix.myapplication.util.PermissionsUtil;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * The phone's part for tests that run the app's screens: Firebase set up as its init provider
 * would, the start-up permissions granted, a Wi-Fi network with internet. Bluetooth stays off.
 * Tests that call ready() call FirebaseApp.clearInstancesForTest() after. FileProvider's cache of
 * roots is emptied: each test has its own data directory, which on a phone never changes.
 */
public final class Phone {

    private Phone() {
    }

    public static void ready() throws Exception {
        // sCache is private and static, so it is reached by reflection. getDeclaredField throws
        // NoSuchFieldException if FileProvider has no field of that name.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        Application app = RuntimeEnvironment.getApplication();
        FirebaseApp.initializeApp(app);
        grantStartUpPermissions(app);
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        // Wi-Fi plus internet, set on the network getActiveNetwork() returns. Code that asks for
        // that network's capabilities sees both.
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
    }

    /** The user allows what the app asks at start; the phone grants only what the manifest declares. */
    public static void grantStartUpPermissions(Application app) throws Exception {
        // requestedPermissions is null when the manifest declares no permission, and Arrays.asList
        // then throws NullPointerException.
        List<String> declared = Arrays.asList(app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        // Granting only what is declared keeps a test from passing on a permission the phone would
        // refuse.
        for (String permission : PermissionsUtil.getAllNecessaryPermissions())
            if (declared.contains(permission))
                shadowOf(app).grantPermissions(permission);
    }

    /**
     * The same file name and mode as the app's own preferences.
     */
    public static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("myPreferences", Context.MODE_PRIVATE);
    }

    /** The last shown alert whose message contains this text, or null. */
    public static AlertDialog alert(String text) {
        // Every match overwrites the last, so the last shown wins. A dialog without a message
        // reads as "null".
        AlertDialog found = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog instanceof AlertDialog && String.valueOf(shadowOf((AlertDialog) dialog).getMessage()).contains(text))
                found = (AlertDialog) dialog;
        return found;
    }

    /** Taps a button of the dialog; its listener runs on the next turn of the main looper. */
    public static void tap(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        // performClick posts the listener, and idle runs it before this returns.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
