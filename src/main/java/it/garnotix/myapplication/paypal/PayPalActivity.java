/*
 * Recharges a wallet through a PayPal checkout page shown in a WebView. onCreate loads the wallet,
 * the access token and the mobile uid, then posts a RechargeSizesTask for the merchant's allowed
 * amounts; its callbacks unlock the form and hand the spinner to PaymentActivitiesUtil. Choosing
 * an amount converts it to minor units and enables the recharge button. A click hides the form,
 * wipes WebView storage and loads the checkout URL. When a page from the checkout origin finishes
 * loading, JavaScript built from the activity's data is injected, and the page reports back
 * through WebAppInterface. That interface acts only while checkoutPageShown is true. A successful
 * payment refreshes the stored wallet and records a temporary recharge transaction before an alert
 * closes the activity.
 */
package it.garnotix.myapplication.paypal;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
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

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import it.garnotix.ble.core.access_packet.SelfBlueTransactionType;
import it.garnotix.myapplication.R;
import it.garnotix.myapplication.braintree.RechargeSizesTask;
import it.garnotix.myapplication.braintree.RechargeSizesTaskParameters;
import it.garnotix.myapplication.braintree.RechargeSizesTaskResponder;
import it.garnotix.myapplication.dialogs_util.ActivityWithDialogs;
import it.garnotix.myapplication.dto.PayPalPaymentResponseDTO;
import it.garnotix.myapplication.dto.RechargeSizesResponseDTO;
import it.garnotix.myapplication.util.PaymentActivitiesUtil;
import it.garnotix.myapplication.util.ToastManager;
import it.garnotix.myapplication.util.Util;
import it.garnotix.self_db.DBManager;
import it.garnotix.self_db.model.Transazione;
import it.garnotix.self_db.model.Wallet;

import java.util.Date;

public class PayPalActivity extends ActivityWithDialogs implements RechargeSizesTaskResponder {
    private static final String LOG_TAG = "PayPalActivity";
    /**
     * The name under which WebAppInterface is exposed to the page; it is also passed into the
     * injected script so the page knows which object to call.
     */
    private static final String webViewInterfaceName = "AndroidTest";
    /**
     * Loaded by createPayment; its scheme, host and port define which pages isCheckoutOrigin
     * accepts.
     */
    private static final String checkoutUrl = "https://backend.example/uaa/paypal/checkout";

    private volatile boolean checkoutPageShown = false;

    private Wallet currentWallet;

    private String accessToken;
    private String mobileUid;

    private DBManager dbManager;

    private AppCompatSpinner rechargeSizesSpinner;
    private AppCompatButton rechargeButton;
    private ProgressBar progressBar;
    private WebView webView;

