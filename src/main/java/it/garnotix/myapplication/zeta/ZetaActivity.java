/*
 * Runs a wallet top-up. It loads the wallet named by the launching intent, asks the server which
 * amounts are allowed, lets the user pick one, and starts a checkout whose redirect page opens in
 * an embedded WebView. The WebView client watches finished page URLs, and a success marker
 * triggers a balance request whose answer refreshes the stored wallet and records a transaction.
 * Each network task reports back through the public callback methods, which share the access
 * token, the wallet, the chosen amount string and the back-button flag. A preference flag marks a
 * started checkout and is reset to false whenever the activity is destroyed.
 */
package it.garnotix.myapplication.zeta;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;

import it.garnotix.ble.core.access_packet.SelfBlueTransactionType;
import it.garnotix.myapplication.R;
import it.garnotix.myapplication.braintree.RechargeSizesTask;
import it.garnotix.myapplication.braintree.RechargeSizesTaskParameters;
import it.garnotix.myapplication.braintree.RechargeSizesTaskResponder;
import it.garnotix.myapplication.dialogs_util.ActivityWithDialogs;
import it.garnotix.myapplication.dto.RechargeSizesResponseDTO;
import it.garnotix.myapplication.dto.WalletInfo;
import it.garnotix.myapplication.util.PaymentActivitiesUtil;
import it.garnotix.myapplication.util.ToastManager;
import it.garnotix.myapplication.util.Util;
import it.garnotix.self_db.DBManager;
import it.garnotix.self_db.model.Transazione;
import it.garnotix.self_db.model.Wallet;

import java.net.HttpURLConnection;
import java.util.Date;

public class ZetaActivity extends ActivityWithDialogs implements RechargeSizesTaskResponder {

    private static final String LOG_TAG = "ZetaActivity";
    /**
     * Text of the single placeholder item the spinner starts with; while it is selected the
     * recharge button stays disabled, so a real amount must never have this exact text.
     */
    private static final String NO_AMOUNT_SELECTED = "- - -";

