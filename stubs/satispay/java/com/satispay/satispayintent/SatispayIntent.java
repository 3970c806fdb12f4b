/*
 * Stand-in for the Satispay app-to-app SDK (com.satispay:satispay-intent), used in builds, tests
 * and runs; not the real SDK, which no Maven registry serves. Written from the calls in
 * SatispayActivity only. It asks this device's PackageManager whether an app takes the Satispay
 * URIs; with no Satispay app installed it reports it as missing and every request as not valid.
 */
package com.satispay.satispayintent;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class SatispayIntent {

    /** Code of a request that no installed app takes. */
    private static final int RESULT_ERROR_SCHEME_NOT_FOUND = -1;
    /** Code of a request an installed app takes. */
    private static final int RESULT_OK_REQUEST = 200;

    private SatispayIntent() {
    }

    public static Uri uriForOpenApp(String scheme) {
        return new Uri.Builder().scheme(scheme).authority("open").build();
    }

    public static Uri uriForPayChargeId(String scheme, String appId, String chargeId) {
        return new Uri.Builder().scheme(scheme).authority("charge")
                .appendQueryParameter("appId", appId)
                .appendQueryParameter("chargeId", chargeId)
                .build();
    }

    public static Intent payChargeId(String scheme, String appId, String chargeId) {
        return new Intent(Intent.ACTION_VIEW, uriForPayChargeId(scheme, appId, chargeId));
    }

    /** True when at least one installed activity takes the intent. */
    public static boolean isIntentSafe(Context context, Intent intent) {
        return !context.getPackageManager().queryIntentActivities(intent, 0).isEmpty();
    }

    public static boolean isSatispayAvailable(Context context, String scheme) {
        return isIntentSafe(context, new Intent(Intent.ACTION_VIEW, uriForOpenApp(scheme)));
    }

    /** Valid when an activity of the given package takes the URI, otherwise scheme not found. */
    public static ApiStatus getApiStatus(Context context, String packageName, Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, uri).setPackage(packageName);
        return isIntentSafe(context, intent)
                ? new ApiStatus(true, RESULT_OK_REQUEST)
                : new ApiStatus(false, RESULT_ERROR_SCHEME_NOT_FOUND);
    }

    public static Intent openPlayStore(Context context, String packageName) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
    }

    public static class ApiStatus {
        private final boolean validRequest;
        private final int code;

        ApiStatus(boolean validRequest, int code) {
            this.validRequest = validRequest;
            this.code = code;
        }

        /**
         * Reads a payment result: RESULT_OK is valid; otherwise the code is the int extra "code"
         * of the returned intent, or scheme not found when there is none.
         */
        public static ApiStatus from(int resultCode, Intent data) {
            if (resultCode == Activity.RESULT_OK) {
                return new ApiStatus(true, RESULT_OK_REQUEST);
            }
            return new ApiStatus(false, data == null
                    ? RESULT_ERROR_SCHEME_NOT_FOUND
                    : data.getIntExtra("code", RESULT_ERROR_SCHEME_NOT_FOUND));
        }

        public boolean isValidRequest() {
            return validRequest;
        }

        public int getCode() {
            return code;
        }
    }
}
