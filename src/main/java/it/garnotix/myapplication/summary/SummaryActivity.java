/*
 * Runs the summary screen for one wallet, looked up by the "accountId" extra of the starting
 * intent. It shows the balance and the user's name, then routes button taps to screens for
 * transactions, payment top-up, QR recharge, P2P transfer and loyalty points; most of those
 * screens get a copy of this activity's extras. Top-up, QR and transfer are blocked while the
 * database holds transactions, and that check is repeated on every restart. Network tasks report
 * back through the public success and failure methods, which always hide the progress dialog
 * first. Two receivers live from onCreate to onDestroy: one closes the screen on Braintree
 * results, the other applies QR recharge outcomes to the database and the balance view.
 */
package it.garnotix.myapplication.summary;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import it.garnotix.ble.core.access_packet.SelfBlueTransactionType;
import it.garnotix.myapplication.R;
import it.garnotix.myapplication.braintree.BraintreeActivity;
import it.garnotix.myapplication.dialogs_util.ActivityWithDialogs;
import it.garnotix.myapplication.dto.LoyaltyPointsResponseDTO;
import it.garnotix.myapplication.dto.PaymentMethodsResponseDTO;
import it.garnotix.myapplication.dto.QrCodeResponseDTO;
import it.garnotix.myapplication.fragment.PaymentMethodFragment;
import it.garnotix.myapplication.loyalty_card.LoyaltyCardActivity;
import it.garnotix.myapplication.p2p_send.SendP2PActivity;
import it.garnotix.myapplication.paypal.PayPalActivity;
import it.garnotix.myapplication.qrcode.QrCodeActivity;
import it.garnotix.myapplication.satispay.SatispayActivity;
import it.garnotix.myapplication.stripe.StripeActivity;
import it.garnotix.myapplication.transactions.TransactionListActivity;
import it.garnotix.myapplication.util.PermissionsUtil;
import it.garnotix.myapplication.util.ToastManager;
import it.garnotix.myapplication.util.Util;
import it.garnotix.myapplication.zeta.ZetaActivity;
import it.garnotix.self_db.DBManager;
import it.garnotix.self_db.model.Transazione;
import it.garnotix.self_db.model.Wallet;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

public class SummaryActivity extends ActivityWithDialogs implements PaymentMethodFragment.PaymentMethodInteractionListener {
    private static final String LOG_TAG = "SummaryActivity";
    /**
     * Method codes the app knows how to route. extractPaymentMethodsEnabledAndSupported compares
     * server codes against this list with exact, case-sensitive String.equals, so "paypal" would
     * be dropped. Adding a code here also needs a matching case in
     * handlePaymentMethodsEnabledAndSupported and a listener method.
     */
    private static final ArrayList<String> SUPPORTED_PAYMENT_METHODS = new ArrayList<>(Arrays.asList(
            "BRAINTREE", "PAYPAL", "SATISPAY", "STRIPE", "ZETA"));
    private DBManager dbManager;
    private Wallet activeWallet;
    private String accessToken;

    private BroadcastReceiver summaryActivityBrReceiver;
    private BroadcastReceiver qrCodeTaskBrReceiver;
    /**
     * Set just before the system permission request is sent and cleared in
     * onRequestPermissionsResult. Repeated QR taps while the system dialog is open therefore
     * return early instead of stacking a second request.
     */
    private boolean thereIsAPendingRuntimePermissionRequest = false;
    /**
     * True only when the database reports no stored transactions. It gates the card, QR and
     * transfer buttons, and it is recomputed in onCreate and onRestart. The click listeners read
     * the field at tap time, so a value refreshed on restart takes effect without re-attaching
     * them.
     */
    private boolean thereAreNoTransactionsPending;

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate (savedInstanceState);
        setContentView (R.layout.activity_summary);
        dbManager = DBManager.getInstance(this);
        Intent callerIntent = getIntent();
        // A missing extra falls back to 0 and is looked up like any other id. A null result stops
        // the screen through the check below.
        int walletId = callerIntent.getIntExtra("accountId", 0);
        activeWallet = dbManager.findWalletById(walletId);
        if (activeWallet == null) {
            Log.e(LOG_TAG, String.format("Error: wallet with id %d is null", walletId));
            ToastManager.showCustomToastForUnexpectedException(LOG_TAG, this);
            // The return is required: finish() does not end onCreate, and everything below
            // dereferences activeWallet.
            finish();
            return;
        }

