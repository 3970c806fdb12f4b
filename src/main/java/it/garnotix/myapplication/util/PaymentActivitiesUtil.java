package it.garnotix.myapplication.util;

import android.app.Activity;
import android.util.Log;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import androidx.appcompat.widget.AppCompatSpinner;

import it.garnotix.myapplication.R;
import it.garnotix.myapplication.dialogs_util.ActivityWithDialogs;
import it.garnotix.myapplication.dto.RechargeSizesResponseDTO;
import it.garnotix.self_db.DBManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Steps shared by the recharge screens (Braintree, PayPal, Satispay, Stripe, Zeta).
 */
public class PaymentActivitiesUtil {

    /**
     * The spinner's first entry, meaning no amount selected.
     */
    private static final String NO_AMOUNT_SELECTED = "- - -";

    /**
     * A preliminary task (recharge sizes, publishable key...) failed with an HTTP status.
     */
    public static void preliminaryTaskStatusCode(ActivityWithDialogs activity, DBManager dbManager, int statusCode) {
        switch (statusCode) {
            case 400:
            case 401:
                Util.showAlertFor401DeleteTokenAndExit(activity, dbManager);
                break;
            case 409:
                Util.showAlertFor409DeleteDataAndExit(activity, dbManager);
                break;
            case 500:
                activity.showAlertDialog(activity.getString(R.string.internalServerError), activity.getString(android.R.string.ok), (dialog, which) -> activity.finish());
                break;
            default:
                Log.e(activity.getClass().getSimpleName(), "Errore: task preliminare fallito con http status code IMPREVISTO " + statusCode);
                activity.showAlertDialog(activity.getString(R.string.unexpected_error), activity.getString(android.R.string.ok), (dialog, which) -> activity.finish());
                break;
        }
    }

    /**
     * Fills the spinner with "- - -" followed by the recharge amounts (whole currency units).
     */
    public static void rechargeSizesTasksSucceeded(Activity activity, String logTag, AppCompatSpinner spinner, RechargeSizesResponseDTO responseDTO, AdapterView.OnItemSelectedListener listener) {
        List<String> amounts = new ArrayList<>();
        amounts.add(NO_AMOUNT_SELECTED);
        if (responseDTO == null || responseDTO.getRecharges() == null) {
            Log.e(logTag, "Errore: RechargeSizesTask senza importi di ricarica");
        } else {
            for (int recharge : responseDTO.getRecharges())
                amounts.add(String.valueOf(recharge));
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, amounts);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(listener);
    }
}
