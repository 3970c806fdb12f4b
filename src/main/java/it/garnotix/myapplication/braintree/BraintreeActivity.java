/*
 * Runs a wallet top-up through the Braintree Drop-in. onCreate loads the wallet, registers a
 * receiver and downloads the recharge amounts, and choosing an amount arms the recharge button. A
 * click starts a token request, the Drop-in screen returns a nonce and a method type, and the
 * allowed methods are then checked before MakePaymentTask sends the payment. Task results come
 * back as in-app broadcasts that the inner receiver dispatches by action, so each step starts only
 * after the previous step's broadcast. The fields nonce, selectedPaymentMethod and selectedAmount
 * carry data between these steps, and a successful payment refreshes the wallet and stores a
 * transaction in the local database.
 */
package it.garnotix.myapplication.braintree;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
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
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;

import com.braintreepayments.api.dropin.DropInActivity;
import com.braintreepayments.api.dropin.DropInRequest;
import com.braintreepayments.api.dropin.DropInResult;
import com.braintreepayments.api.models.ThreeDSecureRequest;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import it.garnotix.ble.core.access_packet.SelfBlueTransactionType;
import it.garnotix.myapplication.R;
import it.garnotix.myapplication.dialogs_util.ActivityWithDialogs;
import it.garnotix.myapplication.dto.BraintreeGetPaymentMethodsResponseDTO;
import it.garnotix.myapplication.dto.BraintreeGetTokenResponseDTO;
import it.garnotix.myapplication.dto.BraintreeMakePaymentResponseDTO;
import it.garnotix.myapplication.dto.Payment;
import it.garnotix.myapplication.dto.RechargeSizesResponseDTO;
import it.garnotix.myapplication.util.PaymentActivitiesUtil;
import it.garnotix.myapplication.util.ToastManager;
import it.garnotix.myapplication.util.Util;
import it.garnotix.self_db.DBManager;
import it.garnotix.self_db.model.Transazione;
import it.garnotix.self_db.model.Wallet;

import java.util.Date;
import java.util.List;
import java.util.Objects;

/**
 * Activity per la ricarica tramite Braintree.
 */
@SuppressWarnings("deprecation")
public class BraintreeActivity extends ActivityWithDialogs implements RechargeSizesTaskResponder {

	/**
	 * Tag per i log di questa attività.
	 */
	private static final String LOG_TAG = "BraintreeActivity";

	/**
	 * Tags the Drop-in launch in dropIn so that onActivityResult can ignore results from any other
	 * request.
	 */
	private static final int DROP_IN_REQUEST_CODE = 1;
	
	/**
	 * Set in onActivityResult and sent with the payment only after the payment-method check
	 * passes.
	 */
	private String nonce;
	
	/**
	 * Kept as one final instance because unregisterReceiver in onDestroy must get the same object
	 * that was registered.
	 */
	private final BroadcastReceiver braintreeBroadcastReceiver = new BraintreeActivityBroadcastReceiver();
	
	// Wallet su cui effettuare la ricarica.
	private Wallet currentWallet;
	
	// UI.
	private ProgressBar progressBar;
	
	/**
	 * Shows either the waiting message passed to lockUserInterface or the standard instructions
	 * restored on unlock.
	 */
	private AppCompatTextView hintTextView;
	
	/**
	 * Holds either the single placeholder or the amounts from the server; its selected text is
	 * parsed as a whole number in safelyActivateRechargeButton.
	 */
	private AppCompatSpinner rechargeAmountsSpinner;
	
	/**
	 * Never set disabled as a view; it is switched on and off by attaching or removing its click
	 * listener and changing its background.
	 */
	private AppCompatButton rechargeButton;
	
	// Variabile di classe contenente l'importo associato alla ricarica selezionata (0L se non ci sono
	// ricariche).
	private long selectedAmount = 0L;

	// Utilizzato per ottenere dati dal database.
	private DBManager dbManager;