    private ToastManager toastManager = new ToastManager();
    /**
     * False while the payment WebView is showing, and onBackPressed then shows a warning toast
     * instead of leaving; it is set back to true by the failure page and by balance-task HTTP
     * errors or exceptions.
     */
    private boolean backButtonEnabled = true;
    private String accessToken;
    private Wallet currentWallet;
    private AppCompatSpinner rechargeSizesSpinner;
    /**
     * Spinner text of the chosen amount; sent unchanged as the checkout amount and later parsed as
     * a whole number to build the stored transaction.
     */
    private String selectedAmountString;
    private AppCompatButton rechargeButton;
    private DBManager dbManager;
    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_zeta);

        progressBar = findViewById(R.id.activity_zeta_progress_bar);
        progressBar.setVisibility(View.GONE);

        AppCompatTextView txtLegend = findViewById(R.id.activity_zeta_txtLegend);
        txtLegend.setVisibility(View.INVISIBLE);            // esiste ma è nascosto

        rechargeSizesSpinner = findViewById(R.id.activity_zeta_spinner);
        rechargeButton = findViewById(R.id.activity_zeta_btn_recharge);

        //SET DUMMY ARRAY
        String[] placeholderItems = new String[1];
        placeholderItems[0] = NO_AMOUNT_SELECTED;
        // The spinner starts disabled with only the placeholder, until rechargeSizesTaskSucceeded
        // enables it and hands it to PaymentActivitiesUtil with the server's response.
        final ArrayAdapter adapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, placeholderItems);
        rechargeSizesSpinner.setAdapter(adapter);
        disableRechargeSpinner();

        AppCompatTextView txtCurrency = findViewById(R.id.activity_zeta_txt_currency);

        dbManager = DBManager.getInstance(this);

        //RECUPERO IL WALLET
        int walletId = getIntent().getIntExtra("accountId", 0);
        // A missing extra yields id 0; if no wallet matches, the activity reports an unexpected
        // error and finishes before the token and labels are set, so later code can rely on
        // currentWallet being non-null.
        currentWallet = dbManager.findWalletById(walletId);

        if (currentWallet == null) {
            // errore!
            Log.e(LOG_TAG, String.format("Error: wallet with id %d is null", walletId));
            ToastManager.showCustomToastForUnexpectedException(LOG_TAG, this);
            finish();
            return;
        }

        //ACCESS TOKEN DALLE PREFERENCES
        SharedPreferences prefs = getSharedPreferences("myPreferences", MODE_PRIVATE);
        accessToken = Util.getStoredAccessToken(prefs);

        AppCompatTextView txtMerchant = findViewById(R.id.activity_zeta_merchant);
        txtMerchant.setText(currentWallet.getName());

        // Only the LAV currency gets a fixed symbol; every other wallet shows its currency code.
        if (currentWallet.getCurrency().equals("LAV")) {
            txtCurrency.setText("\u2615");
        } else {
            txtCurrency.setText(currentWallet.getCurrencyCode());
        }

        // The bar stays visible until one of the three rechargeSizes callbacks hides it.
        showProgressBar();

        //INIZIO IL TASK PER LA RICHIESTA DEGLI IMPORTI DI CUI MI POSSO RICARICARE
        String urlRechargeSizes = String.format("https://payments.example/braintree/v1/recharges/merchant/%s", currentWallet.getMerchantId() + "");

        // Posting to the main looper starts the task on the main thread after onCreate has
        // returned.
        final Handler hRecharger = new Handler(Looper.getMainLooper());
        hRecharger.post(() -> new RechargeSizesTask(ZetaActivity.this).execute(new RechargeSizesTaskParameters(accessToken, urlRechargeSizes)));
    }

    @Override
    protected void onDestroy() {
        SharedPreferences prefs = getSharedPreferences("myPreferences", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // Resets the flag set by zetaCheckoutTaskSucceeded whenever the activity goes away,
        // whether or not the payment completed.
        editor.putBoolean("THERE_IS_A_PENDING_ZETA_PAYMENT", false);
        editor.apply();
        dbManager.closeDB(this);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        if (backButtonEnabled) {
            super.onBackPressed();
        } else {
            toastManager.showNonOverlappingCustomToast(R.string.zeta_ongoing_payment_warning, this);
        }
    }

    private void showProgressBar() {
        progressBar.setVisibility(View.VISIBLE);
    }

    private void hideProgressBar() {
        // INVISIBLE keeps the bar's space in the layout, unlike the GONE used in onCreate.
        progressBar.setVisibility(View.INVISIBLE);
    }

    private void enableRechargeSpinner() {
        rechargeSizesSpinner.setEnabled(true);
    }

    private void disableRechargeSpinner() {
        rechargeSizesSpinner.setEnabled(false);
    }

    /**
     * Enabling only swaps the background and attaches a click listener; setEnabled is never called
     * on the button, so a disabled button is one with no listener.
     */
    private void enableRechargeButton() {
        if (rechargeButton != null) {
            rechargeButton.setBackgroundDrawable(getDrawable(R.drawable.background_primary_color));
            rechargeButton.setOnClickListener(new RechargeButtonListener());
        }
    }

    private void disableRechargeButton() {
        if (rechargeButton != null) {
            rechargeButton.setBackgroundDrawable(getDrawable(R.drawable.background_disabled_button));
            rechargeButton.setOnClickListener(null);
        }
    }

    /**
     * Replaces the main layout with the WebView and blocks back navigation for the payment page;
     * returns the WebView for the caller to configure.
     */
    private WebView hideMainLayoutShowWebViewAndDisableBackButton() {
        ConstraintLayout layout = findViewById(R.id.activity_zeta_main_constraint_layout);
        WebView webView = findViewById(R.id.activity_zeta_web_view);
        layout.setVisibility(View.GONE);
        webView.setVisibility(View.VISIBLE);

        backButtonEnabled = false;
        return webView;
    }

    /**
     * Reverses only the layout swap; the back-button flag is left for the caller to restore.
     */
    private void showMainLayoutAndHideWebView() {
        ConstraintLayout layout = findViewById(R.id.activity_zeta_main_constraint_layout);
        WebView webView = findViewById(R.id.activity_zeta_web_view);
        layout.setVisibility(View.VISIBLE);
        webView.setVisibility(View.GONE);
    }

    /**
     * Called by ZetaCheckoutTask when a response body was parsed; status OK leads to the WebView,
     * any other status hides the progress bar and maps the error code to a dialog.
     */
    public void zetaCheckoutTaskExecuted(ZetaCheckoutResponseDTO result) {
        if (result.getStatus().equals("OK")) {
            Log.d(LOG_TAG, "ZetaCheckoutTask ritorna status OK");
            zetaCheckoutTaskSucceeded(result.getRedirectUserTo(), result.getTransactionId());
        } else {
            hideProgressBar();
            Log.d(LOG_TAG, "ZetaCheckoutTask ritorna error code " + result.getError());
            zetaCheckoutTaskFailedWithErrorCode(result.getError());
        }
    }

    /**
     * Called when the checkout returned an HTTP status instead of a body: 400 and 401 share the
     * token-deletion alert, 409 gets the data-deletion alert, and 500 or any other code an alert
     * whose OK finishes the activity.
     */
    public void zetaCheckoutTaskStatusCode(int statusCode) {
        Log.d(LOG_TAG, "ZetaCheckoutTask fallito con http status code" + statusCode);
        switch (statusCode) {
            case HttpURLConnection.HTTP_BAD_REQUEST:
            case HttpURLConnection.HTTP_UNAUTHORIZED:
                hideProgressBar();
                Util.showAlertFor401DeleteTokenAndExit(this, dbManager);
                break;
            case HttpURLConnection.HTTP_CONFLICT:
                hideProgressBar();
                Util.showAlertFor409DeleteDataAndExit(this, dbManager);
                break;
            case HttpURLConnection.HTTP_INTERNAL_ERROR:
                hideProgressBar();
                showAlertDialog(getString(R.string.internalServerError), getString(android.R.string.ok), (dialog, which) -> finish());
                break;
            default:
                Log.e(LOG_TAG, "Errore: ZetaCheckoutTask fallito con http status code IMPREVISTO " + statusCode);
                hideProgressBar();
                showAlertDialog(getString(R.string.unexpected_error), getString(android.R.string.ok), (dialog, which) -> finish());
                break;
        }
    }

    private void zetaCheckoutTaskSucceeded(String redirectUserTo, final String transactionId) {
        //SETTO SU PREFERENCES IL FATTO CHE C'E' UN PAGAMENTO IN CORSO
        SharedPreferences prefs = getSharedPreferences("myPreferences", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("THERE_IS_A_PENDING_ZETA_PAYMENT", true);
        editor.apply();


        WebView webView = hideMainLayoutShowWebViewAndDisableBackButton();
        // The client keeps the transaction id so the balance request sent after the success page
        // refers to this checkout.
        ZetaWebViewClient webViewClient = new ZetaWebViewClient(transactionId);
        webView.setWebViewClient(webViewClient);

        WebSettings webSettings = webView.getSettings();
        // JavaScript is turned on before loadUrl so the redirect page has it from its first load.
        webSettings.setJavaScriptEnabled(true);

        webView.loadUrl(redirectUserTo);
    }

    private void zetaCheckoutTaskFailedWithErrorCode(Integer errorCode) {
        // Server error codes map to dialogs: 108 reuses the data-deletion alert, the other listed
        // codes show specific messages, and an unlisted code is logged as unexpected; each plain
        // dialog finishes the activity on OK.
        switch (errorCode) {
            case 103:
                showAlertDialog(getString(R.string.overflowRecharge), getString(android.R.string.ok), (dialog, which) -> finish());
                break;
            case 105:
                showAlertDialog(getString(R.string.merchantNotEnabled), getString(android.R.string.ok), (dialog, which) -> finish());
                break;
            case 106:
                showAlertDialog(getString(R.string.walletNotFound), getString(android.R.string.ok), (dialog, which) -> finish());
                break;
            case 108:
                Util.showAlertFor409DeleteDataAndExit(this, dbManager);
                break;
            case 118:
                showAlertDialog(getString(R.string.braintree_bad_gateway), getString(android.R.string.ok), (dialog, which) -> finish());
                break;
            default:
                Log.e(LOG_TAG, "Errore: ZetaCheckoutTask ritorna un error code IMPREVISTO" + errorCode);
                showAlertDialog(getString(R.string.unexpected_error), getString(android.R.string.ok), (dialog, which) -> finish());
        }
    }

    public void zetaCheckoutTaskException(Exception exception) {
        Log.e(LOG_TAG, "Errore: ZetaCheckoutTask fallito con eccezione: " + exception.getMessage());

        hideProgressBar();

        // Exceptions go to the shared Util handler with a listener that finishes the activity.
        Util.asyncTaskExecutedWithException(this, exception, (dialog, which) -> finish());
    }

    /**
     * Called after the success page: the progress bar is hidden for every parsed result, then OK
     * records the recharge and any other status maps the error code to a dialog.
     */
    public void zetaBalanceTaskExecuted(ZetaBalanceResponseDTO result) {
        hideProgressBar();

        if (result.getStatus().equals("OK")) {
            Log.d(LOG_TAG, "ZetaBalanceTask ritorna status OK");
            zetaBalanceTaskSucceeded(result.getWalletInfo(), result.getDevicePacketV1(), result.getDevicePacketV2());
        } else {
            Log.d(LOG_TAG, "ZetaBalanceTask ritorna error code " + result.getError());
            zetaBalanceTaskFailedWithErrorCode(result.getError());
        }
    }

    /**
     * Any HTTP status from the balance request counts as a payment error; back navigation is
     * restored and the dialog finishes the activity on OK.
     */
    public void zetaBalanceTaskStatusCode(int statusCode) {
        Log.d(LOG_TAG, "ZetaBalanceTask eseguito con http status code " + statusCode);
        backButtonEnabled = true;
        hideProgressBar();
        showAlertDialog(getString(R.string.satispay_payment_error), getString(android.R.string.ok), (dialog, which) -> finish());
    }

    private void zetaBalanceTaskSucceeded(WalletInfo wi, String devicePacketV1, String devicePacketV2) {
        //AGGIORNO IL WALLET SUL DB
        dbManager.refreshWallet(wi.getAccountNumber(), devicePacketV1, devicePacketV2, wi.getBalance());

        //INSETISCO LA TRANSAZIONE
        Date currentDate = new Date();
        // The amount is the spinner text parsed as a whole number and scaled by the wallet's
        // decimal places; for example "5" with 2 decimal places gives 5 × 100 = 500, then cast to
        // long.
        double selectedAmountWithDecimalPlaces = Long.parseLong(selectedAmountString);
        selectedAmountWithDecimalPlaces *= Math.pow(10, currentWallet.getDecimalPlaces());
        // Built from constants, the current time in milliseconds, the merchant and location codes
        // from the wallet info, the scaled amount, the new balance and the V2 device packet.
        Transazione transazione = new Transazione(-1, wi.getAccountNumber(),
                SelfBlueTransactionType.RICARICA_ZETA.getValue(), 0, currentDate.getTime(),
                (long) wi.getMerchantId(), 0, (long) selectedAmountWithDecimalPlaces, 0L,
                (long) wi.getLocationCode(), 0, wi.getBalance(), "", devicePacketV2, 0L);

        // Saved through insertTempTransaction, after which a confirmation dialog finishes the
        // activity on OK.
        dbManager.insertTempTransaction(transazione);

        showAlertDialog(getString(R.string.walletRechargeDone), getString(android.R.string.ok), (dialog, which) -> finish());
    }

    private void zetaBalanceTaskFailedWithErrorCode(Integer errorCode) {
        // Codes 121 to 124 all show the same payment-error dialog, 108 reuses the data-deletion
        // alert, and any other code is logged as unexpected.
        switch (errorCode) {
            case 121:
            case 122:
                showAlertDialog(getString(R.string.satispay_payment_error), getString(android.R.string.ok), (dialog, which) -> finish());
                break;
            case 108:
                Util.showAlertFor409DeleteDataAndExit(this, dbManager);
                break;
            case 123:
                showAlertDialog(getString(R.string.satispay_payment_error), getString(android.R.string.ok), (dialog, which) -> finish());
                break;
            case 124:
                showAlertDialog(getString(R.string.satispay_payment_error), getString(android.R.string.ok), (dialog, which) -> finish());
                break;
            default:
                Log.e(LOG_TAG, "Errore: ZetaBalanceTask ritorna un error code IMPREVISTO" + errorCode);
                showAlertDialog(getString(R.string.unexpected_error), getString(android.R.string.ok), (dialog, which) -> finish());
        }
    }

    public void zetaBalanceTaskException(Exception exception) {
        Log.e(LOG_TAG, "ZetaBalanceTask fallito con eccezione: " + exception.getMessage());
        backButtonEnabled = true;
        hideProgressBar();
        showAlertDialog(getString(R.string.satispay_payment_error), getString(android.R.string.ok), (dialog, which) -> finish());
    }

    @Override
    public void rechargeSizesTaskSucceeded(RechargeSizesResponseDTO result) {
        hideProgressBar();
        enableRechargeSpinner();
        PaymentActivitiesUtil.rechargeSizesTasksSucceeded(this, LOG_TAG, rechargeSizesSpinner, result, new SelectedRechargeAmountListener());
    }

    @Override
    public void rechargeSizesTaskStatusCode(int statusCode) {
        Log.i(LOG_TAG, "RechargeSizesTask eseguito con http status code " + statusCode);

        hideProgressBar();
        // HTTP errors for the amounts request go to the shared PaymentActivitiesUtil handler,
        // which also receives the DB manager.
        PaymentActivitiesUtil.preliminaryTaskStatusCode(this, dbManager, statusCode);
    }

    @Override
    public void rechargeSizesTaskException(Exception exception) {
        Log.e(LOG_TAG, "Errore: RechargeSizesTask fallito con eccezione: " + exception.getMessage());
        hideProgressBar();
        Util.asyncTaskExecutedWithException(this, exception, (dialog, which) -> finish());
    }

    /**
     * Acts only on finished pages whose URL contains the success or the failure marker; any other
     * page leaves the WebView showing and the back button blocked.
     */
    private class ZetaWebViewClient extends WebViewClient {

        private String transactionId;

        ZetaWebViewClient(String transactionId) {
            this.transactionId = transactionId;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            Log.i(LOG_TAG, "onPageFinished: " + url);

            if (url.contains("https://payments.example/uaa/zeta/success")) {         //pagamento andato a buon fine
                //FACCIO VEDERE DI NUOVO IL LAYOUT PRINCIPALE E NASCONDO LA WEBVIEW
                showMainLayoutAndHideWebView();

                //LANCIO IL PROGRESS BAR
                disableRechargeSpinner();
                showProgressBar();

                SharedPreferences prefs = getSharedPreferences("myPreferences", MODE_PRIVATE);
                String mobileUid = Util.getStoredMobileUid(prefs);

                final Handler hRecharger = new Handler(Looper.getMainLooper());
                // The balance request carries this checkout's transaction id and the wallet id;
                // back navigation stays blocked until it fails or the activity finishes.
                hRecharger.post(() -> new ZetaBalanceTask(ZetaActivity.this).execute(new ZetaBalanceTaskParameters(accessToken, transactionId, mobileUid, currentWallet.getId())));
            } else if (url.contains("https://payments.example/uaa/zeta/failure")) {                  //pagamento andato in errore

                //FACCIO VEDERE DI NUOVO IL LAYOUT PRINCIPALE E NASCONDO LA WEBVIEW
                showMainLayoutAndHideWebView();

                hideProgressBar();
                //RIABILITO IL BACK BUTTON E MOSTRO UN ALERT D'ERRORE
                backButtonEnabled = true;
                // The dismiss listener lets the user retry instead of closing the screen.
                showAlertDialog(getString(R.string.satispay_115_affaire), getString(android.R.string.ok), new DismissDialogListener());
            }
        }
    }


    /**
     * After a failed payment, re-enables the spinner and, when a real amount is still selected,
     * the recharge button that RechargeButtonListener had disabled.
     */
    private class DismissDialogListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();

            enableRechargeSpinner();
            if (rechargeSizesSpinner != null && !rechargeSizesSpinner.getSelectedItem().toString().equals(NO_AMOUNT_SELECTED))
                enableRechargeButton();
        }
    }

    /**
     * Locks the spinner and the button before the checkout so a second tap cannot start another
     * request; DismissDialogListener unlocks them after a failed payment.
     */
    private class RechargeButtonListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            disableRechargeSpinner();
            disableRechargeButton();
            showProgressBar();

            SharedPreferences prefs = getSharedPreferences("myPreferences", MODE_PRIVATE);
            String mobileUid = Util.getStoredMobileUid(prefs);

            //CHIAMO IL CHECKOUT DI ZETA
            final Handler hRecharger = new Handler(Looper.getMainLooper());
            // The amount is sent as the spinner text, unparsed.
            hRecharger.post(() -> new ZetaCheckoutTask(ZetaActivity.this).execute(new ZetaCheckoutTaskParameters(accessToken, selectedAmountString, mobileUid, currentWallet.getId())));
        }
    }

    /**
     * Keeps selectedAmountString in step with the spinner and enables the button only for a
     * non-placeholder item.
     */
    private class SelectedRechargeAmountListener implements AdapterView.OnItemSelectedListener {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            selectedAmountString = rechargeSizesSpinner.getSelectedItem().toString();

            if (selectedAmountString.equals(NO_AMOUNT_SELECTED)) {
                disableRechargeButton();
            } else {
                enableRechargeButton();
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }

    }
}