        // The token is read once here and used by the payment methods task.
        // getLoyaltyPointsDetails reads the stored token again on each tap instead.
        accessToken = Util.getStoredAccessToken(getSharedPreferences("myPreferences", Context.MODE_PRIVATE));
        SharedPreferences prefs = getSharedPreferences("myPreferences", MODE_PRIVATE);
        showBalance();
        AppCompatTextView nomeMerchTextView = findViewById(R.id.txtMerchant);
        AppCompatTextView userNameTextView = findViewById(R.id.activity_summary_user_name);

        // Missing names come back as null and are passed as format arguments, which String.format
        // renders as the text "null".
        String userFirstName = prefs.getString("firstName", null);
        String userLastName = prefs.getString("lastName", null);

        nomeMerchTextView.setText(activeWallet.getName());
        userNameTextView.setText(getString(R.string.name_and_surname_placeholder, userFirstName, userLastName));
        AppCompatImageButton loyaltyBtn = findViewById (R.id.btnLoyalty);
        AppCompatImageButton promoBtn = findViewById (R.id.btnPromo);
        AppCompatImageButton cardBtn = findViewById (R.id.btnCard);
        AppCompatImageButton transactionsBtn =findViewById (R.id.btnTransactions);
        AppCompatImageButton qrBtn =findViewById (R.id.btnQr);
        AppCompatImageButton transferBtn=findViewById (R.id.btnTransfer);


        // The receivers are registered here and unregistered only in onDestroy. They keep
        // receiving while another screen, such as Braintree or the QR scanner, is in front.
        summaryActivityBrReceiver = new SummaryActivityBrReceiver();
        qrCodeTaskBrReceiver = new QrCodeActivityBrReceiver();
        Util.safelyRegisterBroadcastReceiver(this, summaryActivityBrReceiver, getSummaryActivityIntentFilter());
        Util.safelyRegisterBroadcastReceiver(this, qrCodeTaskBrReceiver, getQrCodeTaskIntentFilter());

        thereAreNoTransactionsPending = !dbManager.containsTransactions();

        transactionsBtn.setOnClickListener(v -> {
            Intent intent = new Intent(SummaryActivity.this, TransactionListActivity.class);
            // requireNonNull throws if this activity was started without extras. The transaction
            // list receives the same extras, "accountId" included.
            intent.putExtras (Objects.requireNonNull (getIntent().getExtras()));
            startActivity (intent);
        });

        cardBtn.setOnClickListener(v -> {
                    if (thereAreNoTransactionsPending) {
                        // Posting to the main looper delays the task start until this click
                        // handler has returned, after showProgressDialog has already run.
                        Handler handler = new Handler(Looper.getMainLooper());
                        showProgressDialog();
                        // The outcome arrives in paymentMethodsListTaskSucceeded,
                        // paymentMethodsListTaskStatusCode or paymentMethodsListTaskException.
                        // Each of these hides the progress dialog.
                        handler.post(() -> new PaymentMethodsListTask(SummaryActivity.this).execute(
                                new PaymentMethodsListTaskParameters(accessToken, walletId)));
                    } else {
                        showPendingTransactionsDialog();
                    }
                }
        );

        qrBtn.setOnClickListener(v -> {
            if (thereAreNoTransactionsPending) {
                // The camera check comes before any permission check. A device without a camera
                // gets a toast and never sees a permission request.
                if (!getPackageManager().hasSystemFeature(PackageManager.
                        FEATURE_CAMERA_ANY)) {
                    ToastManager.showCenteredCustomToast(R.string.no_camera_available, this);
                } else {
                    safelyLaunchQrCodeActivity();
                }
            } else {
                showPendingTransactionsDialog();
            }
        });

        transferBtn.setOnClickListener(v -> {
            if (thereAreNoTransactionsPending) {
                Intent intent = new Intent(SummaryActivity.this, SendP2PActivity.class);
                intent.putExtras (Objects.requireNonNull (getIntent().getExtras()));
                startActivity (intent);
            } else {
                // Transfer uses its own pending-transactions message instead of
                // showPendingTransactionsDialog.
                showAlertDialog(getString(R.string.pending_transactions_on_P2P_message), getString(android.R.string.ok), null);
            }
        });