	// Il token di accesso utente salvato nelle preferenze.
	private String accessToken;

	/**
	 * Il metodo di pagamento selezionato nel Drop-in, in maiuscolo.
	 */
	private String selectedPaymentMethod;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_braintree);

		progressBar = findViewById(R.id.activity_braintree_pBar);
		hintTextView = findViewById(R.id.activity_braintree_txtLegend);
		rechargeAmountsSpinner = findViewById(R.id.activity_braintree_spinner);
		rechargeButton = findViewById(R.id.activity_braintree_recharge_button);
		// This placeholder must match the one checked in safelyActivateRechargeButton, which keeps
		// the button inert until real amounts load.
		String[] rechargeAmounts = {"- - -"};
		ArrayAdapter<String> amountsForSpinnerItems = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, rechargeAmounts);
        rechargeAmountsSpinner.setAdapter(amountsForSpinnerItems);

		AppCompatTextView merchantTextView = findViewById(R.id.activity_braintree_merchant);
		AppCompatTextView currencyTextView = findViewById(R.id.activity_braintree_txt_currency);
		dbManager = DBManager.getInstance(this);
        // A missing extra gives 0; whatever id is read, a null lookup below shows an error toast
        // and closes the activity.
        int walletId = getIntent().getIntExtra("accountId", 0);

        currentWallet = dbManager.findWalletById(walletId);
		if (currentWallet == null) {
			ToastManager.showCustomToastForUnexpectedException(LOG_TAG, this);
			Log.e(LOG_TAG, String.format("Error: wallet with id %d is null", walletId));
			finish();

			// Returning here skips the receiver registration, so the unregister in onDestroy fails
			// and is only logged there.
			return;
        }

		accessToken = Util.getStoredAccessToken(getSharedPreferences("myPreferences",
                Context.MODE_PRIVATE));

		merchantTextView.setText(currentWallet.getName());
		// For the "LAV" currency a fixed symbol is shown in place of the currency code.
		if (currentWallet.getCurrency().equals("LAV")) {
			currencyTextView.setText("\u2615");
		} else {
			currencyTextView.setText(currentWallet.getCurrencyCode());
		}

		// Registered before any task starts, so no result broadcast can arrive before the receiver
		// is listening.
		registerBraintreeActivityBroadcastReceiver();

		// Scarica dal server l'elenco degli importi da mostrare nell'apposito spinner.
		String url = String.format("https://vending.payments.example/braintree/v1/recharges/merchant/%s", String.valueOf(currentWallet.getMerchantId()));
        // Posting to the main looper runs the download after onCreate returns; its results come
        // back through the RechargeSizesTaskResponder methods below.
        new Handler(Looper.getMainLooper()).post(() -> new RechargeSizesTask(BraintreeActivity.this)
				.execute(new RechargeSizesTaskParameters(accessToken, url)));
    }
    
    @Override
    protected void onDestroy() {
		// Unregistering first keeps late task broadcasts, which use dbManager in caseBraintreeOk,
		// away from a closed database.
		unregisterBraintreeActivityBroadcastReceiver();
		dbManager.closeDB(this);
		super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
        // Results for any other request code are left to the superclass alone.
        if (requestCode != DROP_IN_REQUEST_CODE) {
        	return;
        }

        if (resultCode == Activity.RESULT_OK) {
			// On success both the nonce and the method type must be present; requireNonNull turns
			// either missing value into the exception caught below, which closes the activity.
			DropInResult result = data.getParcelableExtra(DropInResult.EXTRA_DROP_IN_RESULT);
			try {
				nonce = Objects.requireNonNull(result.getPaymentMethodNonce()).getNonce();
				// Upper-cased so it can be compared with exact equals against the server's payment
				// method types in caseBraintreeGetPaymentMethods.
				selectedPaymentMethod = Objects.requireNonNull(result.getPaymentMethodType())
						.getCanonicalName().toUpperCase();
			} catch (NullPointerException ex) {
				ToastManager.showCustomToastForUnexpectedException(LOG_TAG, this);
				Log.e(LOG_TAG, "Errore: " + ex.getMessage());
				finish();
				return;
			}

			// The allowed methods for this wallet are fetched next; the flow continues in
			// caseBraintreeGetPaymentMethods, which sends the payment.
			new BraintreeGetPaymentMethodsTask(this)
					.execute(new BraintreeGetPaymentMethodsTaskParameters(accessToken, currentWallet.getId()));
		} else if (resultCode == Activity.RESULT_CANCELED) {
			// A cancelled Drop-in returns the screen to its ready state so the user can pick an
			// amount and try again.
			safelyUnlockUserInterface();
		} else {
			// Any other result code carries the Drop-in error as a serializable extra, which is
			// only logged before a generic toast.
			Exception exception = (Exception) data.getSerializableExtra(DropInActivity.EXTRA_ERROR);
			Log.e(LOG_TAG, "Errore in onActivityResult(): resultCode = " + resultCode + ", exception.getMessage() = " +
					exception.getMessage());
			ToastManager.showCustomToast(getString(R.string.unexpected_error), this);
			safelyUnlockUserInterface();
		}
    }

	/**
	 * Imposta un'interfaccia in attesa.
	 * @param legend testo da mostrare nella label.
	 */
	private void lockUserInterface(String legend) {
		// Both the spinner and the button go inert, so the amount cannot change and no new
		// transaction can start while one is running.
		progressBar.setVisibility(View.VISIBLE);
		hintTextView.setText(legend);
		rechargeAmountsSpinner.setEnabled(false);
		deactivateRechargeButton();
	}
	
	/**
	 * Ripristina l'interfaccia iniziale.
	 */
	private void safelyUnlockUserInterface() {
		// Arming the button first also refreshes selectedAmount from the current spinner item.
		safelyActivateRechargeButton();
		rechargeAmountsSpinner.setEnabled(true);
		hintTextView.setText(R.string.paypal_instructions);
		progressBar.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Abilita il bottone recharge.
	 */
	private void safelyActivateRechargeButton() {
		// Every unlock reads the selection again; with the placeholder the button stays inert and
		// selectedAmount keeps its previous value, which is 0 before any amount is chosen.
		String selectedValue = rechargeAmountsSpinner.getSelectedItem().toString();
        if (selectedValue.equals("- - -")) {
        	deactivateRechargeButton();
			return;
        }
        
        // The amount is in whole units, e.g. an item "5" gives 5; caseBraintreeGetPaymentMethods
        // later scales it by the wallet's decimal places.
        selectedAmount = Long.parseLong(selectedValue);
		rechargeButton.setBackgroundDrawable(getDrawable(R.drawable.background_primary_color));
		// A new listener is attached on every activation and replaces the previous one.
		rechargeButton.setOnClickListener(new StartTransactionListener());
	}
	
	/**
	 * Disabilita il bottone recharge.
	 */
	private void deactivateRechargeButton() {
		rechargeButton.setBackgroundDrawable(getDrawable(R.drawable.background_disabled_button));
		// Removing the listener is what actually disables the button.
		rechargeButton.setOnClickListener(null);
    }
	
	/**
	 * Scollega il BroadcastReceiver dedicato a questa attività.
	 */
	private void unregisterBraintreeActivityBroadcastReceiver() {
    	Log.d(LOG_TAG, "unregisterBraintreeActivityBroadcastReceiver");
    	// Unregistering a receiver that was never registered throws, for example after onCreate
    	// returned early on a null wallet, so the failure is only logged.
    	try {
    		unregisterReceiver(braintreeBroadcastReceiver);
    	} catch (Exception e) {
    		Log.d(LOG_TAG, "unregisterBraintreeActivityBroadcastReceiver():\n" + e.getMessage());
       	}
	}
    
	private void startTransaction() {
		Log.d(LOG_TAG, "walletId: " + currentWallet.getId());
		// The interface stays locked from here until a later step unlocks it or the activity
		// finishes.
		lockUserInterface(getString(R.string.callBt));
       
		new BraintreeGetTokenTask(this).execute(new BraintreeGetTokenTaskParameters(accessToken, currentWallet.getId()));
    }

	/**
	 * Registra il braintreeBroadcastReceiver per i vari
	 * messaggi Intent necessari.
	 */
	private void registerBraintreeActivityBroadcastReceiver() {
    	Log.d(LOG_TAG, "registerBraintreeActivityBroadcastReceiver");
    	try {
    		// RECEIVER_NOT_EXPORTED accepts only broadcasts from this app, which matches the
    		// senders that set their package before sending.
    		ContextCompat.registerReceiver(this, braintreeBroadcastReceiver, getBraintreeActivityIntentFilter(),
					ContextCompat.RECEIVER_NOT_EXPORTED);
    	} catch (Exception e) {
    		Log.d(LOG_TAG, "registerBraintreeActivityBroadcastReceiver():\n" + e.getMessage());
    	}
	}
	
	/**
	 * Richiama il costruttore di IntentFilter per impostare i tipi di messaggi 
	 * intent su cui registrare il braintreeBroadcastReceiver.
	 * 
	 * @return l'intent filter che contiene gli addAction necessari per eseguire la registrazione del braintreeBroadcastReceiver.
	 */
	private IntentFilter getBraintreeActivityIntentFilter() {
		// BRAINTREE_TASK_STATUS_UNEXPECTED has no case of its own in the receiver's switch and is
		// handled by its default branch.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("braintreeGetToken");
		intentFilter.addAction("braintreeGetPaymentMethods");
		intentFilter.addAction("BraintreeOK");
		intentFilter.addAction("BRAINTREE_TASK_STATUS_400_401");
		intentFilter.addAction("BRAINTREE_TASK_STATUS_409");
		intentFilter.addAction("BRAINTREE_TASK_STATUS_500");
		intentFilter.addAction("BRAINTREE_TASK_STATUS_UNEXPECTED");

		return intentFilter;
	}

	@Override
	public void rechargeSizesTaskSucceeded(RechargeSizesResponseDTO responseDTO) {
		// At this point the spinner still shows the placeholder, so the unlock leaves the button
		// inert; the listener passed below arms it again once an amount is selected.
		safelyUnlockUserInterface();
		PaymentActivitiesUtil.rechargeSizesTasksSucceeded(this, LOG_TAG, rechargeAmountsSpinner, responseDTO,
				new SelectedRechargeAmountListener());
	}

	@Override
	public void rechargeSizesTaskStatusCode(int statusCode) {
		Log.i(LOG_TAG, "RechargeSizesTask eseguito con http status code " + statusCode);
		safelyUnlockUserInterface();
		// Non-success status codes go to the shared helper together with the database manager.
		PaymentActivitiesUtil.preliminaryTaskStatusCode(this, dbManager, statusCode);
	}

	@Override
	public void rechargeSizesTaskException(Exception exception) {
		Log.e(LOG_TAG, "Errore: rechargeSizesTask fallito con eccezione: " + exception.getMessage());
		safelyUnlockUserInterface();
		// Dismissing the error dialog closes the activity, since no amounts can be chosen.
		DialogInterface.OnClickListener onAlertDialogDismiss = (dialog, which) -> finish();
		Util.asyncTaskExecutedWithException(this, exception, onAlertDialogDismiss);
	}

	/**
	 * BroadcastReceiver che gestisce i messaggi inviati dai task Braintree.
	 */
	private class BraintreeActivityBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action == null) {
				return;
			}

			// The three success actions return from their handlers; of the error actions, 500
			// finishes at once and the others fall through to a rebroadcast under a new action.
			Intent repeatIntent;
			switch (action) {
				case "braintreeGetToken":
					caseBraintreeGetToken(intent);
					return;
				case "braintreeGetPaymentMethods":
					caseBraintreeGetPaymentMethods(intent);
					return;
				case "BraintreeOK":
					caseBraintreeOk(context, intent);
					return;
				case "BRAINTREE_TASK_STATUS_400_401":
					repeatIntent = new Intent("HTTP_ERROR_400_OR_401");
					break;
				case "BRAINTREE_TASK_STATUS_409":
					repeatIntent = new Intent("409Flux");
					break;
				case "BRAINTREE_TASK_STATUS_500":
					ToastManager.showCustomToast(R.string.internalServerError, BraintreeActivity.this);
					finish();
					return;
				default:
					repeatIntent = new Intent("http_status_code_unexpected");
					break;
			}
			// The original extras are copied onto the renamed intent, the package keeps it inside
			// this app, and the activity then closes; e.g. a 409 arrives as
			// BRAINTREE_TASK_STATUS_409 and leaves as 409Flux.
			repeatIntent.putExtras(intent);
			repeatIntent.setPackage(context.getPackageName());
			context.sendBroadcast(repeatIntent);
			finish();
		}

		private void showAlertAndFinishActivity(String alertMessage) {
			// Finishing waits until the user taps OK on the dialog.
			showAlertDialog(alertMessage, getString(android.R.string.ok), (dialog, which) -> finish());
		}

		private void caseBraintreeGetToken(Intent intent) {
			Log.i(LOG_TAG, "caseBraintreeGetToken()");

			String responseBodyString = intent.getStringExtra("response_body");
			BraintreeGetTokenResponseDTO readValue;
			try {
				// Gson throws JsonSyntaxException on malformed JSON, which ends the activity
				// behind an alert.
				readValue = new Gson().fromJson(responseBodyString, BraintreeGetTokenResponseDTO.class);
			} catch (JsonSyntaxException ex) {
				Log.e(LOG_TAG, "Errore di deserializzazione: " + ex.getMessage());
				showAlertAndFinishActivity(getString(R.string.unexpected_error));
				return;
			}

			// Only status OK carries a usable token; otherwise the error code picks the message,
			// with 105 and 106 mapped to their own strings and every other code to a generic one.
			if (readValue.getStatus().equals("OK")) {
				// recupera il braintree token.
				String token = readValue.getToken();
				dropIn(token);
				return;
			}

            // Each branch shows an alert that finishes the activity, so return and break have the
            // same effect here.
            switch (readValue.getError()) {
				case 105:
					showAlertAndFinishActivity(getString(R.string.merchantNotEnabled));
					return;
				case 106:
					showAlertAndFinishActivity(getString(R.string.walletNotFound));
					break;
				default:
					showAlertAndFinishActivity(getString(R.string.unexpected_error));
					break;
            }
        }

		private void dropIn(String authorization) {
			Log.i(LOG_TAG, "dropIn: " + authorization);
			// The 3-D Secure amount is the whole-unit selectedAmount as text, e.g. 5 becomes "5",
			// not the scaled minor-unit value later sent with the payment.
			ThreeDSecureRequest threeDSecureRequest = new ThreeDSecureRequest()
					.versionRequested(ThreeDSecureRequest.VERSION_2)
					.amount(String.valueOf(selectedAmount));
			// The client token authorises the Drop-in, and vaultManager(true) lets the user manage
			// saved payment methods inside it.
			DropInRequest dropInRequest = new DropInRequest()
					.requestThreeDSecureVerification(true)
					.clientToken(authorization)
					.threeDSecureRequest(threeDSecureRequest)
					.vaultManager(true);
			// The result comes back to onActivityResult under DROP_IN_REQUEST_CODE.
			startActivityForResult(dropInRequest.getIntent(BraintreeActivity.this), DROP_IN_REQUEST_CODE);
		}

		private void caseBraintreeGetPaymentMethods(Intent intent) {
			// The interface stays locked from here until the payment response arrives or the
			// activity finishes.
			lockUserInterface(getString(R.string.checkPayments));
			String responseBodyString = intent.getStringExtra("response_body");

			// The preferences are only passed along to MakePaymentTask.
			SharedPreferences preferences = getSharedPreferences("myPreferences",
					Context.MODE_PRIVATE);

			BraintreeGetPaymentMethodsResponseDTO readValue;
			try {
				readValue = new Gson().fromJson(responseBodyString, BraintreeGetPaymentMethodsResponseDTO.class);
			} catch (JsonSyntaxException ex) {
                Log.e(LOG_TAG, "Errore: JsonSyntaxException in caseBraintreeGetPaymentMethods: " + ex.getMessage());

				ToastManager.showCustomToastForUnexpectedException(LOG_TAG, BraintreeActivity.this);
				finish();
				return;
            }

			// Any non-zero error code aborts before the method list is read.
			if (readValue.getError() != 0) {
                Log.e(LOG_TAG, "Errore: in caseBraintreeGetPaymentMethods readValue.getError() = " +
                        readValue.getError() + " e readValue.getStatus() = " + readValue.getStatus());

				ToastManager.showCustomToastForUnexpectedException(LOG_TAG, BraintreeActivity.this);
				finish();
				return;
			}

			// Controlla che il metodo di pagamento usato sia della lista dei metodi di pagamento consentiti.
			List<Payment> paymentsList = readValue.getPayments();
			if (paymentsList == null || paymentsList.isEmpty()) {
				Log.e(LOG_TAG, "Errore: in caseBraintreeGetPaymentMethods readValue.getPayments() è null o vuoto");

				ToastManager.showCustomToastForUnexpectedException(LOG_TAG, BraintreeActivity.this);
				finish();
				return;
			}

			// The Drop-in method type, upper-cased in onActivityResult, must equal one of the
			// server's types exactly; with no match the payment is never sent.
			boolean foundAllowedPaymentMethod = false;
			for (Payment payment : paymentsList) {
				if (payment.getPaymentMethodType().equals(selectedPaymentMethod)) {
					foundAllowedPaymentMethod = true;
					break;
				}
			}

			if (!foundAllowedPaymentMethod) {
				Log.e(LOG_TAG, "Errore: in caseBraintreeGetPaymentMethods metodo di pagamento non trovato");

				ToastManager.showCustomToastForUnexpectedException(LOG_TAG, BraintreeActivity.this);
				finish();
				return;
			}

			// selectedAmount is still 0 when no amount was ever chosen, so no payment is
			// attempted.
			if (selectedAmount == 0L) {
				ToastManager.showCustomToastForUnexpectedException(LOG_TAG, BraintreeActivity.this);
				Log.e(LOG_TAG, "Errore: in caseBraintreeGetPaymentMethods selectedAmount = 0L");

				finish();
				return;
			}

			// Converts whole units to minor units: with 2 decimal places, 5 becomes 5 × 10² = 500;
			// the double result is cast back to long.
			long selectedAmountInDecimalPlaces = (long)(selectedAmount * Math.pow(10, currentWallet.getDecimalPlaces()));
			// The scaled amount goes to both the task and its parameters; caseBraintreeOk later
			// reads a minor-unit amount from the SELECTED_BRAINTREE_AMOUNT extra.
			new MakePaymentTask(BraintreeActivity.this, selectedAmountInDecimalPlaces).execute(new MakePaymentTaskParameters(
					accessToken, nonce, selectedPaymentMethod, preferences, currentWallet.getId(),
					selectedAmountInDecimalPlaces));
		}

		private void caseBraintreeOk(Context context, Intent intent) {
			// Unlocking first restores the screen even when parsing fails below and the activity
			// closes.
			safelyUnlockUserInterface();

			String responseBodyString = intent.getStringExtra("response_body");
			// This amount is in minor units, unlike the whole-unit selectedAmount field.
			long selectedAmountWithDecimalPlaces = intent.getLongExtra("SELECTED_BRAINTREE_AMOUNT", 0L);

			BraintreeMakePaymentResponseDTO readResponse;
			try {
				readResponse = new Gson().fromJson(responseBodyString, BraintreeMakePaymentResponseDTO.class);
			} catch (JsonSyntaxException ex) {
				Log.e(LOG_TAG, "Errore: JsonSyntaxException in caseBraintreeOk: " + ex.getMessage());

				ToastManager.showCustomToastForUnexpectedException(LOG_TAG, BraintreeActivity.this);
				finish();
				return;
			}

			String status = readResponse.getStatus();
			// On success the wallet row is refreshed with the server's balance and device packets
			// before the transaction is stored, both keyed by the returned account number.
			if (status.equals("OK")) {
				// Aggiorna gli importi nel DB.
				dbManager.refreshWallet(readResponse.getWalletInfo().getAccountNumber(),
						readResponse.getDevicePacketV1(), readResponse.getDevicePacketV2(),
						readResponse.getWalletInfo().getBalance());
				// Inserisce la transazione nel DB.
				Date now = new Date();
				// The record holds the minor-unit amount, the current time in milliseconds, the
				// wallet's merchant and location codes, and the new balance.
				Transazione transazione = new Transazione(-1,
						readResponse.getWalletInfo().getAccountNumber(),
						SelfBlueTransactionType.RICARICA_BRAINTREE.getValue(),
						0, now.getTime(),
						currentWallet.getMerchantId(),
						0, selectedAmountWithDecimalPlaces, 0L,
						currentWallet.getLocationCode(), 0, readResponse.getWalletInfo().getBalance(),
						"", readResponse.getDevicePacketV2(), 0L);

				dbManager.insertTempTransaction(transazione);

				showAlertAndFinishActivity(getString(R.string.walletRechargeDone));
			} else {
				Log.e(LOG_TAG, "Errore: in caseBraintreeOk() si ha readValue.getError() = " + readResponse.getError() +
						" e readValue.getErrorMessage() = " + readResponse.getErrorMessage());

				// Each server error code picks its own message, and every branch except 108 ends
				// with an alert that finishes the activity.
				switch (readResponse.getError()) {
					case 101:
						showAlertAndFinishActivity(getString(R.string.paymentMethodNotAllowed));
						break;
					case 105:
						showAlertAndFinishActivity(getString(R.string.merchantNotEnabled));
						break;
					case 106:
						showAlertAndFinishActivity(getString(R.string.walletNotFound));
						break;
					case 103:
						showAlertAndFinishActivity(getString(R.string.overflowRecharge));
						break;
					case 102:
						showAlertAndFinishActivity(getString(R.string.transactionError));
						break;
					case 107:
						showAlertAndFinishActivity(getString(R.string.braintree_bad_gateway));
						break;
					case 108:
						// Code 108 is rebroadcast as BRAINTREE_TASK_STATUS_409 with the same
						// extras; this receiver then handles it like an HTTP 409, rebroadcasting
						// 409Flux and finishing.
						Intent intent409 = new Intent("BRAINTREE_TASK_STATUS_409");
						intent409.putExtras(intent);
						intent409.setPackage(context.getPackageName());
						context.sendBroadcast(intent409);
						break;
					default:
						showAlertAndFinishActivity(getString(R.string.unexpected_error));
						break;
				}
			}
		}
	}

	/**
	 * Attached by safelyActivateRechargeButton; each click starts a new token request.
	 */
	private class StartTransactionListener implements View.OnClickListener {
		@Override
        public void onClick(View v) {
			startTransaction();
		}
    }

	/**
	 * Passed to PaymentActivitiesUtil with the amounts; every selection, placeholder included,
	 * reruns the unlock so the button and selectedAmount follow the chosen item.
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