    /**
     * Null until a real amount is selected; for example, a size of 10 with 2 decimal places is
     * stored as 1000. It is used by both the injected script and the temporary transaction.
     */
    private Integer selectedAmountWithDecimalPlaces;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_paypal);

        AppCompatTextView currencyTextView = findViewById(R.id.activity_paypal_txt_currency);
        webView = findViewById(R.id.activity_paypal_web_view);
        progressBar = findViewById(R.id.activity_paypal_progress_bar);
        rechargeSizesSpinner = findViewById(R.id.activity_paypal_spinner);
        rechargeButton = findViewById(R.id.activity_paypal_recharge_button);

        // A single placeholder entry keeps the spinner non-empty until the sizes arrive;
        // safelyActivateRechargeButton treats it as no selection.
        String[] dashSizesStringArray = new String[] { "- - -" };
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this,android.R.layout.simple_spinner_item,dashSizesStringArray);
        rechargeSizesSpinner.setAdapter(adapter);

        dbManager = DBManager.getInstance(this);

        Intent intent = getIntent();
        // A missing extra yields id 0; a null wallet ends the activity before the sizes request is
        // posted.
        int currentWalletId = intent.getIntExtra("accountId", 0);
        currentWallet = dbManager.findWalletById(currentWalletId);
        if (currentWallet == null) {
            Log.e(LOG_TAG, String.format("Error: wallet with id %d is null", currentWalletId));
            ToastManager.showCustomToastForUnexpectedException(LOG_TAG, this);
            finish();
            return;
        }

        SharedPreferences preferences = getSharedPreferences("myPreferences", Context.MODE_PRIVATE);
        accessToken = Util.getStoredAccessToken(preferences);
        // Sent to the checkout page as one of the injected values.
        mobileUid = Util.getStoredMobileUid(preferences);

        ((AppCompatTextView)findViewById(R.id.activity_paypal_merchant)).setText(currentWallet.getName());

        //set icon or currency
        if (currentWallet.getCurrency().equals("LAV"))
            currencyTextView.setText("\u2615");
        else
            currencyTextView.setText(currentWallet.getCurrencyCode());

        String baseUrl = "https://backend.example/braintree/v1/paypal/recharges/merchant/%s";
        // The merchant id fills the %s, so sizes are fetched per merchant.
        String requestUrl = String.format(baseUrl, String.valueOf(currentWallet.getMerchantId()));

        Handler handler = new Handler(Looper.getMainLooper());
        // The task is posted and runs after onCreate returns; its three callbacks all unlock the
        // form.
        handler.post(() -> new RechargeSizesTask(PayPalActivity.this).
                execute(new RechargeSizesTaskParameters(accessToken,
                        requestUrl)));
    }

    @Override
    protected void onDestroy() {
        // createPayment and onPageFinished both check for null, so they do nothing once the
        // activity is destroyed.
        webView = null;

        super.onDestroy();
    }

    private void lockUserInterface() {
        progressBar.setVisibility(View.VISIBLE);
        rechargeSizesSpinner.setEnabled(false);

        deactivateRechargeButton();
    }

    private void safelyUnlockUserInterface() {
        // The button is handled first because its state depends on the current selection rather
        // than simply on being unlocked.
        safelyActivateRechargeButton();

        rechargeSizesSpinner.setEnabled(true);
        progressBar.setVisibility(View.INVISIBLE);
    }

    private void safelyActivateRechargeButton() {
        // With the placeholder still selected the button stays inert, even after unlocking.
        if (rechargeSizesSpinner.getSelectedItem().toString().equals("- - -")) {
            deactivateRechargeButton();
            return;
        }

        // Entries other than the placeholder must parse as whole numbers; the double product is
        // truncated to int, for example "5" with 2 decimals gives 500.
        selectedAmountWithDecimalPlaces = (int) (Integer.parseInt(rechargeSizesSpinner.getSelectedItem().toString()) * Math.pow(10,currentWallet.getDecimalPlaces()));
        rechargeButton.setBackgroundDrawable(getDrawable(R.drawable.background_primary_color));
        rechargeButton.setOnClickListener(new StartTransactionListener());
    }

    private void deactivateRechargeButton() {
        rechargeButton.setBackgroundDrawable(getDrawable(R.drawable.background_disabled_button));
        // Removing the listener, not just restyling the button, is what stops taps from starting a
        // payment.
        rechargeButton.setOnClickListener(null);
    }


    //mostra la webview e carica la pagina di checkout di paypal
    private void createPayment() {
        if (webView == null) return;

        // Cache, history and cookies are wiped before each checkout, so no earlier PayPal session
        // carries over.
        deletePayPalCredentialsFromWebView(webView);

        ConstraintLayout layout = findViewById(R.id.activity_paypal_main_constraint_layout);
        layout.setVisibility(View.GONE);
        webView.setVisibility(View.VISIBLE);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setAllowFileAccessFromFileURLs(true);
        settings.setAllowUniversalAccessFromFileURLs(true);
        // The interface is registered before loadUrl so the page's scripts can reach it once they
        // run.
        webView.addJavascriptInterface(new PayPalActivity.WebAppInterface(), webViewInterfaceName);
        webView.setWebViewClient(new PayPalActivity.MyWebViewClient());
        // this loads the webpage where javascript is set in motion
        webView.loadUrl(checkoutUrl);
    }

    private static boolean isCheckoutOrigin(String url) {
        if (url == null) return false;
        Uri uri = Uri.parse(url);
        Uri checkout = Uri.parse(checkoutUrl);
        return checkout.getScheme().equalsIgnoreCase(uri.getScheme())
                && checkout.getHost().equalsIgnoreCase(uri.getHost())
                && checkout.getPort() == uri.getPort();
    }

    private void deletePayPalCredentialsFromWebView(WebView webView) {
        webView.clearCache(true);
        webView.clearHistory();
        // removeAllCookies with a null callback completes asynchronously; flush() writes the
        // cookie store's state to disk.
        CookieManager.getInstance().removeAllCookies(null);
        CookieManager.getInstance().flush();
    }

    public class WebAppInterface{

        @JavascriptInterface
        public void responseCreatePayment(String statusCodeString) {
            // Calls are ignored unless the page currently loaded is from the checkout origin.
            if (!checkoutPageShown) return;
            handlePaymentCreationOutcome(statusCodeString);
        }

        @JavascriptInterface
        public void errorCreatePayment(String error) {
            if (!checkoutPageShown) return;
            Log.e(LOG_TAG, "Errore: creazione pagamento ritorna http status code diverso da 200: " + error);
            showAlertDialog(getString(R.string.internalServerError), getString(android.R.string.ok), (dialog, i) -> finish());
        }

        @JavascriptInterface
        public void responseExecutePayment(String dtoJSon) {
            if (!checkoutPageShown) return;
            // The default instance only matters if parsing is skipped. Gson returns null for empty
            // or null JSON, which is refused like a result without a status.
            PayPalPaymentResponseDTO paymentResultDTO = new PayPalPaymentResponseDTO();
            try {
                paymentResultDTO = new Gson().fromJson(dtoJSon, PayPalPaymentResponseDTO.class);
            }
            catch (JsonSyntaxException jsonException) {
                Log.e(LOG_TAG, "Errore: fallito mapping della response dell'esecuzione del pagamento");
                showAlertDialog(getString(R.string.utils_mapping_exception), getString(android.R.string.ok), (dialog, i) -> finish());
                return;
            }
            // A status is required because the switch in handlePaymentExecutionOutcome would throw
            // NullPointerException on a null String.
            if (paymentResultDTO == null || paymentResultDTO.getStatus() == null) {
                Log.e(LOG_TAG, "Errore: esecuzione del pagamento senza status");
                showAlertDialog(getString(R.string.utils_mapping_exception), getString(android.R.string.ok), (dialog, i) -> finish());
                return;
            }

            handlePaymentExecutionOutcome(paymentResultDTO);
        }

        @JavascriptInterface
        public void errorExecutePayment(String error) {
            if (!checkoutPageShown) return;
            Log.e(LOG_TAG, "Errore: esecuzione pagamento ritorna http status code diverso da 200: " + error);
            showAlertDialog(getString(R.string.internalServerError), getString(android.R.string.ok), (dialog, i) -> finish());
        }
    }

    private void handlePaymentCreationOutcome(String creationOutcome) {
        Log.d(LOG_TAG, "Creazione del pagamento ritorna status " + creationOutcome);

        // "OK" leaves the checkout running so the page can go on to execute the payment; every
        // other value shows an alert, and "108" is handed to Util.
        switch (creationOutcome) {
            case "OK":
                break;
            case "103":
                showAlertDialog(getString(R.string.overflowRecharge), getString(android.R.string.ok), (dialog, i) -> finish());
                break;
            case "105":
                showAlertDialog(getString(R.string.merchantNotEnabled), getString(android.R.string.ok), (dialog, i) -> finish());
                break;
            case "106":
                showAlertDialog(getString(R.string.walletNotFound), getString(android.R.string.ok), (dialog, i) -> finish());
                break;
            case "108":
                Util.showAlertFor409DeleteDataAndExit(this, dbManager);
                break;

            default:
                Log.e(LOG_TAG, "Errore: creazione del pagamento ritorna status IMPREVISTO " + creationOutcome);
                showAlertDialog(getString(R.string.unexpected_error), getString(android.R.string.ok), (dialog, i) -> finish());
                break;
        }
    }

    private void handlePaymentExecutionOutcome(PayPalPaymentResponseDTO paymentOutcome) {

        Log.d(LOG_TAG, "Esecuzione del pagamento ritorna status " + paymentOutcome.getStatus());

        switch (paymentOutcome.getStatus()) {
            case "OK":
                // The wallet is refreshed before it is looked up, so the fetched copy carries the
                // new balance and packets.
                dbManager.refreshWallet(paymentOutcome.getWalletInfo().getAccountNumber(),
                        paymentOutcome.getDevicePacketV1(),
                        paymentOutcome.getDevicePacketV2(),
                        paymentOutcome.getWalletInfo().getBalance());

                //inserisco la transazione temporanea di ricarica nel database interno
                Date rechargeDate = new Date();
                // The wallet is read back for its merchant id and location code, which the
                // transaction needs.
                Wallet rechargedWallet = dbManager.findWalletById(paymentOutcome.getWalletInfo().getAccountNumber());
                if (rechargedWallet == null) {
                    Log.e(LOG_TAG, "Errore: wallet = null");
                    showAlertDialog(getString(R.string.walletNotFound), getString(android.R.string.ok), (dialog, i) -> finish());
                    return;
                }

                // The amount recorded is the amount selected in this activity, in minor units, and
                // the balance is the one the server returned.
                Transazione temporaryTransaction = new Transazione(-1, //id temporaneo
                        paymentOutcome.getWalletInfo().getAccountNumber(),
                        SelfBlueTransactionType.RICARICA_PAYPAL.getValue(),
                        0, //machinecode
                        rechargeDate.getTime(),
                        rechargedWallet.getMerchantId(),
                        0, //ticketcode
                        (long) selectedAmountWithDecimalPlaces,
                        0L,
                        rechargedWallet.getLocationCode(),
                        0, //resolved status
                        paymentOutcome.getWalletInfo().getBalance(), //balance reale
                        "",
                        paymentOutcome.getDevicePacketV2(),
                        0);

                dbManager.insertTempTransaction(temporaryTransaction);


                // Every outcome handled by this switch ends in an alert whose button finishes the
                // activity, apart from "108", which is handed to Util.
                showAlertDialog(getString(R.string.walletRechargeDone), getString(android.R.string.ok), (dialog, i) -> finish());

                break;
            case "105":
                showAlertDialog(getString(R.string.merchantNotEnabled), getString(android.R.string.ok), (dialog, i) -> finish());
                break;
            case "106":
                showAlertDialog(getString(R.string.walletNotFound), getString(android.R.string.ok), (dialog, i) -> finish());
                break;
            case "108":
                Util.showAlertFor409DeleteDataAndExit(this, dbManager);
                break;

            default:
                Log.e(LOG_TAG, "Errore: esecuzione del pagamento ritorna status IMPREVISTO" + paymentOutcome.getStatus());
                showAlertDialog(getString(R.string.unexpected_error), getString(android.R.string.ok), (dialog, i) -> finish());

                break;
        }
    }

    private class SelectedRechargeAmountListener implements AdapterView.OnItemSelectedListener {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // Each new selection recomputes the amount in minor units and re-evaluates the button.
            safelyUnlockUserInterface();
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    }

    @Override
    public void rechargeSizesTaskSucceeded(RechargeSizesResponseDTO rechargeSizesResponseDTO) {
        // Called before the spinner is filled, while the placeholder is still selected, so the
        // button stays inert until a real size is chosen.
        safelyUnlockUserInterface();

        PaymentActivitiesUtil.rechargeSizesTasksSucceeded(
                this,
                LOG_TAG,
                rechargeSizesSpinner,
                rechargeSizesResponseDTO,
                new SelectedRechargeAmountListener());
    }

    @Override
    public void rechargeSizesTaskStatusCode(int statusCode) {
        Log.i(LOG_TAG, "RechargeSizesTask eseguito con http status code " + statusCode);
        safelyUnlockUserInterface();

        // Mapping the status code to user feedback is left to PaymentActivitiesUtil.
        PaymentActivitiesUtil.preliminaryTaskStatusCode(this, dbManager, statusCode);
    }

    @Override
    public void rechargeSizesTaskException(Exception exception) {
        Log.e(LOG_TAG, "Errore: RechargeSizesTask fallito con eccezione " + exception.getMessage());
        safelyUnlockUserInterface();

        // The dialog's button finishes the activity.
        Util.asyncTaskExecutedWithException(this, exception, (dialog, i) -> finish());
    }

    private class StartTransactionListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // The form is locked before the WebView takes over the screen.
            lockUserInterface();
            createPayment();
        }
    }

    private class MyWebViewClient extends WebViewClient {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // The flag is reset as soon as any navigation starts, so the interface ignores calls
            // from a page of another origin while it loads.
            checkoutPageShown = isCheckoutOrigin(url);
            super.onPageStarted(view, url, favicon);
        }

        //a pagina caricata, inietta nella webview il javascript del pagamento

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            // The check is repeated here because the URL that finishes loading can differ from the
            // one that started, for example after a redirect.
            checkoutPageShown = isCheckoutOrigin(url);
            if (webView == null || !checkoutPageShown) return;

            // The slot order is the input layout PayPalUtil.getJavascript receives; reordering the
            // entries changes what the script gets.
            String[] data = {
                    getString(R.string.paypal_environment),  //ENVIRONMENT
                    Util.getLocale(PayPalActivity.this).toString(),  //LANGUAGE
                    String.valueOf(currentWallet.getId()),  //ACCOUNT
                    mobileUid,  //MOBILE UUID
                    String.valueOf(selectedAmountWithDecimalPlaces),  //AMOUNT
                    accessToken,  //OAUTH TOKEN
                    webViewInterfaceName,  //ANDROID INTERFACE
                    "https://backend.example/braintree/v1/paypal/payment/create",  //local baseUrl
                    "https://backend.example/braintree/v3/paypal/payment/execute",  //local executeBaseUrl
            };

            String javascript = PayPalUtil.getJavascript(data);
            // No result callback is passed; the page answers through WebAppInterface instead.
            webView.evaluateJavascript(javascript, null);
            // there is no callback to javascript

        }
    }

}