        // Loyalty points are not gated by pending transactions.
        loyaltyBtn.setOnClickListener(v -> getLoyaltyPointsDetails(activeWallet.getId()));
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // we need to call findWalletById because the Wallet object might be outdated (for example
        // if a transaction has been added/modified after the SummaryActivity has been in background)
        activeWallet = dbManager.findWalletById(activeWallet.getId());
        thereAreNoTransactionsPending = !dbManager.containsTransactions();
        showBalance();
    }

    /** Shows the balance after the wallet's last transaction, or the wallet's own without one. */
    private void showBalance() {
        // The lookup matches on location code and merchant id, not wallet id. The most recent
        // matching transaction's stored balance takes priority over the wallet record's balance.
        Transazione transazione = dbManager.findLastTransactionByLocAndMid(activeWallet.getLocationCode(),
                activeWallet.getMerchantId());
        int balance = (transazione != null) ? transazione.getBalance() : activeWallet.getBalance();
        String balanceWithCurrencyCode = Util.formatToStringAmount(balance,
                activeWallet.getDecimalPlaces(), activeWallet.getCurrency());
        AppCompatTextView balanceTextView = findViewById(R.id.activity_summary_balance);
        Util.shrinkCurrencySymbolAndSetInTextView(balanceTextView, balanceWithCurrencyCode);
    }

    @Override
    protected void onDestroy() {
        // The receivers are unregistered before the database is closed, because the QR receiver
        // writes through dbManager when it handles a result.
        Util.safelyUnregisterBroadcastReceiver(this, summaryActivityBrReceiver);
        Util.safelyUnregisterBroadcastReceiver(this, qrCodeTaskBrReceiver);
        dbManager.closeDB(this);
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permission, @NonNull int[] grantResult) {
        Log.i(LOG_TAG, "onRequestPermissionsResult: requestCode: " + requestCode + ", permission " + Arrays.toString(permission) + ", grantResult" + Arrays.toString(grantResult));
        // Cleared for every request code, so a later QR tap can ask again even after an unrelated
        // result.
        thereIsAPendingRuntimePermissionRequest = false;

        // 6 is the request code that safelyLaunchQrCodeActivity passes to requestPermissions.
        // Results for any other code are ignored here.
        if (requestCode == 6) {
            int permissionRequestOutcome = PermissionsUtil.permissionRequestOutcome(this, permission, grantResult);
            switch (permissionRequestOutcome) {
                case 1:     // permissions granted
                    safelyLaunchQrCodeActivity();
                    break;
                case 2:     // permissions denied
                    showAlertDialog(PermissionsUtil.createPermissionsDeniedMessage(this, permission, grantResult), getString(android.R.string.ok), null);
                    break;
                case 3:     // permissions strongly denied
                    showAlertDialog(PermissionsUtil.createPermissionsStronglyDeniedMessage(this, permission, grantResult), getString(android.R.string.ok), null);
                    break;
                case 4:     // permissions request canceled
                    Log.w(LOG_TAG, "PERMISSIONS_CANCELED. Permissions request code: " + requestCode);
                    // A cancelled request goes back through safelyLaunchQrCodeActivity. The
                    // pending flag was already cleared above, so a new request is sent if
                    // permissions are still missing.
                    safelyLaunchQrCodeActivity();
                    break;
                default: // Should never happen
            }
        }
    }

    private void getLoyaltyPointsDetails(long walletId) {
        showProgressDialog();
        // This local token shadows the field, so the loyalty call always uses the currently stored
        // value.
        String accessToken = Util.getStoredAccessToken(getSharedPreferences("myPreferences", MODE_PRIVATE));
        // The result returns through loyaltyPointsTaskSucceeded or one of the two failure methods,
        // each of which hides the progress dialog.
        new LoyaltyPointsTask(this).execute(new LoyaltyPointsTaskParameters(accessToken, walletId));
    }

    private void safelyLaunchQrCodeActivity() {
        // Returns silently, with no message, while the earlier request is still open.
        if (thereIsAPendingRuntimePermissionRequest) {
            // a permission request is already in progress
            return;
        }

        if (!PermissionsUtil.hasPermissions(this, PermissionsUtil.QR_CODE_ACTIVITY_PERMISSIONS)) {
            thereIsAPendingRuntimePermissionRequest = true;
            // The answer comes back in onRequestPermissionsResult with code 6. On a grant, that
            // method calls this one again and then takes the launch branch.
            ActivityCompat.requestPermissions(this, PermissionsUtil.QR_CODE_ACTIVITY_PERMISSIONS, 6);
        } else {
            Intent intent = new Intent(this, QrCodeActivity.class);
            // The QR screen needs the wallet extras. Without them this screen closes instead of
            // launching it.
            if ((getIntent().getExtras()) != null) {
                intent.putExtras(getIntent().getExtras());
                startActivity(intent);
            } else {
                Log.e(LOG_TAG, "Errore: getIntent().getExtras ritorna null");
                finish();
            }
        }
    }

    public void loyaltyPointsTaskSucceeded(String result) {
        Log.d(LOG_TAG, "LoyaltyPointsTask eseguito con successo");
        hideProgressDialog();

        LoyaltyPointsResponseDTO response;
        try {
            Gson gson = new Gson();
            // Any parse exception is caught here, not only JSON syntax errors, and ends with a
            // generic toast.
            response = gson.fromJson(result, LoyaltyPointsResponseDTO.class);
        } catch (Exception exception) {
            Log.e(LOG_TAG, "Error deserializing results: " + exception.getMessage());
            ToastManager.showCustomToastForUnexpectedException(LOG_TAG, this);
            return;
        }

        // Any status other than 1, including 0 or unknown values, is treated as the merchant not
        // offering loyalty.
        if (response.getStatus() != 1) {    // 1 = loyalty point system activated on this merchant
            showAlertDialog(getString(R.string.operator_has_not_activated_loyalty_card, activeWallet.getName()),
                    getString(android.R.string.ok), null);
            return;
        }

        Intent intent = new Intent(this, LoyaltyCardActivity.class);
        // getExtras() builds a new Bundle, so adding LOYALTY_CARD_DATA does not change this
        // activity's own intent. The raw JSON string is forwarded, not the parsed DTO.
        Bundle extras = getIntent().getExtras();
        if ((getIntent().getExtras()) != null) {
            extras.putString("LOYALTY_CARD_DATA", result);
            intent.putExtras(extras);
            startActivity(intent);
        } else {
            Log.e(LOG_TAG, "Errore: getIntent().getExtras ritorna null");
            ToastManager.showCustomToastForUnexpectedException(LOG_TAG, this);
        }
    }

    public void loyaltyPointsTaskFailedWithHttpStatusCode(Integer httpStatusCode) {
        Log.d(LOG_TAG, "LoyaltyPointsTask fallito con http status code " + httpStatusCode);
        hideProgressDialog();

        // Both loyalty failure paths show the same connection toast. The status code or exception
        // message is only logged.
        ToastManager.showCustomToast(R.string.utils_error_connection_server, this);
    }

    public void loyaltyPointsTaskFailedWithException(Exception exc) {
        String message = exc.getMessage();
        Log.d(LOG_TAG, "Errore: LoyaltyPointsTask fallito con eccezione: " + message);
        hideProgressDialog();

        ToastManager.showCustomToast(R.string.utils_error_connection_server, this);
    }

    public void paymentMethodsListTaskSucceeded(PaymentMethodsResponseDTO response) {
        hideProgressDialog();
        int maxCharge = response.getMaxCharge();
        String[] paymentMethodsEnabled = response.getPaymentMethods();

        // An empty method list from the server means the merchant accepts none, so the flow stops
        // with a dialog.
        if (paymentMethodsEnabled.length == 0) {
            showAlertDialog(getString(R.string.merchantNotEnabled), getString(android.R.string.ok), null);
            return;
        }

        // extract the payment methods enabled and supported by the app
        String[] paymentMethodsEnabledAndSuported = extractPaymentMethodsEnabledAndSupported(paymentMethodsEnabled);

        // Example: the server sends [PAYPAL, CASH, STRIPE]. Filtering gives [PAYPAL, STRIPE], and
        // the lengths 3 and 2 differ. The new-payment-method dialog is shown first, and its
        // listener continues with the two supported methods once OK is tapped.
        if (paymentMethodsEnabledAndSuported.length != paymentMethodsEnabled.length) {
            showAlertDialog(getString(R.string.new_payment_method_available), getString(android.R.string.ok),
                    new HandlePaymentMethodsListener(maxCharge, paymentMethodsEnabledAndSuported));
        } else {
            handlePaymentMethodsEnabledAndSupported(maxCharge, paymentMethodsEnabledAndSuported);
        }
    }

    public void paymentMethodsListTaskStatusCode(int responseStatus) {
        hideProgressDialog();

        switch (responseStatus) {
            // Both 400 and 401 are handled as an unusable token: Util shows its alert, deletes the
            // token and exits.
            case HttpURLConnection.HTTP_BAD_REQUEST:
            case HttpURLConnection.HTTP_UNAUTHORIZED:
                Util.showAlertFor401DeleteTokenAndExit(this, dbManager);
                break;
            case HttpURLConnection.HTTP_INTERNAL_ERROR:
                ToastManager.showCustomToast(getString(R.string.internalServerError), this);
                break;
            default:
                ToastManager.showCustomToast(getString(R.string.unexpected_error), this);
                Log.e(LOG_TAG, "Errore: PaymentMethodsListTask ritorna http status code IMPREVISTO " + responseStatus);
        }
    }

    public void paymentMethodsListTaskException(Exception exception) {
        Log.e(LOG_TAG, "Errore: PaymentMethodsListTask lancia eccezione " + exception.getMessage());
        hideProgressDialog();
        // Error display is handed to Util, with null as the third argument.
        Util.asyncTaskExecutedWithException(this, exception, null);
    }

    /**
     * Returns an array of the payment methods enabled and supported by the app
     * i.e. the intersection between PaymentMethodsEnabled and PaymentMethodsSupported, both
     * represented as array lists of strings: <payment methods enabled> ∩ <payment methods supported>
     * in which order is maintained.
     * @param paymentMethods an array of strings representing the payment methods enabled on the
     *                       current merchant.
     * @return an array of the enabled and supported payment methods
     *
     */
    String[] extractPaymentMethodsEnabledAndSupported(String[] paymentMethods) {
        // Example: [ZETA, OTHER, PAYPAL] gives [ZETA, PAYPAL]. Duplicates are kept, so [PAYPAL,
        // PAYPAL] stays two entries and goes down the fragment branch.
        ArrayList<String> paymentMethodsList = new ArrayList<>();
        for (String paymentMethodEnabled : paymentMethods) {
            if (SUPPORTED_PAYMENT_METHODS.contains(paymentMethodEnabled)) {
                paymentMethodsList.add(paymentMethodEnabled);
            }
        }
        return paymentMethodsList.toArray(new String [paymentMethodsList.size()]);
    }

    private void handlePaymentMethodsEnabledAndSupported(int maxCharge, String[] paymentMethods) {
        switch (paymentMethods.length) {
            // Reachable only through HandlePaymentMethodsListener when every server code was
            // unsupported. The direct path needs a non-empty list whose length is unchanged by
            // filtering. The user then sees the dialog and nothing further.
            case 0:   // no payment method enabled/supported on the current merchant
                return;
            case 1:
                String paymentMethod = paymentMethods[0];
                switch (paymentMethod) {
                    // Stripe goes through the developer-option check in
                    // safelyLaunchStripeActivity. The other methods launch directly.
                    case "STRIPE":
                        safelyLaunchStripeActivity();
                        break;
                    case "BRAINTREE":
                        launchBrainTreeActivity();
                        break;
                    case "PAYPAL":
                        launchPayPalActivity(maxCharge);
                        break;
                    case "ZETA":
                        launchZetaActivity();
                        break;
                    case "SATISPAY":
                        launchSatispayActivity();
                        break;
                    default:
                }
                break;
            default: // more than one payment method enabled: let the user pick the one to use
                // The user's choice in the fragment comes back through the overridden
                // PaymentMethodInteractionListener methods below.
                showPaymentMethodsFragment (maxCharge, paymentMethods);
        }
    }

    /**
     * Keeps maxCharge and the filtered list until the user confirms the new-payment-method dialog.
     * It then resumes the same routing as the direct path.
     */
    private class HandlePaymentMethodsListener implements DialogInterface.OnClickListener {
        private final int maxCharge;
        private final String [] paymentMethods;

        HandlePaymentMethodsListener(int maxCharge, String [] paymentMethods) {
            this.paymentMethods = paymentMethods;
            this.maxCharge = maxCharge;
        }

        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            dialogInterface.dismiss();
            handlePaymentMethodsEnabledAndSupported(maxCharge, paymentMethods);
        }

    }

    private void showPaymentMethodsFragment (int maxCharge, String[] paymentMethods) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction ();
        DialogFragment newFragment = new PaymentMethodFragment();

        Bundle args = new Bundle();
        args.putInt ("maxCharge", maxCharge);
        args.putStringArray ("paymentMethods", paymentMethods);
        newFragment.setArguments (args);
        // Added with a tag and no container, so PaymentMethodFragment is shown as a dialog.
        // commitAllowingStateLoss lets the commit go through even when the task result arrives
        // after state has been saved; the fragment may then be missing after a restore.
        transaction.add(newFragment, "paymentMethod");
        transaction.commitAllowingStateLoss();
    }

    private void launchStripeActivity() {
        Intent intent = new Intent(this, StripeActivity.class);
        // Reached only from safelyLaunchStripeActivity, after its null check on the extras.
        intent.putExtras (getIntent().getExtras());
        startActivity (intent);
    }

    @Override
    public void launchBrainTreeActivity() {
        if (getIntent().getExtras() != null) {
            Intent intent = new Intent(this, BraintreeActivity.class);
            intent.putExtras (getIntent().getExtras());
            startActivity (intent);
        } else {
            Log.e (LOG_TAG, "Errore: getIntent().getExtras() ritorna null");
        }
    }

    @Override
    public void launchPayPalActivity(int maxCharge) {
        if (getIntent().getExtras() != null) {
            Intent intent = new Intent(this, PayPalActivity.class);
            // getExtras() returns a copy, so the modified bundle must be kept and passed on
            Bundle extras = getIntent().getExtras();
            // maxCharge from the payment methods response is added only for PayPal.
            extras.putInt("maxCharge", maxCharge);
            intent.putExtras (extras);
            startActivity (intent);
        } else {
            Log.e (LOG_TAG, "Errore: getIntent().getExtras() ritorna null");
        }
    }

    @Override
    public void launchSatispayActivity() {
        if (getIntent().getExtras() != null) {
            Intent intent = new Intent(this, SatispayActivity.class);
            intent.putExtras (getIntent().getExtras());
            startActivity (intent);
        } else {
            Log.e (LOG_TAG, "Errore: getIntent().getExtras() ritorna null");
        }

    }

    @Override
    public void launchZetaActivity() {
        if (getIntent().getExtras() != null) {
            Intent intent = new Intent(this, ZetaActivity.class);
            intent.putExtras (getIntent().getExtras());
            startActivity (intent);
        } else {
            Log.e (LOG_TAG, "Errore: getIntent().getExtras() ritorna null");
        }
    }

    @Override
    public void safelyLaunchStripeActivity() {
        if ((getIntent().getExtras()) == null) {
            Log.e(LOG_TAG, "Errore: getIntent().getExtras() ritorna null");
            return;
        }

        // While Util reports the finish-activities option as enabled, Stripe is not launched.
        // "Yes" opens the developer options screen and "No" does nothing, so the user must tap the
        // card button again afterwards.
        if (Util.isFinishActivitiesOptionEnabled(this)) {
            showAlertDialog (getString(R.string.disable_developer_options), getString (android.R.string.yes),
                    getString (android.R.string.no),
                    (dialog, which) -> Util.showDeveloperOptionsScreen(this), null);
        } else {
            launchStripeActivity();
        }
    }

    private class SummaryActivityBrReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction ();
            // A missing action only shows a toast; this receiver does not close the screen in that
            // case.
            if (action == null) {
                showToastForUnexpectedErrorInTheApp ();
                return;
            }

            switch (action) {
                // Braintree success and both Braintree error statuses all close this screen. Any
                // other action has no effect.
                case "BraintreeOK":
                case "BRAINTREE_TASK_STATUS_400_401":
                case "BRAINTREE_TASK_STATUS_409":
                    finish();
                    break;
            }
        }
    }

    private class QrCodeActivityBrReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction ();
            // Unlike the summary receiver, this one also closes the screen when the action is
            // missing.
            if (action == null) {
                showToastForUnexpectedErrorInTheApp ();
                finish ();
                return;
            }

            switch (action) {
                case "qrCodeOk":
                    caseQRCodeOk(context, intent);
                    break;
                // Each non-success status is re-broadcast under another action name, carrying all
                // the original extras. The 409 and 400/401 cases also close this screen, while 500
                // and the default case keep it open.
                case "QR_CODE_TASK_STATUS_409":
                    Intent in = new Intent ("409Flux");
                    in.putExtras (intent);
                    context.sendBroadcast (in);
                    finish ();
                    break;
                case "QR_CODE_TASK_STATUS_500":
                    in = new Intent ("server_error");
                    in.putExtras (intent);
                    context.sendBroadcast (in);
                    break;
                case "QR_CODE_TASK_STATUS_400_401":
                    in = new Intent ("HTTP_ERROR_400_OR_401");
                    in.putExtras (intent);
                    context.sendBroadcast (in);
                    finish ();
                    break;
                // Besides the explicit cases, QR_CODE_TASK_STATUS_UNEXPECTED is the only action
                // the filter lets through, so it is what lands here.
                default:
                    in = new Intent ("http_status_code_unexpected");
                    in.putExtras (intent);
                    context.sendBroadcast (in);
            }
        }

        void caseQRCodeOk(Context context, Intent qrCodeIntent) {
            Log.i(LOG_TAG, "caseQRCodeOk");
            Bundle bundle = qrCodeIntent.getExtras();
            if (bundle == null) {
                showToastForUnexpectedErrorInTheApp ();
                return;
            }

            // "SELECTED_QR_CODE_AMOUNT" is read from this same bundle later. getLong returns 0
            // when that key is absent.
            String responseBody = bundle.getString("response_body");
            Log.i(LOG_TAG, "responseBody: " + responseBody);
            QrCodeResponseDTO response;
            try {
                Gson gson = new Gson();
                response = gson.fromJson(responseBody, QrCodeResponseDTO.class);
            } catch (JsonSyntaxException e) {
                e.printStackTrace ();
                showToastForUnexpectedErrorInTheApp ();
                return;
            }

            // An empty error string means the recharge succeeded. Any other text routes through
            // the numeric error code instead.
            if (response.getError().isEmpty()) {    // recharge success
                qrCodeRedeemed(response, bundle.getLong("SELECTED_QR_CODE_AMOUNT"));
            } else {     // recharge failed: there was a server error
                qrCodeRechargeFailed(context, qrCodeIntent, response.getErrorCode());
            }
        }

        void qrCodeRedeemed(QrCodeResponseDTO response, long myItemPrice)  {
            int accountNumber = response.getWalletInfo().getAccountNumber();
            int balance = response.getWalletInfo().getBalance();
            String devicePacketV1 = response.getDevicePacketV1();
            String devicePacketV2 = response.getDevicePacketV2();

            // The wallet comes from the account number in the response, not from activeWallet. An
            // unknown account stops the flow before anything is written.
            Wallet wallet = dbManager.findWalletById(accountNumber);
            if (wallet == null) {
                showToastForUnexpectedErrorInTheApp ();
                return;
            }

            // The device packets and the server balance are stored on the wallet before the local
            // transaction record is written.
            dbManager.refreshWallet(accountNumber, devicePacketV1, devicePacketV2, balance);
            long timestamp = System.currentTimeMillis();
            Log.i(LOG_TAG, "salvo cosi myItemPrice: " + myItemPrice);

            // Builds a QR recharge record: id -1, the current time, merchant and location taken
            // from the stored wallet, the selected amount, the server balance and devicePacketV2.
            // The remaining numeric fields are zero and one string is empty.
            Transazione transazione = new Transazione(-1, accountNumber, SelfBlueTransactionType.RICARICA_QRCODE.getValue(), 0,
                    timestamp, wallet.getMerchantId(), 0, myItemPrice, 0L,
                    wallet.getLocationCode(), 0, balance, "", devicePacketV2, 0L);

            dbManager.insertTempTransaction(transazione);
            showAlertDialog(getString(R.string.walletRechargeDone), getString(android.R.string.ok), null);
            // The balance view is updated straight from the server balance. activeWallet itself is
            // not refreshed here; it is reloaded in onRestart.
            String balanceToShow = Util.formatToStringAmount(balance, wallet.getDecimalPlaces(), wallet.getCurrency());
            AppCompatTextView balanceTv = findViewById (R.id.activity_summary_balance);
            Util.shrinkCurrencySymbolAndSetInTextView(balanceTv, balanceToShow);
        }

        void qrCodeRechargeFailed(Context context, Intent intent, int errorCode) {
            // Codes 201 to 205 only show a toast and keep the screen open. Code 206 is re-sent as
            // QR_CODE_TASK_STATUS_409, restricted to this app's package, and the screen then
            // closes. That action is also listed in this receiver's own filter.
            switch (errorCode) {
                case 201:       // voucher already used
                    ToastManager.showCustomToast(R.string.used_recharge, SummaryActivity.this);
                    break;
                case 202:       // limit exceeded
                    ToastManager.showCustomToast(R.string.exceeds_limit, SummaryActivity.this);
                    break;
                case 203:       // voucher expired
                    ToastManager.showCustomToast(R.string.expired_recharge, SummaryActivity.this);
                    break;
                case 204:       // voucher wrong/invalid
                    ToastManager.showCustomToast(R.string.invalid_recharge, SummaryActivity.this);
                    break;
                case 205:       // wrong merchant ID
                    ToastManager.showCustomToast(R.string.wrong_merchant, SummaryActivity.this);
                    break;
                case 206:
                    Intent broadcastIntent = new Intent ("QR_CODE_TASK_STATUS_409");
                    broadcastIntent.putExtras (intent);
                    broadcastIntent.setPackage(context.getPackageName());
                    context.sendBroadcast(broadcastIntent);
                    finish();
                    break;
                default:
                    // Any other error code is re-sent as QR_CODE_TASK_STATUS_UNEXPECTED, also
                    // within the package, and the screen stays open.
                    broadcastIntent = new Intent("QR_CODE_TASK_STATUS_UNEXPECTED");
                    broadcastIntent.putExtras(intent);
                    broadcastIntent.setPackage(context.getPackageName());
                    context.sendBroadcast(broadcastIntent);
            }
        }
    }

    /**
     * These actions must match the cases in SummaryActivityBrReceiver. An action added in only one
     * of the two places is either never received or received and ignored.
     */
    private IntentFilter getSummaryActivityIntentFilter () {
        IntentFilter intentFilter = new IntentFilter();
        List<String> codes = Arrays.asList(  "BraintreeOK",
                "BRAINTREE_TASK_STATUS_400_401",
                "BRAINTREE_TASK_STATUS_409" );

        for (String code: codes)
            intentFilter.addAction (code);
        return intentFilter;
    }

    private IntentFilter getQrCodeTaskIntentFilter() {
        IntentFilter intentFilter = new IntentFilter();
        // The switch in QrCodeActivityBrReceiver names four of these five actions.
        // QR_CODE_TASK_STATUS_UNEXPECTED reaches its default branch.
        List <String> codes = Arrays.asList ("qrCodeOk", "QR_CODE_TASK_STATUS_400_401", "QR_CODE_TASK_STATUS_409",
                "QR_CODE_TASK_STATUS_500", "QR_CODE_TASK_STATUS_UNEXPECTED");
        for(String code: codes)
            intentFilter.addAction (code);
        return intentFilter;
    }

    /**
     * Shared by the card and QR buttons when transactions are pending.
     */
    private void showPendingTransactionsDialog() {
        showAlertDialog(getString(R.string.pending_transactions_message), getString(android.R.string.ok), null);
    }

    /**
     * Logs the call and shows the generic unexpected-error toast. The receivers call it for
     * missing actions, missing extras, bad JSON or an unknown wallet.
     */
    private void showToastForUnexpectedErrorInTheApp() {
        Log.i(LOG_TAG, "showToastForUnexpectedErrorInTheApp()");
        ToastManager.showCustomToast (R.string.unexpected_exception, this);
    }
}
