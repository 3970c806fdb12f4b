/*
 * Builds the registration endpoint by appending the registration_flavour string resource to a
 * fixed base address.
 */
package it.garnotix.myapplication.registration;

import android.content.Context;

import it.garnotix.myapplication.R;

class RegistrationUtil {
    static String buildRegistrationUrl(Context context) {
        return "https://registration-service.example/uaa/user/registration" + context.getString(R.string.registration_flavour);
    }
}
