package it.garnotix.myapplication.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.google.gson.JsonObject;

import it.garnotix.myapplication.BuildConfig;
import it.garnotix.myapplication.R;
import it.garnotix.myapplication.dialogs_util.ActivityWithDialogs;
import it.garnotix.myapplication.network.BaseHttpAsyncTask;
import it.garnotix.myapplication.network.BaseHttpAsyncTaskWithMultipleResponseTypes;
import it.garnotix.self_db.DBManager;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Currency;
import java.util.Date;
import java.util.Locale;

/**
 * Static helpers shared by the whole app: stored credentials, amount formatting, request body
 * details, social-drinks expiration, data wipe, dialogs and small conversions.
 */
public class Util {
    /**
     * Tag for every log line written by these helpers.
     */
    private static final String LOG_TAG = "Util";

    /**
     * Authority of provider.GenericFileProvider; it must match the manifest entry.
     */
    static final String FILE_PROVIDER_AUTHORITY = BuildConfig.APPLICATION_ID + ".provider";

    // --- stored credentials ---

    public static String getStoredAccessToken(SharedPreferences preferences) {
        // Returns null while no token is stored, so callers must handle null before building an
        // authorization header.
        return preferences.getString(Constants.ACCESS_TOKEN, null);
    }

    /**
     * The mobile uid is the app-instance id written by MainActivityUtil.initAppInstanceId.
     */
    public static String getStoredMobileUid(SharedPreferences preferences) {
        // Returns null until the instance id has been written, so request bodies built before that
        // carry a null id.
        return preferences.getString(Constants.APP_INSTANCE_ID, null);
    }

    // --- amounts ---

    /**
     * The amount is in the smallest unit of the currency: 150 with 2 decimal places and "EUR"
     * gives "1.50 €" (the separator follows the default locale).
     */
    public static String formatToStringAmount(int amount, long decimalPlaces, String currency) {
        // The decimal places set both the formatting precision and the scale of the amount.
        int fractionDigits = (int) decimalPlaces;
        NumberFormat numberFormat = NumberFormat.getNumberInstance(Locale.getDefault());
        // Minimum and maximum fraction digits are pinned to the same value, so 150 with 2 places
        // shows "1.50" and not "1.5".
        numberFormat.setMinimumFractionDigits(fractionDigits);
        numberFormat.setMaximumFractionDigits(fractionDigits);
        // The int is taken as an unscaled value, so no floating-point division happens: 150 with
        // scale 2 is exactly 1.50, and 150 with scale 0 is 150.
        BigDecimal value = BigDecimal.valueOf(amount, fractionDigits);
        return numberFormat.format(value) + " " + formatToCurrencySymbol(currency);
    }

    /**
     * "LAV" is shown as a cup of coffee; a known ISO code (or a longer name starting with one, as
     * "EURO") as its symbol; anything else unchanged.
     */
    public static String formatToCurrencySymbol(String currency) {
        if (currency == null)
            return "";
        if (currency.equals("LAV"))
            return Constants.CUP_OF_COFFEE;
        try {
            // Only the first three characters reach the ISO lookup, so "EURO" resolves as "EUR".
            String code = currency.length() > 3 ? currency.substring(0, 3) : currency;
            // The symbol depends on the default locale: the same code can come back as a sign or
            // as the code itself.
            return Currency.getInstance(code).getSymbol(Locale.getDefault());
        } catch (IllegalArgumentException e) {
            return currency;
        }
    }

