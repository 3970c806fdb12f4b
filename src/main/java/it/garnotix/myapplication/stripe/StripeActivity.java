/*
 * Runs a wallet recharge paid by card through the Stripe SDK. Startup is a chain: onCreate loads
 * the wallet and stored credentials, fetches the allowed recharge amounts, then a publishable key,
 * and only then builds the Stripe customer session and payment session. Once a card and an amount
 * are chosen, the recharge button asks the server for a payment intent. It records a pending
 * transaction locally, confirms with Stripe when extra authentication is needed, and finalizes
 * through StripeUtil, whose wallet update callback refreshes the local wallet. Every asynchronous
 * step is preceded by lockUserInterface and followed by safelyUnlockUserInterface, which enables
 * only what the current session state allows.
 */
package it.garnotix.myapplication.stripe;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;

import com.google.gson.Gson;
import com.stripe.android.ApiResultCallback;
import com.stripe.android.CustomerSession;
import com.stripe.android.PaymentConfiguration;
import com.stripe.android.PaymentIntentResult;
import com.stripe.android.PaymentSession;
import com.stripe.android.PaymentSessionConfig;
import com.stripe.android.PaymentSessionData;
import com.stripe.android.Stripe;
import com.stripe.android.StripeIntentResult;
import com.stripe.android.model.ConfirmPaymentIntentParams;
import com.stripe.android.model.PaymentMethod;
import com.stripe.android.view.BillingAddressFields;

import it.garnotix.ble.core.access_packet.SelfBlueTransactionType;
import it.garnotix.myapplication.R;
import it.garnotix.myapplication.braintree.RechargeSizesTask;
import it.garnotix.myapplication.braintree.RechargeSizesTaskParameters;
import it.garnotix.myapplication.braintree.RechargeSizesTaskResponder;
import it.garnotix.myapplication.dialogs_util.ActivityWithDialogs;
import it.garnotix.myapplication.dto.GetStripeClientSecretResponseDTO;
import it.garnotix.myapplication.dto.PublishableKeyResponseDTO;
import it.garnotix.myapplication.dto.RechargeSizesResponseDTO;
import it.garnotix.myapplication.dto.StripeUpdateWalletResponseDTO;
import it.garnotix.myapplication.network.HttpAsyncTaskParametersBuilder;
import it.garnotix.myapplication.util.PaymentActivitiesUtil;
import it.garnotix.myapplication.util.ToastManager;
import it.garnotix.myapplication.util.Util;
import it.garnotix.self_db.DBManager;
import it.garnotix.self_db.model.StripePendingTransaction;
import it.garnotix.self_db.model.Transazione;
import it.garnotix.self_db.model.Wallet;

import java.util.Collections;
import java.util.Date;

/**
 * Serves as the callback target for each network task and for StripeUtil, so every step of the
 * recharge chain reports back to one of the overridden methods below.
 */
