/*
 * Runs a wallet top-up paid through the Satispay app. The steps go in a chain of network tasks
 * whose callbacks land back here: recharge sizes are loaded into the spinner, the button checks
 * that the Satispay app is installed and accepts requests, the back end returns a charge id, and
 * the Satispay app is opened to pay it. When that app returns, the back end is polled for new
 * device packets and the new balance. The charge id and the scaled amount are kept in fields
 * between these steps. A pending row written to the database before the Satispay app opens is
 * deleted on success and on several of the final error codes.
 */
package it.garnotix.myapplication.satispay;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.hbb20.CountryCodePicker;
import com.satispay.satispayintent.SatispayIntent;

import it.garnotix.ble.core.access_packet.SelfBlueTransactionType;
import it.garnotix.myapplication.R;
import it.garnotix.myapplication.braintree.RechargeSizesTask;
import it.garnotix.myapplication.braintree.RechargeSizesTaskParameters;
import it.garnotix.myapplication.braintree.RechargeSizesTaskResponder;
import it.garnotix.myapplication.dialogs_util.ActivityWithDialogs;
import it.garnotix.myapplication.dto.RechargeSizesResponseDTO;
import it.garnotix.myapplication.dto.SatispayCheckoutResponseDTO;
import it.garnotix.myapplication.dto.SatispayGetNewPacketResponseDTO;
import it.garnotix.myapplication.dto.WalletInfo;
import it.garnotix.myapplication.network.HttpAsyncTaskParametersBuilder;
import it.garnotix.myapplication.util.PaymentActivitiesUtil;
import it.garnotix.myapplication.util.ToastManager;
import it.garnotix.myapplication.util.Util;
import it.garnotix.self_db.DBManager;
import it.garnotix.self_db.model.Transazione;
import it.garnotix.self_db.model.Wallet;

import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.util.Date;

public class SatispayActivity extends ActivityWithDialogs implements RechargeSizesTaskResponder, SatispayGetNewPacketTaskResponder {

	private static final String LOG_TAG = "SatispayActivity";

	/**
	 * Each get-new-packet request waits this long before it starts, the first one included. With
	 * the retry limit below, up to six attempts go out, so a run that keeps retrying lasts at
	 * least six minutes.
	 */
	private static final int SAFETY_SELFBLUE_DELAY_MILLISECONDS = 60000; // 1 min
	/**
	 * Matched in onActivityResult to tell the Satispay payment result apart from any other result.
	 */
	private static final int REQUEST_PAY_CHARGE_ID = 1;

    /**
     * launchSatispayGetNewPacketTask compares with a strict greater-than and starts counting at 0,
     * so attempts 1 through 6 are sent and the seventh call shows the final alert instead.
     */
    private static final int MAX_NUMBER_OF_ASYNC_TASK_ATTEMPTS = 5;

    /**
     * Static, and assigned only in onCreate from the app_stage flag, so every SatispayIntent call
     * that reads it must come after onCreate.
     */
    private static String SATISPAY_SCHEME;
    private static String SATISPAY_PACKAGE;

	/**
	 * Obtained in onCreate before the wallet lookup and closed in onDestroy.
	 */
	private DBManager dbManager;

	// Conterrà tutti i dati relativi al wallet selezionato:
	private Wallet currentWallet;

	private CountryCodePicker countryCodePicker;
	private AppCompatEditText phoneNumberEditText;
	private AppCompatSpinner rechargeSizesSpinner;
    private AppCompatButton rechargeButton;
	private ProgressBar progressBar;

	/**
	 * Read once from shared preferences in onCreate and passed to every back-end task started by
	 * this activity.
	 */
	private String accessToken;

	// Chiave con cui controlliamo sul back end se il pagamento è andato a buon fine:
	private String annotatedChargeId = null;

    // Spesa al netto dei decimali:
	private long selectedAmountWithDecimalPlaces;