    /**
     * The currency symbol is the text after the last space of formatToStringAmount; it is shown at
     * half size.
     */
    public static void shrinkCurrencySymbolAndSetInTextView(TextView textView, String formattedAmount) {
        SpannableString spannableString = new SpannableString(formattedAmount);
        // lastIndexOf gives -1 when there is no space, so symbolStart is 0 and nothing is shrunk.
        int symbolStart = formattedAmount.lastIndexOf(' ') + 1;
        // Also skipped when the text ends with the space, as when a null currency produced an
        // empty symbol.
        if (symbolStart > 0 && symbolStart < formattedAmount.length()) {
            spannableString.setSpan(new RelativeSizeSpan(0.5f), symbolStart, formattedAmount.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        textView.setText(spannableString);
    }

    // --- request bodies ---

    public static JsonObject createMobileDetailsObjectNode(SharedPreferences preferences) {
        JsonObject mobileDetails = new JsonObject();
        // This is the same id that is sent as appInstanceId in the app details object.
        mobileDetails.addProperty("mobileUid", getStoredMobileUid(preferences));
        mobileDetails.addProperty("os", "Android");
        mobileDetails.addProperty("osVersion", Build.VERSION.RELEASE);
        // Sent as a number; the other device fields are strings.
        mobileDetails.addProperty("sdkVersion", Build.VERSION.SDK_INT);
        mobileDetails.addProperty("manufacturer", Build.MANUFACTURER);
        mobileDetails.addProperty("model", Build.MODEL);
        return mobileDetails;
    }

    public static JsonObject createAppDetailsObjectNode(SharedPreferences preferences) {
        JsonObject appDetails = new JsonObject();
        appDetails.addProperty("appInstanceId", getStoredMobileUid(preferences));
        appDetails.addProperty("applicationId", BuildConfig.APPLICATION_ID);
        appDetails.addProperty("versionCode", BuildConfig.VERSION_CODE);
        appDetails.addProperty("versionName", BuildConfig.VERSION_NAME);
        appDetails.addProperty("flavor", BuildConfig.FLAVOR);
        appDetails.addProperty("releaseDate", BuildConfig.RELEASE_DATE);
        return appDetails;
    }

    // --- social drinks ---

    private static String socialDrinksExpirationKey(int walletId) {
        // One preference key per wallet, so each wallet keeps its own expiration.
        return String.format(Constants.SOCIAL_DRINKS_EXPIRATION_TIME, walletId);
    }

    /**
     * Stores the end of the wallet's social-drinks period in milliseconds, or removes it when
     * null, and applies the editor (callers never apply it themselves).
     */
    public static void storeSocialDrinksExpirationTime(SharedPreferences.Editor editor, int walletId, Long expirationTimeMilliseconds) {
        // Removing the key makes the getter fall back to 0, which counts as expired.
        if (expirationTimeMilliseconds == null)
            editor.remove(socialDrinksExpirationKey(walletId));
        else
            editor.putLong(socialDrinksExpirationKey(walletId), expirationTimeMilliseconds);
        // apply writes to disk asynchronously, but reads through the same preferences see the new
        // value at once.
        editor.apply();
    }

    /**
     * 0 when nothing is stored.
     */
    public static long getFreeDrinksExpirationTimeMilliseconds(SharedPreferences preferences, int walletId) {
        return preferences.getLong(socialDrinksExpirationKey(walletId), 0L);
    }

    /**
     * True when the stored end lies in the past, and when nothing is stored.
     */
    public static boolean socialDrinksExpired(SharedPreferences preferences, int walletId) {
        // With nothing stored the value is 0, which is always before the current time, so the
        // result is true.
        return getFreeDrinksExpirationTimeMilliseconds(preferences, walletId) < System.currentTimeMillis();
    }

    // --- file names ---

    /**
     * The app name with only letters and digits, followed by the product flavor.
     */
    public static String createSafeAppNameWithProductFlavor(Context context) {
        // Spaces, punctuation and non-ASCII letters are dropped: "My App!" becomes "MyApp" and
        // "Caffè" becomes "Caff". A name with no ASCII letters or digits leaves only "_" plus the
        // flavor.
        String appName = context.getString(R.string.app_name).replaceAll("[^A-Za-z0-9]", "");
        return appName + "_" + BuildConfig.FLAVOR;
    }

    /**
     * A path relative to the public Documents directory, so it starts with "/".
     */
    public static String getBackupFileName(Context context) {
        // The leading dot makes the file hidden in ordinary directory listings.
        return "/.Backup" + createSafeAppNameWithProductFlavor(context);
    }

    public static String createLogFileName(Context context) {
        return "log_" + createSafeAppNameWithProductFlavor(context) + ".txt";
    }

    // --- data wipe and exit ---

    /**
     * Clears every preference except the app-instance id and the welcome-wizard flag (both belong
     * to the installation, not to the user), then deletes all the database data.
     */
    public static void resetApplicationData(Context context, DBManager dbManager) {
        SharedPreferences preferences = context.getSharedPreferences(Constants.PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
        // Both values are read before the clear so they can be written back in the same commit.
        String appInstanceId = preferences.getString(Constants.APP_INSTANCE_ID, null);
        boolean wizardWasShown = preferences.getBoolean(Constants.WIZARD_WAS_SHOWN, false);
        // An editor applies clear() before its puts, whatever the call order, so the two puts
        // below survive.
        SharedPreferences.Editor editor = preferences.edit().clear();
        if (appInstanceId != null)
            editor.putString(Constants.APP_INSTANCE_ID, appInstanceId);
        if (wizardWasShown)
            editor.putBoolean(Constants.WIZARD_WAS_SHOWN, true);
        // commit is synchronous: the preferences are already empty when the database wipe starts
        // and when the caller finishes the activities.
        editor.commit();
        dbManager.deleteAllData();
    }

    /**
     * Wipes the data and closes every activity of the task; the next start begins at login.
     */
    public static void deleteDataAndExit(Activity activity, DBManager dbManager) {
        // The data is wiped before the activities close, so nothing reopened afterwards sees the
        // old user.
        resetApplicationData(activity, dbManager);
        activity.finishAffinity();
    }

    /**
     * The token is removed at once; OK closes every activity, so the next start asks for login.
     */
    public static void showAlertFor401DeleteTokenAndExit(ActivityWithDialogs activity, DBManager dbManager) {
        SharedPreferences preferences = activity.getSharedPreferences(Constants.PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
        // Committed synchronously and before the dialog, so the token is gone even if OK is never
        // tapped.
        preferences.edit().remove(Constants.ACCESS_TOKEN).commit();
        activity.showAlertDialog(activity.getString(R.string.utils_session_expired), activity.getString(android.R.string.ok),
                (dialog, which) -> activity.finishAffinity());
    }

    public static void showAlertFor409DeleteDataAndExit(ActivityWithDialogs activity, DBManager dbManager) {
        // The message string contains a format placeholder that takes the app name.
        showAlertDeleteDataAndExit(activity, dbManager,
                String.format(activity.getString(R.string.logged_in_elsewhere), activity.getString(R.string.app_name)));
    }

    public static void showAlertDeleteDataAndExit(ActivityWithDialogs activity, DBManager dbManager, String message) {
        activity.showAlertDialog(message, activity.getString(android.R.string.ok),
                (dialog, which) -> deleteDataAndExit(activity, dbManager));
    }

    /**
     * A failed connection gets the connection message, any other exception the unexpected-error
     * one. The listener (may be null) runs on OK.
     */
    public static void asyncTaskExecutedWithException(ActivityWithDialogs activity, Exception exception, DialogInterface.OnClickListener onOkClickListener) {
        Log.e(LOG_TAG, "Errore: task fallito con eccezione: " + exception);
        // Any IOException, such as a timeout or an unknown host, also counts as a connection
        // failure.
        boolean connectionFailed = exception instanceof BaseHttpAsyncTask.ConnectionFailedException
                || exception instanceof BaseHttpAsyncTaskWithMultipleResponseTypes.ConnectionFailedException
                || exception instanceof IOException;
        String message = activity.getString(connectionFailed ? R.string.utils_error_connection_server : R.string.unexpected_error);
        activity.showAlertDialog(message, activity.getString(android.R.string.ok), onOkClickListener);
    }

    // --- broadcast receivers ---

    public static void safelyRegisterBroadcastReceiver(Context context, BroadcastReceiver receiver, IntentFilter intentFilter) {
        if (receiver == null)
            return;
        try {
            // The receiver is not exported, so other apps cannot send it broadcasts. A failure is
            // only logged, and the caller then receives nothing.
            ContextCompat.registerReceiver(context, receiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        } catch (Exception e) {
            Log.e(LOG_TAG, "Errore: registerReceiver fallito - " + e.getMessage());
        }
    }

    /**
     * A null receiver, or one not registered, is only logged.
     */
    public static void safelyUnregisterBroadcastReceiver(Context context, BroadcastReceiver receiver) {
        if (receiver == null)
            return;
        try {
            // Unregistering a receiver that is not registered throws IllegalArgumentException, so
            // a second call is harmless.
            context.unregisterReceiver(receiver);
        } catch (IllegalArgumentException e) {
            Log.w(LOG_TAG, "unregisterReceiver: receiver non registrato - " + e.getMessage());
        }
    }

    // --- other helpers ---

    public static byte[] concatenate(byte[] first, byte[] second) {
        // Arrays.copyOf keeps the first array and pads it to the full length, and the second array
        // fills the padding: {1,2} and {3} give {1,2,3}.
        byte[] result = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, result, first.length, second.length);
        return result;
    }

    public static String[] concatenate(String[] first, String[] second) {
        String[] result = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, result, first.length, second.length);
        return result;
    }

    /**
     * Milliseconds since the epoch as "dd/MM/yyyy HH:mm" in the device time zone.
     */
    public static String convertToReadableTime(long timestampMilliseconds) {
        // A new SimpleDateFormat is created on every call because the class is not thread-safe.
        return new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault()).format(new Date(timestampMilliseconds));
    }

    public static Spanned fromHtml(String html) {
        // FROM_HTML_MODE_LEGACY keeps the same parsing as the one-argument call used below N.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        return Html.fromHtml(html);
    }

    public static String createUserAgreementClickableText(Context context) {
        // The URL and link text are inserted as they are, so the URL must not contain a double
        // quote.
        return "<a href=\"" + context.getString(R.string.utils_user_agreement_url) + "\">" + context.getString(R.string.utils_user_agreement_link_text) + "</a>";
    }

    public static String createPrivacyPolicyClickableText(Context context) {
        return "<a href=\"" + context.getString(R.string.utils_privacy_policy_url) + "\">" + context.getString(R.string.utils_privacy_policy_link_text) + "</a>";
    }

    /**
     * Opens the user's mail app with the file attached through GenericFileProvider.
     */
    public static void sendEmailWithAttachment(Activity activity, String to, String subject, String body, File attachment) {
        try {
            // This throws IllegalArgumentException for a file outside the provider's configured
            // paths, and that case also ends in the no-email-app toast.
            Uri attachmentUri = FileProvider.getUriForFile(activity, FILE_PROVIDER_AUTHORITY, attachment);
            Intent emailIntent = new Intent(Intent.ACTION_SEND);
            emailIntent.setType("text/plain");
            // EXTRA_EMAIL takes an array of addresses, even for a single recipient.
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{to});
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
            emailIntent.putExtra(Intent.EXTRA_TEXT, body);
            emailIntent.putExtra(Intent.EXTRA_STREAM, attachmentUri);
            // Without this grant the receiving app cannot open the content URI.
            emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // The chooser throws ActivityNotFoundException when no app can handle ACTION_SEND.
            activity.startActivity(Intent.createChooser(emailIntent, activity.getString(R.string.utils_send_email_chooser_title)));
        } catch (ActivityNotFoundException | IllegalArgumentException e) {
            Log.e(LOG_TAG, "Errore: sendEmailWithAttachment - " + e.getMessage());
            ToastManager.showCustomToast(R.string.utils_no_email_app, activity);
        }
    }

    public static Locale getLocale(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            return context.getResources().getConfiguration().getLocales().get(0);
        return context.getResources().getConfiguration().locale;
    }

    /**
     * The developer option "Don't keep activities".
     */
    public static boolean isFinishActivitiesOptionEnabled(Context context) {
        // A missing setting reads as 0, which means disabled.
        return Settings.Global.getInt(context.getContentResolver(), Settings.Global.ALWAYS_FINISH_ACTIVITIES, 0) != 0;
    }

    public static void showDeveloperOptionsScreen(Context context) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS);
        // NEW_TASK is required when the context is not an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // Some devices have no developer settings screen, and this is only logged.
            Log.e(LOG_TAG, "Errore: impostazioni sviluppatore non disponibili - " + e.getMessage());
        }
    }
}