public class StripeActivity extends ActivityWithDialogs
        implements RechargeSizesTaskResponder,
        PublishableKeyTaskCallback, GetStripeClientSecretTaskCallback, StripeUpdateWalletTaskCallback, StripeUtilCallback {

    private final static String LOG_TAG = "StripeActivity";
    /**
     * onActivityResult checks this code first, so the cards screen result never reaches the
     * payment session or the Stripe result handler.
     */
    private final static int STRIPE_CARDS_REQUEST_CODE = 0;
    /**
     * Tasks are created and started through post on the main looper, so they are always launched
     * from the UI thread, whatever thread calls startPayment or getRechargeSizes.
     */
    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    private DBManager dbManager;
    /**
     * Replaced in onCreate with the stored token before any request is made; if no token is stored
     * the activity finishes before using it.
     */
    private String accessToken = "dummy";
    /**
     * Whole recharge amount parsed from the spinner text in safelyUnlockUserInterface. It is read
     * when the payment intent is requested, stored in the pending transaction, and scaled by the
     * wallet's decimal places for the local transaction.
     */
    private int selectedAmount = 0;
    /**
     * Created only when the publishable key arrives; while it is null, onActivityResult ignores
     * Stripe results.
     */
    private Stripe stripe = null;
    private SelfBlueEphemeralKeyProvider ephemeralKeyProvider;
    /**
     * Null until the publishable key arrives, and safelyUnlockUserInterface keeps the card buttons
     * inactive while it is null.
     */
    private PaymentSession paymentSession = null;
    /**
     * Latest data pushed by PaymentSessionListener; the recharge button is enabled only when it
     * exists and reports it is ready to charge.
     */
    PaymentSessionData paymentSessionData = null;
    /**
     * Loaded from the database using the "accountId" intent extra; its id is also used as the
     * Stripe customer id and in every server request.
     */
    private Wallet currentWallet;
    private String mobileUid = "dummy";

    private ProgressBar progressBar;
    private AppCompatTextView hintTextView;
    private AppCompatSpinner rechargeAmountsSpinner;
    private AppCompatTextView paymentMethodText;
    private AppCompatImageView addPaymentMethodButton;
    private AppCompatImageView removePaymentMethodButton;
    private AppCompatButton rechargeButton;

    // distingue il primo onResume (subito dopo onCreate), che non deve sbloccare l'interfaccia,
    // da quelli successivi
    boolean isFirstOnResume = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.i(LOG_TAG, "onCreate()");

        setContentView(R.layout.activity_stripe_selfblue);

        progressBar = findViewById(R.id.activity_store_pBar);
        hintTextView = findViewById(R.id.activity_store_txtLegend);
        rechargeAmountsSpinner = findViewById(R.id.activity_store_spinner);
        paymentMethodText = findViewById(R.id.activity_stripe_payment_method_description);
        addPaymentMethodButton = findViewById(R.id.activity_stripe_payment_method_button);
        removePaymentMethodButton = findViewById(R.id.activity_stripe_delete_payment_method_button);
        rechargeButton = findViewById(R.id.activity_store_recharge_button);

        // di default lo spinner contiene solo la stringa "- - -"
        String[] currencyValues = new String[]{"- - -"};
        // The "- - -" entry is also the value safelyUnlockUserInterface compares against, so the
        // recharge button stays disabled until real amounts replace this adapter.
        ArrayAdapter<String> initialAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, currencyValues);
        rechargeAmountsSpinner.setAdapter(initialAdapter);

        AppCompatTextView currentMerchantText = findViewById(R.id.activity_store_merchant);
        AppCompatTextView currentCurrencyText = findViewById(R.id.activity_store_txt_currency);

        dbManager = DBManager.getInstance(this);

        SharedPreferences sharedPreferences = this.getSharedPreferences("myPreferences", MODE_PRIVATE);

        // A missing extra yields 0, which the check below treats as invalid.
        int walletId = getIntent().getIntExtra("accountId", 0);
        currentWallet = dbManager.findWalletById(walletId);

        String tempMobileUid = Util.getStoredMobileUid(sharedPreferences);
        String tempAccessToken = Util.getStoredAccessToken(sharedPreferences);

        // Any missing piece shows a generic error toast and closes the screen. The return skips
        // the rest of setup, so no request is started.
        if (walletId == 0 || currentWallet == null || tempMobileUid == null || tempAccessToken == null) {
            ToastManager.showCustomToastForUnexpectedException(LOG_TAG, this);
            Log.e(LOG_TAG, "Error: walletId == 0 || currentWallet == null || mobileUid == null || tempAccessToken == null");
            finish();
            return;
        }

        // questi valori sono comuni a più di un'operazione, quindi dichiaro dei campi privati per salvarli
        mobileUid = tempMobileUid;
        accessToken = tempAccessToken;

        currentMerchantText.setText(currentWallet.getName());
        // The "LAV" currency shows a coffee cup glyph instead of a currency code.
        if (currentWallet.getCurrency().equals("LAV"))
            currentCurrencyText.setText("☕");
        else
            currentCurrencyText.setText(currentWallet.getCurrencyCode());

        // Locked before the first request. The first onResume does not unlock, so the screen stays
        // locked until the payment session reports its data.
        lockUserInterface();
        getRechargeSizes();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Later resumes, for example after returning from card selection, re-enable the controls
        // according to the current session state.
        if (!isFirstOnResume) {
            safelyUnlockUserInterface();
        } else {
            isFirstOnResume = false;
        }
    }

    @Override
    protected void onDestroy() {
        // The provider exists only if the publishable key arrived, hence the null check.
        if (ephemeralKeyProvider != null) {
            ephemeralKeyProvider.destroy();
        }

        // CustomerSession is process-wide in the SDK, so it is ended here to avoid outliving this
        // screen.
        CustomerSession.endCustomerSession();

        stripe = null;

        // dbManager can be null only after this method has already run once.
        if (dbManager != null) {
            dbManager.closeDB(this);
            dbManager = null;
        }

        Log.i(LOG_TAG, "onDestroy()");
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // After the cards screen returns RESULT_OK the payment session is rebuilt so its card data
        // is reloaded. Any other result only unlocks the interface.
        if (requestCode == STRIPE_CARDS_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                executePaymentSessionFlow();
            } else {
                safelyUnlockUserInterface();
            }
            return;
        }

        // Remaining results come from Stripe's payment method selection or from confirmPayment
        // authentication, and both need a live session, SDK instance and data.
        if (paymentSession == null || stripe == null || data == null) {
            Log.e(LOG_TAG, "Errore in onActivityResult: paymentSession == null || stripe == null || data == null");
            return;
        }

        // Lets the session pick up a newly selected payment method, which reaches
        // PaymentSessionListener.onPaymentSessionDataChanged.
        paymentSession.handlePaymentData(requestCode, resultCode, data);

        // Returns whether the result belonged to a payment intent confirmation. If so, the
        // callback continues with processStripeIntentResult on success or processError on failure.
        boolean isPaymentIntentResult = stripe.onPaymentResult(requestCode, data, new ApiResultCallback<PaymentIntentResult>() {
            @Override
            public void onSuccess(PaymentIntentResult result) {
                Log.i(LOG_TAG, "Stripe.onPaymentResult.onSuccess()");
                processStripeIntentResult(result);
            }

            @Override
            public void onError(Exception e) {
                Log.e(LOG_TAG, "Errore: Stripe.onPaymentResult.onError(): " + e.getMessage());
                processError();
            }
        });

        Log.i(LOG_TAG,
                String.format("onActivityResult: requestCode = %d, resultCode = %d, isPaymentIntentResult = %s",
                        requestCode,
                        resultCode,
                        isPaymentIntentResult));
    }

    /**
     * Controls are not disabled but have their click listeners removed and grey icons set, so taps
     * do nothing until safelyUnlockUserInterface reattaches listeners.
     */
    public void lockUserInterface() {

        addPaymentMethodButton.setOnClickListener(null);
        removePaymentMethodButton.setOnClickListener(null);
        rechargeButton.setOnClickListener(null);
        rechargeAmountsSpinner.setEnabled(false);

        addPaymentMethodButton.setImageResource(R.drawable.ic_add);
        removePaymentMethodButton.setImageResource(R.drawable.ic_remove);
        rechargeButton.setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.background_disabled_button));

        hintTextView.setText(R.string.getBToken);
        progressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Re-enables in steps. The spinner is always enabled, the card buttons only once a payment
     * session exists, and the recharge button only when a real amount is selected and the session
     * is ready to charge.
     */
    private void safelyUnlockUserInterface() {

        hideProgressBarAndResetHint();

        rechargeAmountsSpinner.setEnabled(true);

        // paymentSession è disponibile solo dopo l'inizializzazione della sessione di pagamento
        if (paymentSession == null) {
            return;
        }

        addPaymentMethodButton.setImageResource(R.drawable.ic_add_primary);
        removePaymentMethodButton.setImageResource(R.drawable.ic_remove_primary);

        addPaymentMethodButton.setOnClickListener(new PaymentMethodClickListener());
        removePaymentMethodButton.setOnClickListener(new RemovePaymentMethodClickListener());

        String selectedAmountString = rechargeAmountsSpinner.getSelectedItem().toString();

        // il bottone di ricarica deve essere abilitato se e solo se viene selezionato un importo
        // diverso da "- - -" e se la sessione di pagamento è pronta per l'addebito
        if (selectedAmountString.equals("- - -") || paymentSessionData == null || !paymentSessionData.isPaymentReadyToCharge()) {
            rechargeButton.setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.background_disabled_button));
            rechargeButton.setOnClickListener(null);
            return;
        }

        // For example a selected entry "10" gives selectedAmount 10, which the next payment
        // request will use.
        selectedAmount = Integer.parseInt(selectedAmountString);
        rechargeButton.setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.background_primary_color));

        // The enabled background is set before this check, but a click handler is attached only
        // when the session has a payment method with an id.
        if (paymentSessionData != null
                && paymentSessionData.getPaymentMethod() != null
                && paymentSessionData.getPaymentMethod().id != null) {
            rechargeButton.setOnClickListener(new PaymentButtonListener(paymentSessionData.getPaymentMethod().id));
        }


    }

    /**
     * INVISIBLE keeps the bar's layout space, so the screen does not shift between locked and
     * unlocked states.
     */
    private void hideProgressBarAndResetHint() {
        hintTextView.setText(null);
        progressBar.setVisibility(View.INVISIBLE);
    }

    /**
     * Turns an error code from the server or from the payment session into a dialog. A null code
     * ends in the generic exception dialog and finish. Codes 130, 127 and 103 let the user try
     * again. Code 108 goes to Util.showAlertFor409DeleteDataAndExit. Every other listed or unknown
     * code closes the screen after OK.
     */
    private void manageErrorCode(Integer errorCode) {

        Log.e(LOG_TAG, "Error code = " + errorCode);

        if (errorCode == null) {
            Util.asyncTaskExecutedWithException(this, new NullPointerException("errorCode = null"), (dialog, which) -> finish());
            return;
        }

        // The Integer is unboxed here; null was handled above, so unboxing cannot throw.
        switch (errorCode) {
            case 131:
                showAlertAndFinishActivity(getString(R.string.firebase_recharge_used));
                break;
            case 126:
                showAlertAndFinishActivity(getString(R.string.braintree_bad_gateway));
                break;
            case 130:
                showAlertAndStartNewPayment(getString(R.string.recharge_canceled_warning));
                break;
            case 129:
                showAlertAndFinishActivity(getString(R.string.satispay_recharge_id_not_found));
                break;
            case 132:
                showAlertAndFinishActivity(getString(R.string.satispay_115_affaire));
                break;
            case 128:
                showAlertAndFinishActivity(getString(R.string.satispay_payment_error));
                break;
            case 133:
                showAlertAndFinishActivity(getString(R.string.satispay_payment_error));
                break;
            case 127:
                showAlertAndStartNewPayment(getString(R.string.stripe_payment_declined));
                break;
            case 103:
                showAlertAndStartNewPayment(getString(R.string.recharge_exceeds_limit));
                break;
            case 105:
                showAlertAndFinishActivity(getString(R.string.merchantNotEnabled));
                break;
            case 106:
                showAlertAndFinishActivity(getString(R.string.walletNotFound));
                break;
            case 108:
                Util.showAlertFor409DeleteDataAndExit(this, dbManager);
                break;
            default:
                Log.e(LOG_TAG, "Error code non previsto: " + errorCode);
                showAlertAndFinishActivity(getString(R.string.unexpected_error));
        }
    }

    /**
     * Closes the screen only when the user presses OK.
     */
    private void showAlertAndFinishActivity(String alertMessage) {

        hideProgressBarAndResetHint();

        showAlertDialog(
                alertMessage,
                getString(android.R.string.ok),
                (dialog, which) -> {
                    finish();
                });
    }

    /**
     * Keeps the payment session and chosen card, so pressing OK returns to a screen ready for a
     * new attempt.
     */
    private void showAlertAndStartNewPayment(String alertMessage) {

        hideProgressBarAndResetHint();

        showAlertDialog(
                alertMessage,
                getString(android.R.string.ok),
                (dialog, which) -> {
                    safelyUnlockUserInterface();
                });
    }

    /**
     * Order matters: PaymentConfiguration and CustomerSession must be set up before a
     * PaymentSession is created, because the session relies on both.
     */
    private void executeCustomerSessionAndPaymentSessionFlow(String publishableKey) {
        this.stripe = new Stripe(this, publishableKey);

        // configura il SDK con la publishableKey e inizializza la CustomerSession con l'id del wallet
        PaymentConfiguration.init(this, publishableKey);
        // The wallet id doubles as the customer id the ephemeral key provider sends with the
        // access token.
        int customerId = currentWallet.getId();

        ephemeralKeyProvider = new SelfBlueEphemeralKeyProvider(customerId, accessToken);
        CustomerSession.initCustomerSession(this, ephemeralKeyProvider);

        executePaymentSessionFlow();
    }

    /**
     * Runs at first setup and again after the cards screen returns RESULT_OK. Each call replaces
     * paymentSession, and its new listener's first data callback unlocks the interface.
     */
    private void executePaymentSessionFlow() {
        // crea la PaymentSession: solo carte, senza spedizione e con il solo CAP come campo di indirizzo
        PaymentSessionConfig paymentSessionConfig = createPaymentSessionConfig();

        this.paymentSession = new PaymentSession(this, paymentSessionConfig);

        // registra un listener in Payment Session
        this.paymentSession.init(new PaymentSessionListener());
    }

    private PaymentSessionConfig createPaymentSessionConfig() {
        return new PaymentSessionConfig.Builder()
                .setShippingInfoRequired(false)
                .setShippingMethodsRequired(false)
                .setBillingAddressFields(BillingAddressFields.PostalCode)
                .setPaymentMethodTypes(Collections.singletonList(PaymentMethod.Type.Card))
                .build();
    }

    /**
     * Passes the method id both to the request and to the task, which hands it back to
     * getPaymentIntentSuccess for a possible confirmPayment.
     */
    private void startPayment(String paymentMethodId) {

        uiHandler.post(
                () -> {
                    HttpAsyncTaskParametersBuilder params = new GetStripeClientSecretTaskParameters(
                            accessToken,
                            mobileUid,
                            paymentMethodId,
                            currentWallet.getId(),
                            selectedAmount);

                    new GetStripeClientSecretTask(StripeActivity.this, paymentMethodId)
                            .execute(params);
                });
    }

    /**
     * Handles the outcome of a Stripe authentication started by confirmPayment, updating the local
     * pending row before telling the server the final status.
     */
    private void processStripeIntentResult(PaymentIntentResult paymentIntentResult) {

        Log.i(LOG_TAG, "processStripeIntentResult()");

        // The outcome is mapped to the status string stored locally and sent on finalize. Failed and
        // timed-out outcomes both count as failed, and any other value stays "unknown".
        String paymentStatus = "unknown";
        int outcome = paymentIntentResult.getOutcome();
        switch (outcome) {
            case StripeIntentResult.Outcome.SUCCEEDED:
                paymentStatus = "succeeded";
                break;
            case StripeIntentResult.Outcome.FAILED:
                paymentStatus = "failed";
                break;
            case StripeIntentResult.Outcome.CANCELED:
                paymentStatus = "canceled";
                break;
            case StripeIntentResult.Outcome.TIMEDOUT:
                paymentStatus = "failed";
                break;
            default:
        }

        // Without an intent id no local row can be matched or finalized, so the flow stops here
        // and the interface stays locked.
        if (paymentIntentResult.getIntent().getId() == null) {
            Log.e(LOG_TAG, "Errore: paymentIntentResult.getIntent().getId() == null");
            return;
        }

        // If the local update fails, finalization is skipped entirely.
        try {
            dbManager.updateStripeTransactionByRechargeId(
                    paymentIntentResult.getIntent().getId(),
                    paymentStatus,
                    currentWallet.getId()
            );
        } catch (Exception e) {
            Log.e(LOG_TAG, "Errore: " + e.getMessage());
            return;
        }

        // Tells the payment session the charge is done before finalizing.
        paymentSession.onCompleted();

        // Sends the intent id and mapped status to the server. This activity is passed as the
        // callback that receives the result.
        StripeUtil.finalizePayment(
                uiHandler,
                this,
                paymentIntentResult.getIntent().getId(),
                paymentStatus,
                accessToken,
                mobileUid,
                currentWallet.getId());
    }

    /**
     * On a failed Stripe result no intent is available. The latest Stripe transaction of this
     * wallet is therefore marked failed, then read back to obtain the payment id and status to
     * finalize.
     */
    private void processError() {

        try {
            dbManager.updateLastStripeTransaction("failed", currentWallet.getId());
        } catch (Exception e) {
            Log.e(LOG_TAG, "Errore: " + e.getMessage());
            return;
        }

        paymentSession.onCompleted();

        StripePendingTransaction pendingTransaction = dbManager.findLastStripePendingTransaction(currentWallet.getId());
        // Null when no pending row exists for this wallet, for example if the insert in
        // getPaymentIntentSuccess failed; the screen then closes with a generic error.
        if (pendingTransaction == null) {
            Log.e(LOG_TAG, "Errore in processError(): pendingTransaction == null");
            showAlertAndFinishActivity(getString(R.string.unexpected_error));
            return;
        }

        StripeUtil.finalizePayment(
                uiHandler,
                this,
                pendingTransaction.getPaymentId(),
                pendingTransaction.getPaymentStatus(),
                accessToken,
                mobileUid,
                currentWallet.getId());
    }

    private void getRechargeSizes() {

        final String GET_RECHARGE_SIZES_PATH = "/braintree/v1/recharges/merchant/%s";

        // The wallet's merchant id fills the %s in the path.
        String url = String.format(
                "https://vending.example" + GET_RECHARGE_SIZES_PATH,
                currentWallet.getMerchantId());

        // First step of the startup chain; syncComplete also calls it, which restarts the whole
        // chain.
        uiHandler.post(
                () -> {
                    HttpAsyncTaskParametersBuilder params = new RechargeSizesTaskParameters(accessToken, url);
                    new RechargeSizesTask(StripeActivity.this)
                            .execute(params);
                });
    }


    @Override
    public void rechargeSizesTaskSucceeded(RechargeSizesResponseDTO rechargeSizesResponse) {

        Log.i(LOG_TAG, "rechargeSizesTaskSucceeded(), status = " + rechargeSizesResponse.getStatus());

        // Replaces the spinner's placeholder adapter with the server's amounts and installs
        // SelectedRechargeAmountListener.
        PaymentActivitiesUtil.rechargeSizesTasksSucceeded(
                this,
                LOG_TAG,
                rechargeAmountsSpinner,
                rechargeSizesResponse,
                new SelectedRechargeAmountListener()
        );

        // The publishable key is requested only after the amounts load, so the payment session is
        // never built before the spinner is filled.
        uiHandler.post(
                () -> new PublishableKeyTask(StripeActivity.this)
                        .execute(
                                new PublishableKeyTaskParameters(
                                        accessToken,
                                        currentWallet.getId())
                        )
        );
    }

    @Override
    public void rechargeSizesTaskStatusCode(int httpStatusCode) {
        Log.i(LOG_TAG, "RechargeSizesTask eseguito con http status code " + httpStatusCode);
        // Non-success HTTP codes use the shared handling in PaymentActivitiesUtil, which also
        // receives dbManager.
        PaymentActivitiesUtil.preliminaryTaskStatusCode(this, dbManager, httpStatusCode);
    }

    @Override
    public void rechargeSizesTaskException(Exception exception) {
        Log.e(LOG_TAG, "Errore: rechargeSizesTask fallito con eccezione: " + exception.getMessage());
        // The dialog's button closes the screen.
        Util.asyncTaskExecutedWithException(this, exception, (dialog, which) -> finish());
    }

    /**
     * Continues to the Stripe setup only with status "OK" and a non-null key. A null status or key
     * is treated as an exception, and any other status goes to manageErrorCode with the server's
     * error.
     */
    @Override
    public void publishableKeyTaskSuccess(PublishableKeyResponseDTO response) {

        Log.i(LOG_TAG, "PublishableKeyTask termina con successo (200)");

        if (response.getStatus() == null) {
            publishableKeyTaskFailedWithException(new NullPointerException("response.getStatus() = null"));
            return;
        }

        if (!response.getStatus().equals("OK")) {
            manageErrorCode(response.getError());
            return;
        }

        if (response.getPk() == null) {
            publishableKeyTaskFailedWithException(new NullPointerException("response.getPk() = null"));
            return;
        }

        executeCustomerSessionAndPaymentSessionFlow(response.getPk());
    }

    @Override
    public void publishableKeyTaskFailedWithHttpStatusCode(int httpStatusCode) {
        Log.i(LOG_TAG, "PublishableKeyTask eseguito con http status code " + httpStatusCode);
        PaymentActivitiesUtil.preliminaryTaskStatusCode(this, dbManager, httpStatusCode);
    }

    @Override
    public void publishableKeyTaskFailedWithException(Exception exception) {
        Log.e(LOG_TAG, "PublishableKeyTask fallisce con eccezione: " + exception.getMessage());
        Util.asyncTaskExecutedWithException(this, exception, (dialog, which) -> finish());
    }

    /**
     * Validates the server's reply, then stores a pending transaction. If requiresAction is true
     * the status is "requires_action" and Stripe authentication starts, with its result arriving
     * in onActivityResult. Otherwise the status is "succeeded" and the payment is finalized at
     * once.
     */
    @Override
    public void getPaymentIntentSuccess(GetStripeClientSecretResponseDTO response, String paymentMethodId) {

        Log.i(LOG_TAG, "getPaymentIntentSuccess()");

        if (!response.getStatus().equals("OK")) {
            manageErrorCode(response.getError());
            return;
        }

        if (response.getClientSecret() == null) {
            Log.e(LOG_TAG, "Errore: response.getClientSecret() = null");
            showAlertAndFinishActivity(getString(R.string.unexpected_error));
            return;
        }
        if (response.getPaymentId() == null) {
            Log.e(LOG_TAG, "Errore: response.getPaymentId() = null");
            showAlertAndFinishActivity(getString(R.string.unexpected_error));
            return;
        }
        if (response.requiresAction() == null) {
            Log.e(LOG_TAG, "Errore: response.requiresAction() = null");
            showAlertAndFinishActivity(getString(R.string.unexpected_error));
            return;
        }

        String newStatus = response.requiresAction() ? "requires_action" : "succeeded";

        // Stored fields: id 0, the wallet owner's user id, wallet id, server payment id, status,
        // the whole selected amount, and the creation time in milliseconds.
        StripePendingTransaction newTransaction = new StripePendingTransaction(
                0,
                currentWallet.getUserId().intValue(),
                currentWallet.getId(),
                response.getPaymentId(),
                newStatus,
                selectedAmount,
                new Date().getTime()
        );

        // A failed insert is only logged and the payment still proceeds, so later lookups by
        // payment id may find nothing.
        try {
            dbManager.insertStripePendingTransaction(newTransaction);
        } catch (Exception e) {
            Log.e(LOG_TAG, "Errore: " + e.getMessage());
        }

        if (response.requiresAction()) {

            ConfirmPaymentIntentParams confirmParams =
                    ConfirmPaymentIntentParams.createWithPaymentMethodId(
                            paymentMethodId,
                            response.getClientSecret()
                    );

            // Opens Stripe's authentication flow; the outcome arrives in onActivityResult.
            stripe.confirmPayment(this, confirmParams);
            return;
        }

        // No authentication is needed, so the session is completed and the server told the payment
        // succeeded.
        paymentSession.onCompleted();

        StripeUtil.finalizePayment(
                uiHandler,
                this,
                response.getPaymentId(),
                newStatus,
                accessToken,
                mobileUid,
                currentWallet.getId()
        );

    }

    @Override
    public void getPaymentIntentStatusCode(int httpStatusCode) {
        Log.i(LOG_TAG, "RechargeSizesTask eseguito con http status code " + httpStatusCode);
        PaymentActivitiesUtil.preliminaryTaskStatusCode(this, dbManager, httpStatusCode);
    }

    @Override
    public void getPaymentIntentException(Exception exception) {
        Log.e(LOG_TAG, "Errore: GetStripeClientSecretTask fallito con eccezione: " + exception.getMessage());
        Util.asyncTaskExecutedWithException(this, exception, (dialog, which) -> finish());
    }

    /**
     * Parses the server's wallet update. The pending row is removed on "OK" and for most errors,
     * but kept for errors 103 and 108. Errors then go to manageErrorCode. On success the local
     * wallet is refreshed, a temporary transaction is stored, and a confirmation closes the
     * screen.
     */
    @Override
    public void stripeUpdateWalletExecutedSuccessfully(String responseString, StripePendingTransaction pendingTransaction) {

        Log.i(LOG_TAG, "stripeUpdateWalletExecutedSuccessfully()");

        StripeUpdateWalletResponseDTO updateWalletResponse;
        try {
            // A JSON mapping failure is routed to the same path as a task exception.
            updateWalletResponse = new Gson().fromJson(responseString, StripeUpdateWalletResponseDTO.class);
        } catch (Exception e) {
            Log.e(LOG_TAG, "Errore: fallito mapping della response");
            stripeUpdateWalletFailedWithException(e);
            return;
        }

        if (updateWalletResponse.getStatus().equals("OK")) {

            try {
                dbManager.deleteStripePendingTransactionByPaymentId(pendingTransaction.getPaymentId(), currentWallet.getId());
            } catch (Exception e) {
                Log.e(LOG_TAG, "Errore: " + e.getMessage());
                // If the delete fails, the method returns before refreshing the wallet, so no
                // confirmation is shown.
                return;
            }
        } else {
            boolean transactionShouldBeDeleted = true;
            switch (updateWalletResponse.getError()) {
                case 103:
                case 108:
                    transactionShouldBeDeleted = false;
            }
            if (transactionShouldBeDeleted) {
                try {
                    dbManager.deleteStripePendingTransactionByPaymentId(pendingTransaction.getPaymentId(), currentWallet.getId());
                } catch (Exception e) {
                    Log.e(LOG_TAG, "Errore: " + e.getMessage());
                }
            }
        }

        if (!updateWalletResponse.getStatus().equals("OK")) {
            manageErrorCode(updateWalletResponse.getError());
            return;
        }

        // Writes the server's account number, both device packets and the new balance into the
        // local wallet.
        dbManager.refreshWallet(
                updateWalletResponse.getWalletInfo().getAccountNumber(),
                updateWalletResponse.getDevicePacketV1(),
                updateWalletResponse.getDevicePacketV2(),
                updateWalletResponse.getWalletInfo().getBalance()
        );

        Date nowDate = new Date();
        // Converts the whole amount to minor units; for example 10 with 2 decimal places gives 10
        // × 10^2 = 1000.
        long amountAbsoluteValue = (long) (selectedAmount * Math.pow(10, currentWallet.getDecimalPlaces()));

        // transazione temporanea locale costruita con i dati del wallet restituiti dal server
        Transazione tempTransaction = new Transazione(
                -1,
                updateWalletResponse.getWalletInfo().getAccountNumber(),
                SelfBlueTransactionType.RICARICA_BRAINTREE.getValue(),
                0,
                nowDate.getTime(),
                currentWallet.getMerchantId(),
                0,
                amountAbsoluteValue,
                0L,
                currentWallet.getLocationCode(),
                0,
                updateWalletResponse.getWalletInfo().getBalance(),
                "",
                updateWalletResponse.getDevicePacketV2(),
                0L
        );

        // On failure the method returns without the confirmation dialog, so the screen stays open
        // and locked.
        try {
            dbManager.insertTempTransaction(tempTransaction);
        } catch (Exception e) {
            Log.e(LOG_TAG, "Errore: " + e.getMessage());
            return;
        }

        // Closes the screen after the user confirms.
        showAlertAndFinishActivity(getString(R.string.walletRechargeDone));
    }

    @Override
    public void stripeUpdateWalletFailedWithHttpStatusCode(int httpStatusCode) {
        Log.i(LOG_TAG, "RechargeSizesTask eseguito con http status code " + httpStatusCode);
        PaymentActivitiesUtil.preliminaryTaskStatusCode(this, dbManager, httpStatusCode);
    }

    @Override
    public void stripeUpdateWalletFailedWithException(Exception exception) {
        Log.e(LOG_TAG, "Errore: StripeUpdateWalletTask fallito con eccezione: " + exception.getMessage());
        Util.asyncTaskExecutedWithException(this, exception, (dialog, which) -> finish());
    }

    /**
     * Restarts from the recharge amounts, which re-fetches the key and rebuilds both Stripe
     * sessions.
     */
    @Override
    public void syncComplete() {
        getRechargeSizes();
    }

    /**
     * Receives the payment session's state, which drives both the recharge button and the card
     * description.
     */
    private class PaymentSessionListener implements PaymentSession.PaymentSessionListener {

        @Override
        public void onPaymentSessionDataChanged(PaymentSessionData data) {

            // Stored before unlocking, because safelyUnlockUserInterface reads this field to
            // decide whether the recharge button is active.
            paymentSessionData = data;

            safelyUnlockUserInterface();

            PaymentMethod paymentMethod = data.getPaymentMethod();
            if (paymentMethod == null) {
                paymentMethodText.setText("");
                return;
            }

            // Shows the card brand's display name and last four digits through the
            // card_data_placeholder format, in upper case.
            paymentMethodText.setText(
                    getString(
                            R.string.card_data_placeholder,
                            paymentMethod.card.brand.getDisplayName(),
                            paymentMethod.card.last4
                    ).toUpperCase()
            );
        }

        @Override
        public void onError(int errorCode, String errorMessage) {

            Log.e(LOG_TAG, "PaymentSessionListener.onError(), errorCode = " + errorCode + ", errorMessage = " + errorMessage);

            manageErrorCode(errorCode);
        }

        /**
         * Progress is shown by lockUserInterface instead of this callback.
         */
        @Override
        public void onCommunicatingStateChanged(boolean isCommunicating) {
        }
    }

    private class PaymentMethodClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {

            // When the finish-activities developer option is on, the user is offered the developer
            // settings screen and card selection is not opened.
            if (Util.isFinishActivitiesOptionEnabled(StripeActivity.this)) {
                showAlertDialog(getString(R.string.disable_developer_options),
                        getString(android.R.string.yes),
                        getString(android.R.string.no),
                        (dialog, which) -> Util.showDeveloperOptionsScreen(StripeActivity.this),
                        null);
                return;
            }

            lockUserInterface();

            // Opens Stripe's selection screen with no preselected method; its result reaches
            // onActivityResult and then handlePaymentData.
            paymentSession.presentPaymentMethodSelection(null);
        }
    }

    private class RemovePaymentMethodClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {

            lockUserInterface();

            // Its result comes back under STRIPE_CARDS_REQUEST_CODE and rebuilds the session on
            // RESULT_OK.
            Intent cardsIntent = new Intent(StripeActivity.this, StripeCardsActivity.class);
            StripeActivity.this.startActivityForResult(cardsIntent, STRIPE_CARDS_REQUEST_CODE);
        }
    }

    /**
     * Holds the method id that was current when safelyUnlockUserInterface created this listener.
     */
    private class PaymentButtonListener implements View.OnClickListener {

        private final String paymentMethodId;

        PaymentButtonListener(String paymentMethodId) {
            this.paymentMethodId = paymentMethodId;
        }

        @Override
        public void onClick(View v) {

            // Locking first removes this listener, so further taps cannot start a second request
            // while one is in progress.
            StripeActivity.this.lockUserInterface();
            StripeActivity.this.startPayment(paymentMethodId);
        }
    }

    /**
     * Each selection re-runs safelyUnlockUserInterface, which updates selectedAmount and the
     * recharge button's state.
     */
    private class SelectedRechargeAmountListener implements AdapterView.OnItemSelectedListener {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            safelyUnlockUserInterface();
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    }
}