	/**
	 * Bound to the main looper. It runs the recharge-size request and the delayed get-new-packet
	 * requests, which is why onDestroy can cancel them all with one call.
	 */
	private final Handler uiHandler = new Handler(Looper.getMainLooper());

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_satispay);

		final AppCompatTextView currencyTextView = findViewById(R.id.activity_satispay_txt_currency);
		rechargeButton = findViewById(R.id.activity_satispay_btn_recharge);
		progressBar = findViewById(R.id.activity_satispay_progress_bar);

		countryCodePicker = findViewById(R.id.activity_satispay_prefix_picker);
		phoneNumberEditText = findViewById(R.id.activity_satispay_insert_phone_number);
		rechargeSizesSpinner = findViewById(R.id.activity_satispay_spinner);

		// Registriamo la view del telefono nella country code picker, così che il controllo di validità
		// e il numero completo tengano conto del prefisso selezionato.
		countryCodePicker.registerCarrierNumberEditText(phoneNumberEditText);

		// Abilitiamo il bottone di ricarica solo con numero valido e importo selezionato:
		countryCodePicker.setPhoneNumberValidityChangeListener(new SatispayPhoneNumberValidityChangeListener());

		// Spinner vuoto:
		String[] arraySpinner = new String[] { "- - -" };
		// The placeholder text must stay identical to the string isRechargeAmountValid compares
		// against, or the button could be enabled with no real amount chosen.
		ArrayAdapter<String> initialAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, arraySpinner);
		rechargeSizesSpinner.setAdapter(initialAdapter);

        // Mostriamo la progress bar finché non arrivano i tagli di ricarica:
		showProgressBarAndLockUserInterface();

		// Otteniamo l'accesso al database:
		dbManager = DBManager.getInstance(this);

		// Recuperiamo l'id del wallet selezionato:
		Intent intent = getIntent();
		// A missing extra gives id 0, and a failed lookup below ends the activity.
		int selectedWalletId = intent.getIntExtra("accountId", 0);

		// Recuperiamo il wallet selezionato:
		currentWallet = dbManager.findWalletById(selectedWalletId);

		// The interface is already locked and dbManager already open at this point, so finishing
		// here leaves nothing for the user to press, and onDestroy still closes the database.
		if(currentWallet == null) {
			Log.e(LOG_TAG, String.format("Error: wallet with id %d is null", selectedWalletId));
			ToastManager.showCustomToastForUnexpectedException(LOG_TAG, this);
			finish();
			return;
		}

		// The same preferences file is read again in executeSatispayCheckout and onActivityResult
		// to get the mobile uid.
		SharedPreferences mPrefs = getSharedPreferences("myPreferences", MODE_PRIVATE);
		accessToken = Util.getStoredAccessToken(mPrefs);

		final AppCompatTextView merchantTextView = findViewById(R.id.activity_satispay_merchant);
		merchantTextView.setText(currentWallet.getName());

        // Wallets with currency "LAV" show a coffee cup instead of a currency code.
        if(currentWallet.getCurrency().equals("LAV")) currencyTextView.setText("☕");
        else currencyTextView.setText(currentWallet.getCurrencyCode());

        // Scheme and package switch together between staging and production; they have to match
        // the Satispay build on the device, or the availability and API checks fail.
        SATISPAY_SCHEME = getResources().getBoolean(R.bool.app_stage) ? "satispay-stag" : "satispay";
		SATISPAY_PACKAGE = getResources().getBoolean(R.bool.app_stage) ? "com.satispay.customer.staging.debug" : "com.satispay.customer";

		// The recharge sizes are fetched per merchant, so the wallet's merchant id goes into the
		// path.
		final String urlString = String.format("https://vending.example/braintree/v1/satispay/recharges/merchant/%s", currentWallet.getMerchantId());
		// Posted rather than run inline, so the request starts after onCreate returns; the inputs
		// stay locked until one of the rechargeSizesTask callbacks runs.
		uiHandler.post(() -> new RechargeSizesTask(SatispayActivity.this)
				.execute(new RechargeSizesTaskParameters(accessToken, urlString)));
	}

	@Override
	protected void onDestroy()
	{
		// dbManager is assigned before the early finish in onCreate, so it is never null here.
		// A request still waiting out its delay is dropped; the pending charge stays for the sync.
		uiHandler.removeCallbacksAndMessages(null);
		dbManager.closeDB(this);
		super.onDestroy();
	}

	/**
	 * The phone field is registered with the picker, so this check covers the selected country
	 * prefix together with the typed number.
	 */
	private boolean isPhoneNumberValid() {
		return countryCodePicker.isValidFullNumber();
	}

	private boolean isRechargeAmountValid() {
		// Works both on the placeholder adapter and on the loaded sizes, because it compares only
		// the text of the selected item.
		return !rechargeSizesSpinner.getSelectedItem().toString().equals("- - -");
	}

	/**
	 * Enabling restyles the button and attaches the click handler. The handler first locks the
	 * interface, which removes the listener again, so a second tap cannot start a second checkout.
	 */
	private void activateRechargeButton() {

		if(rechargeButton != null) {
			rechargeButton.setBackgroundDrawable(ContextCompat.getDrawable(SatispayActivity.this, R.drawable.background_primary_color));
			rechargeButton.setOnClickListener(view -> {
				showProgressBarAndLockUserInterface();
				checkSatispayAppStatus();
			});
		}
	}

	/**
	 * The button is made inert by dropping its listener, not with setEnabled, so the style and the
	 * listener have to be changed together.
	 */
	private void deactivateRechargeButton() {

		if(rechargeButton != null) {
			rechargeButton.setBackgroundDrawable(ContextCompat.getDrawable(SatispayActivity.this, R.drawable.background_disabled_button));
			rechargeButton.setOnClickListener(null);
		}
	}

	/**
	 * Used both while data loads and while a payment is in progress; it also deactivates the
	 * recharge button.
	 */
	private void showProgressBarAndLockUserInterface() {

		progressBar.setVisibility(View.VISIBLE);
		phoneNumberEditText.setEnabled(false);
		countryCodePicker.setEnabled(false);
		rechargeSizesSpinner.setEnabled(false);
		deactivateRechargeButton();
	}

	/**
	 * Only hides the spinner, so the inputs stay locked until unlockUserInterface is called.
	 */
	private void hideProgressBar() {

		progressBar.setVisibility(View.INVISIBLE);
	}

	/**
	 * The button comes back only when both the number and the amount pass their checks; otherwise
	 * it stays inert.
	 */
	private void unlockUserInterface() {

		phoneNumberEditText.setEnabled(true);
		countryCodePicker.setEnabled(true);
		rechargeSizesSpinner.setEnabled(true);
		if(isPhoneNumberValid() && isRechargeAmountValid()) {
			activateRechargeButton();
		}
	}

	/* Ritorna vero ⟺ L'app Satispay non è installata nel dispositivo */
	private boolean isNotSatispayAppInstalled() {

		return ! SatispayIntent.isSatispayAvailable(SatispayActivity.this, SATISPAY_SCHEME);
	}

	/**
	 * "Yes" opens the store through InstallSatispayAppListener and "no" closes the activity, so
	 * the flow cannot go on without the app.
	 */
	private void requireSatispayAppInstallation() {

		showAlertDialog(getString(R.string.satispay_require_app_installation),
			getString(android.R.string.yes), getString(android.R.string.no), new InstallSatispayAppListener(),
			(dialog, which) -> SatispayActivity.this.finish());
	}

	/**
	 * Two probes run before anything is sent to the back end. The first checks that the app can be
	 * opened, and the second checks that it would accept a pay-charge request for the test id
	 * "TEST_API". A checkout is created only when both are valid, and any failure goes through
	 * handleIntentErrorCode.
	 */
	private void checkSatispayAppStatus() {

		if (isNotSatispayAppInstalled()) {
			Log.e(LOG_TAG, "SatispayIntent.isSatispayAvailable(this, " + SATISPAY_SCHEME + ") --> false");
			requireSatispayAppInstallation();
			return;
		}
		Log.i(LOG_TAG, "SatispayIntent.isSatispayAvailable(this, " + SATISPAY_SCHEME + ") --> true");

		Uri uriForOpenApp = SatispayIntent.uriForOpenApp(SATISPAY_SCHEME);

		Log.i(LOG_TAG, "SatispayIntent.ApiStatus apiStatus = SatispayIntent.getApiStatus(this, " + SATISPAY_PACKAGE + ", " +	uriForOpenApp + ");");
		SatispayIntent.ApiStatus apiStatus = SatispayIntent.getApiStatus(SatispayActivity.this, SATISPAY_PACKAGE, uriForOpenApp);

		if(apiStatus.isValidRequest()) {
			Log.i(LOG_TAG, "apiStatus.isValidRequest() -> true");
		}
		else {
			Log.e(LOG_TAG, "apiStatus.isValidRequest() -> false");
			handleIntentErrorCode(apiStatus.getCode());
			return;
		}

		/* Verifichiamo che l'app Satispay accetti una richiesta di pagamento di prova. */
		String orderId = "TEST_API";
		Uri uri = SatispayIntent.uriForPayChargeId(SATISPAY_SCHEME, "generic", orderId);
		Log.i(LOG_TAG, "SatispayIntent.getApiStatus(this, " + SATISPAY_PACKAGE + ", " + uri + ");");
		apiStatus = SatispayIntent.getApiStatus(this, SATISPAY_PACKAGE, uri);
		if(apiStatus.isValidRequest()) {
			Log.i(LOG_TAG, "apiStatus.isValidRequest() -> true");
			executeSatispayCheckout();
		}
		else {
			Log.e(LOG_TAG, "apiStatus.isValidRequest() -> false");
			handleIntentErrorCode(apiStatus.getCode());
		}
	}

	/**
	 * The full number with the "+" prefix comes from the picker. The amount was already scaled by
	 * the wallet's decimal places when the spinner item was chosen.
	 */
	private void executeSatispayCheckout() {
		SharedPreferences mPrefs = getSharedPreferences("myPreferences", MODE_PRIVATE);
		String mobileUid = Util.getStoredMobileUid(mPrefs);
		String phoneNumber = countryCodePicker.getFullNumberWithPlus();
		// This uses a fresh Handler rather than uiHandler, so onDestroy's
		// removeCallbacksAndMessages does not cancel it.
		new Handler(Looper.getMainLooper()).post(() -> new SatispayCheckoutTask(SatispayActivity.this)
				.execute(new SatispayCheckoutTaskParameters(accessToken, phoneNumber, mobileUid, currentWallet.getId(),
						selectedAmountWithDecimalPlaces)));
	}

	/**
	 * Status "OK" carries the charge id used for the rest of the flow; any other status is routed
	 * by its numeric error code.
	 */
	public void satispayCheckoutTaskExecuted(SatispayCheckoutResponseDTO satispayCheckoutResponseDTO) {

		hideProgressBar();

		if(satispayCheckoutResponseDTO.getStatus().equals("OK")) {
			Log.d(LOG_TAG, "SatispayCheckoutTask ritorna status OK");
			final String chargeId = satispayCheckoutResponseDTO.getChargeId();
			satispayCheckoutTaskSucceeded(chargeId);
		}
		else {
			hideProgressBar();
			Integer errorCode = satispayCheckoutResponseDTO.getError();
			Log.d(LOG_TAG, "SatispayCheckoutTask ritorna error code " + errorCode);
			satispayCheckoutTaskFailedWithErrorCode(errorCode);
		}
	}

    /**
     * 400 and 401 both lead to the helper that deletes the token and exits. 500 and any other code
     * show an alert that closes the activity.
     */
    public void satispayCheckoutTaskStatusCode(int httpStatusCode) {

        Log.d(LOG_TAG, "SatispayCheckoutTask eseguito con http status code" + httpStatusCode);

		switch(httpStatusCode) {
			case HttpURLConnection.HTTP_BAD_REQUEST:
			case HttpURLConnection.HTTP_UNAUTHORIZED:
				hideProgressBar();
				Util.showAlertFor401DeleteTokenAndExit(SatispayActivity.this, dbManager);
				break;
			case HttpURLConnection.HTTP_INTERNAL_ERROR:
				hideProgressBar();
				showAlertDialog(getString(R.string.internalServerError), getString(android.R.string.ok),
						(dialog, which) -> SatispayActivity.this.finish());
				break;
			default:
				Log.e(LOG_TAG, "Errore: SatispayCheckoutTask fallito con http status code IMPREVISTO " + httpStatusCode);
				hideProgressBar();
				showAlertDialog(getString(R.string.unexpected_error), getString(android.R.string.ok),
						(dialog, which) -> SatispayActivity.this.finish());
				break;
		}
	}

	public void satispayCheckoutTaskException(Exception exception) {

		Log.e(LOG_TAG, "Errore: SatispayCheckoutTask fallito con eccezione " + exception.getMessage());
		hideProgressBar();
		Util.asyncTaskExecutedWithException(SatispayActivity.this,
			exception, (dialog, which) -> SatispayActivity.this.finish());
	}

	/**
	 * The charge id is saved in the field and as a pending row before the intent is built, so it
	 * is recorded locally before control passes to the Satispay app. onActivityResult reads the
	 * field to ask the back end for the packet.
	 */
	private void satispayCheckoutTaskSucceeded(final String chargeId) {

		Log.i(LOG_TAG, "Abbiamo ottenuto il chargeId dal nostro back end");

		annotatedChargeId = chargeId;

		dbManager.insertSatispayPendingTransaction(currentWallet.getId(), annotatedChargeId, selectedAmountWithDecimalPlaces);
		Log.i(LOG_TAG, "Intent intent = SatispayIntent.payChargeId(" + SATISPAY_SCHEME + ", \"generic\", chargeId);");

		Intent intent = SatispayIntent.payChargeId(SATISPAY_SCHEME, "generic", chargeId);

		// Checks that some installed activity can handle the pay intent before it is started.
		if (SatispayIntent.isIntentSafe(SatispayActivity.this, intent)) {
			Log.i(LOG_TAG, "SatispayIntent.isIntentSafe(this, intent) -> true");
		}
		else {
			Log.e(LOG_TAG, "SatispayIntent.isIntentSafe(this, intent) -> false");
			paymentFailedForUnknownReason();
			return;
		}

		Log.i(LOG_TAG, "startActivityForResult(intent, chargeId);");
		startActivityForResult(intent, REQUEST_PAY_CHARGE_ID);
	}

	/* Riceviamo qui l'esito del pagamento avviato con payChargeId(...):
	* se la richiesta è valida, effettuiamo la chiamata satispayGetNewPacket al back end. */
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent returnedIntent) {

		super.onActivityResult(requestCode, resultCode, returnedIntent);

		Log.i(LOG_TAG, "onActivityResult(int requestCode, int resultCode, Intent data)");

		if(requestCode == REQUEST_PAY_CHARGE_ID) {
			Log.i(LOG_TAG, "SatispayIntent.ApiStatus apiStatus = SatispayIntent.ApiStatus.from(" + resultCode + ", data)");
			// Builds the status from the result code and the returned intent; a valid status means
			// the Satispay app took the request.
			SatispayIntent.ApiStatus apiStatus = SatispayIntent.ApiStatus.from(resultCode, returnedIntent);

			if(apiStatus.isValidRequest()) {
				Log.i(LOG_TAG, "apiStatus.isValidRequest() --> true");
				SharedPreferences mPrefs = getSharedPreferences("myPreferences", MODE_PRIVATE);
				String storedMobileUid = Util.getStoredMobileUid(mPrefs);
				// The first call passes 0 attempts already made, so the request it schedules is
				// attempt 1.
				SatispayGetNewPacketTaskParameters params = new SatispayGetNewPacketTaskParameters(accessToken, annotatedChargeId,
						storedMobileUid, currentWallet.getId(), selectedAmountWithDecimalPlaces);
				launchSatispayGetNewPacketTask(0, params);
			}
			else{
				// The error code indicates the occurred error.
				Log.e(LOG_TAG, "apiStatus.isValidRequest() --> false");
				handleIntentErrorCode(apiStatus.getCode());
			}
		} else {
			Log.e(LOG_TAG, "Errore in onActivityResult(): requestCode NON PREVISTO: " + requestCode);
		}
	}

	/**
	 * Every call relocks the interface. It either gives up with the satispay_115_affaire alert or
	 * schedules attempt n+1 after the safety delay. The task gets both params and the attempt
	 * number and hands them back to satispayGetNewPacketExecuted, which lets a retry go on
	 * counting; for example, attempt 3 answered with 115 calls this with 3 and schedules attempt
	 * 4.
	 */
	private void launchSatispayGetNewPacketTask(int numberOfAlreadyExecutedAttemps, SatispayGetNewPacketTaskParameters params) {

		showProgressBarAndLockUserInterface();
		if(numberOfAlreadyExecutedAttemps > MAX_NUMBER_OF_ASYNC_TASK_ATTEMPTS) {
			Log.d(LOG_TAG, "launchSatispayGetNewPacketTask(): raggiunto numero massimo di tentativi");
			hideProgressBar();
			showAlertDialog(getString(R.string.satispay_115_affaire), getString(android.R.string.ok), (dialog, which) -> SatispayActivity.this.finish());
		} else {
			final int currentAttempt = numberOfAlreadyExecutedAttemps + 1;
			Log.d(LOG_TAG, "launchSatispayGetNewPacketTask(): tentativo " + currentAttempt);
			uiHandler.postDelayed(() -> new SatispayGetNewPacketTask(SatispayActivity.this, params, SatispayActivity.this, currentAttempt)
				.execute(params), SAFETY_SELFBLUE_DELAY_MILLISECONDS);
		}
	}

	/**
	 * No pending row exists yet on this path, because it is inserted only after a successful
	 * checkout. Code 108 goes to the helper that deletes data and exits, and unknown codes show
	 * the generic alert.
	 */
	private void satispayCheckoutTaskFailedWithErrorCode(Integer errorCode) {

		switch(errorCode) {
			case 103:
				showAlertDialog(getString(R.string.overflowRecharge), getString(android.R.string.ok), (dialog, which) -> SatispayActivity.this.finish());
				break;
			case 105:
				showAlertDialog(getString(R.string.merchantNotEnabled), getString(android.R.string.ok), (dialog, which) -> SatispayActivity.this.finish());
				break;
			case 106:
				showAlertDialog(getString(R.string.walletNotFound), getString(android.R.string.ok), (dialog, which) -> SatispayActivity.this.finish());
				break;
			case 108:
				Util.showAlertFor409DeleteDataAndExit(SatispayActivity.this, dbManager);
				break;
			case 111:
				showAlertDialog(getString(R.string.satispay_payment_creation_error), getString(android.R.string.ok), (dialog, which) -> SatispayActivity.this.finish());
				break;
			case 114:
				showAlertDialog(getString(R.string.satispay_phone_number_not_found), getString(android.R.string.ok), (dialog, which) -> SatispayActivity.this.finish());
				break;
			default:
				Log.e(LOG_TAG, "Errore: SatispayCheckoutTask ritorna un error code IMPREVISTO" + errorCode);
				showAlertDialog(getString(R.string.unexpected_error), getString(android.R.string.ok), (dialog, which) -> SatispayActivity.this.finish());
				break;
		}
	}

	/* Gestisce i codici di errore restituiti dall'app Satispay */
	private void handleIntentErrorCode(int errorCode) {

		// The codes handled here come from the Satispay app's ApiStatus, not from the back end.
		Log.i(LOG_TAG, "apiStatus.getCode() = " + errorCode);

		hideProgressBar();

		// For -1, installation is checked again, so a missing app leads to the install prompt and
		// an installed app is treated as an unknown failure.
		switch(errorCode) {
			case -1:
				// Schema Satispay non trovato:
				if (isNotSatispayAppInstalled()) {
					requireSatispayAppInstallation();
				} else {
					Log.e(LOG_TAG, "Errore in handleIntentErrorCode(): caso SatispayIntent.RESULT_ERROR_SCHEME_NOT_FOUND anche se l'app Satispay è installata");
					paymentFailedForUnknownReason();
				}
				break;
			// For 0, 400, 403 and 429, a specific message is shown and the activity closes when it
			// is confirmed.
			case 0:
				showAlertDialog(getString(R.string.satispay_app_might_be_outdated),
					getString(android.R.string.ok), (dialog, which) -> SatispayActivity.this.finish());
				break;
			case 400:
				showAlertDialog(getString(R.string.satispay_check_inserted_data),
					getString(android.R.string.ok), (dialog, which) -> SatispayActivity.this.finish());
				break;
			case 403:
				showAlertDialog(getString(R.string.satispay_user_might_not_be_logged),
						getString(android.R.string.ok), (dialog, which) -> SatispayActivity.this.finish());
				break;
			case 429:
				showAlertDialog(getString(R.string.satispay_too_many_requests),
						getString(android.R.string.ok), (dialog, which) -> SatispayActivity.this.finish());
				break;
			default:
				Log.e(LOG_TAG, "Errore in handleIntentErrorCode(): caso IMPREVISTO " + errorCode);
				paymentFailedForUnknownReason();
				break;
		}
	}

	/**
	 * The catch-all end for Satispay intent problems; it closes the activity once the alert is
	 * confirmed.
	 */
	private void paymentFailedForUnknownReason() {
		hideProgressBar();
		showAlertDialog(getString(R.string.satispay_payment_failed_unknown_reason), getString(android.R.string.ok), (dialog, which) -> SatispayActivity.this.finish());
	}


	/**
	 * Nothing is done at start, because the interface is already locked by
	 * launchSatispayGetNewPacketTask.
	 */
	@Override
	public void satispayGetNewPacketStarted() {
	}

	/* La call http satispayGetNewPacket è andata a buon fine: aggiorniamo i parametri nella tabella wallet
	* e registriamo la transazione di ricarica. */
	private void satispayGetNewPacketTaskSuccessful(String deviceRequest, String resetDeviceRequest, WalletInfo walletInfo) {

		// The wallet to refresh is chosen by the account number from the back-end response, not by
		// currentWallet.
		final int accountNumber = walletInfo.getAccountNumber();
		final int newAvailableAmount = walletInfo.getBalance();
		final long merchantId = walletInfo.getMerchantId();
		final long locationCode = walletInfo.getLocationCode();

		// Stores both device packets and the new balance from the response in the wallet row.
		dbManager.refreshWallet(accountNumber, deviceRequest, resetDeviceRequest, newAvailableAmount);

		final Date currentDate = new Date();

		// The local record of the top-up, typed RICARICA_SATISPAY and stamped with the current
		// time, also carries the scaled amount chosen earlier and the returned balance.
		Transazione tempTransaction = new Transazione(-1, accountNumber, SelfBlueTransactionType.RICARICA_SATISPAY.getValue(), 0,
				currentDate.getTime(), merchantId, 0, selectedAmountWithDecimalPlaces, 0L, locationCode, 0, newAvailableAmount, "", resetDeviceRequest, 0);

		dbManager.insertTempTransaction(tempTransaction);

		// The pending row was inserted with currentWallet's id, so the delete must use the same id
		// together with the same charge id.
		final int walletId = currentWallet.getId();

		// Rimuoviamo la transazione in sospeso ormai completata:
		dbManager.deleteSatispayPendingTransactionByPaymentId(annotatedChargeId, walletId);
		showAlertDialog(getString(R.string.walletRechargeDone), getString(android.R.string.ok),
				(dialog, which) -> SatispayActivity.this.finish());
	}

	/**
	 * Handled like the checkout status codes: 400 and 401 clear the token and exit, and the other
	 * codes show an alert that closes the activity.
	 */
	@Override
	public void satispayGetNewPacketStatusCode(int httpStatusCode) {

		Log.i(LOG_TAG, "SatispayGetNewPacketTask ritorna http status code " + httpStatusCode);
		switch (httpStatusCode) {
			case HttpURLConnection.HTTP_BAD_REQUEST:
			case HttpURLConnection.HTTP_UNAUTHORIZED:
				hideProgressBar();
				Util.showAlertFor401DeleteTokenAndExit(SatispayActivity.this, dbManager);
				break;
			case HttpURLConnection.HTTP_INTERNAL_ERROR:
				hideProgressBar();
				showAlertDialog(getString(R.string.internalServerError), getString(android.R.string.ok),
						(dialog, which) -> SatispayActivity.this.finish());
				break;
			default:
				Log.e(LOG_TAG, "Errore: SatispayGetNewPacketTask ritorna http status code IMPREVISTO " + httpStatusCode);
				hideProgressBar();
				showAlertDialog(getString(R.string.unexpected_error), getString(android.R.string.ok),
					(dialog, which) -> SatispayActivity.this.finish());
				break;
		}
	}

	/**
	 * Code 115 is the only one that retries. Codes 103 and 108 keep the pending row; 112, 113,
	 * 116, 117 and unknown codes delete it. Codes 116 and 117 show no alert and unlock the
	 * interface, so the user can start again from the same screen.
	 */
	private void satispayGetNewPacketTaskExecutedWithErrorCode(Integer errorCode, SatispayGetNewPacketTaskParameters params, int currentAttemptNumber) {

		switch(errorCode) {
			case 103:
				Log.e(LOG_TAG, "Errore: superato importo massimo di ricarica (103)");
				showAlertDialog(getString(R.string.recharge_exceeds_limit), getString(android.R.string.ok),
					(dialog, which) -> SatispayActivity.this.finish());
				break;
			case 108:
				Util.showAlertFor409DeleteDataAndExit(SatispayActivity.this, dbManager);
				break;
			case 112:
				dbManager.deleteSatispayPendingTransactionByPaymentId(annotatedChargeId, currentWallet.getId());
				showAlertDialog(getString(R.string.satispay_payment_error), getString(android.R.string.ok),
					(dialog, which) -> SatispayActivity.this.finish());
				break;
			case 113:
				// id di ricarica non trovato:
				dbManager.deleteSatispayPendingTransactionByPaymentId(annotatedChargeId, currentWallet.getId());
				showAlertDialog(getString(R.string.satispay_recharge_id_not_found), getString(android.R.string.ok),
					(dialog, which) -> SatispayActivity.this.finish());
				break;
			case 115:
				// Ritentiamo la richiesta:
                launchSatispayGetNewPacketTask(currentAttemptNumber, params);
				break;
			// For a duplicate recharge, the pending row is deleted, a log line is written and the
			// interface is unlocked.
			case 116:
				// Ricarica duplicata:
				dbManager.deleteSatispayPendingTransactionByPaymentId(annotatedChargeId, currentWallet.getId());
				Log.e(LOG_TAG, "Errore: ricarica duplicata");
				unlockUserInterface();
				hideProgressBar();
				break;
			// Same handling as 116, without the log line.
			case 117:
				dbManager.deleteSatispayPendingTransactionByPaymentId(annotatedChargeId, currentWallet.getId());
                unlockUserInterface();
				hideProgressBar();
				break;
			default:
				Log.e(LOG_TAG, "Errore: SatispayCheckoutTask ritorna un error code IMPREVISTO" + errorCode);
				dbManager.deleteSatispayPendingTransactionByPaymentId(annotatedChargeId, currentWallet.getId());
				showAlertDialog(getString(R.string.satispay_payment_error), getString(android.R.string.ok),
					(dialog, which) -> SatispayActivity.this.finish());
				break;
		}
	}

	/**
	 * Also reached when the response JSON cannot be parsed. The pending row is left in place and
	 * the activity closes after the alert.
	 */
	@Override
	public void satispayGetNewPacketException(Exception exception) {

		Log.e(LOG_TAG, "Errore: SatispayGetNewPacketTask fallito con eccezione " + exception.getMessage());
		hideProgressBar();
		Util.asyncTaskExecutedWithException(SatispayActivity.this, exception, (dialog, which) -> SatispayActivity.this.finish());
	}

	/**
	 * The raw JSON is parsed here, not in the task, and any parse exception goes to
	 * satispayGetNewPacketException. Params and the attempt number come back from the task so a
	 * 115 retry can reuse them.
	 */
	@Override
	public void satispayGetNewPacketExecuted(String responseJson, SatispayGetNewPacketTaskParameters params, int currentAttemptNumber) {

		SatispayGetNewPacketResponseDTO satispayGetNewPacketResponseDTO;
		try {
			Gson gson = new Gson();
			Type getNewPacketDTOType = new TypeToken<SatispayGetNewPacketResponseDTO>() {}.getType();
			satispayGetNewPacketResponseDTO = gson.fromJson(responseJson, getNewPacketDTOType);
		} catch (Exception exception) {
			satispayGetNewPacketException(exception);
			return;
		}

		if(satispayGetNewPacketResponseDTO.getStatus().equals("OK")) {
			Log.d(LOG_TAG, "SatispayGetNewPacket ritorna status OK");
			String deviceRequest = satispayGetNewPacketResponseDTO.getDevicePacketV1();
			String resetDeviceRequest = satispayGetNewPacketResponseDTO.getDevicePacketV2();
			WalletInfo walletInfo = satispayGetNewPacketResponseDTO.getWalletInfo();
			satispayGetNewPacketTaskSuccessful(deviceRequest, resetDeviceRequest, walletInfo);
		}
		else {
			Integer errorCode = satispayGetNewPacketResponseDTO.getError();
			Log.d(LOG_TAG, "SatispayGetNewPacket ritorna error code " + errorCode);
			satispayGetNewPacketTaskExecutedWithErrorCode(errorCode, params, currentAttemptNumber);
		}
	}

	/**
	 * The "yes" action of the install prompt.
	 */
	private class InstallSatispayAppListener implements DialogInterface.OnClickListener {

		@Override
		public void onClick(DialogInterface dialog, int which) {

			dialog.dismiss();
			showProgressBarAndLockUserInterface();
			// The activity finishes right after opening the store, so once the app is installed
			// the user starts the payment again from the previous screen.
			Intent intent = SatispayIntent.openPlayStore(SatispayActivity.this, SATISPAY_PACKAGE);
			startActivity(intent);
			finish();
		}
	}

    /**
     * unlockUserInterface runs while the placeholder is still selected, so it leaves the button
     * off; SelectedRechargeAmountListener turns it on once a real size is picked.
     */
    @Override
	public void rechargeSizesTaskSucceeded(RechargeSizesResponseDTO rechargeSizesResponseDTO) {

		unlockUserInterface();
		hideProgressBar();

		PaymentActivitiesUtil.rechargeSizesTasksSucceeded(SatispayActivity.this, LOG_TAG,
			rechargeSizesSpinner, rechargeSizesResponseDTO, new SelectedRechargeAmountListener());
	}

	/**
	 * Inputs are unlocked first, and then the shared helper decides how to handle the status code.
	 */
	@Override
	public void rechargeSizesTaskStatusCode(int httpStatusCode) {

		Log.i(LOG_TAG, "RechargeSizesTask eseguito con http status code " + httpStatusCode);

		unlockUserInterface();
		hideProgressBar();

		PaymentActivitiesUtil.preliminaryTaskStatusCode(SatispayActivity.this, dbManager, httpStatusCode);
	}

	@Override
	public void rechargeSizesTaskException(Exception exception) {

		Log.e(LOG_TAG, "Errore: RechargeSizesTask fallito con eccezione " + exception.getMessage());
		hideProgressBar();
		Util.asyncTaskExecutedWithException(SatispayActivity.this,
			exception, (dialog, which) -> SatispayActivity.this.finish());
	}

	/**
	 * Given to PaymentActivitiesUtil along with the spinner once the sizes have loaded.
	 */
	private class SelectedRechargeAmountListener implements AdapterView.OnItemSelectedListener {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

			if(isRechargeAmountValid()) {
				// Spinner items are whole amounts, scaled here by the wallet's decimal places; for
				// example, "10" with 2 decimal places gives 10 × 10² = 1000.
				final long amountWithoutDecimalPlaces = Long.parseLong(rechargeSizesSpinner.getSelectedItem().toString());
				selectedAmountWithDecimalPlaces = (long) (amountWithoutDecimalPlaces * Math.pow(10, currentWallet.getDecimalPlaces()));
			}
			// The button state is worked out again on every selection, so choosing the placeholder
			// turns it off.
			if(isPhoneNumberValid() && isRechargeAmountValid()) activateRechargeButton();
			else deactivateRechargeButton();
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
	}

	/**
	 * The picker calls this only when validity changes, so amount changes are covered by the
	 * spinner listener instead.
	 */
	private class SatispayPhoneNumberValidityChangeListener implements CountryCodePicker.PhoneNumberValidityChangeListener {

		@Override
		public void onValidityChanged(boolean isValidNumber) {
			if(isValidNumber && isRechargeAmountValid()) activateRechargeButton();
			else deactivateRechargeButton();
		}
	}
}
