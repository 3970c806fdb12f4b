package it.garnotix.myapplication.login;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.Log;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatTextView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.net.HttpURLConnection;

import it.garnotix.myapplication.MainActivity;
import it.garnotix.myapplication.R;
import it.garnotix.myapplication.dialogs_util.ActivityWithDialogs;
import it.garnotix.myapplication.dto.MerchantInfo;
import it.garnotix.myapplication.dto.SatispayGetNewPacketResponseDTO;
import it.garnotix.myapplication.dto.StripeUpdateWalletResponseDTO;
import it.garnotix.myapplication.dto.TransactionsResponseWithRechargeListDTO;
import it.garnotix.myapplication.dto.UserInfo;
import it.garnotix.myapplication.dto.UserInfoWithWalletResponseDTO;
import it.garnotix.myapplication.dto.WalletDTO;
import it.garnotix.myapplication.firebase.SendFirebaseTokenTask;
import it.garnotix.myapplication.firebase.SendFirebaseTokenTaskObserver;
import it.garnotix.myapplication.firebase.SendFirebaseTokenTaskParameters;
import it.garnotix.myapplication.main_activity.MainActivityUtil;
import it.garnotix.myapplication.network.BaseHttpAsyncTask;
import it.garnotix.myapplication.nfc.NfcUtils;
import it.garnotix.myapplication.registration.RegisterActivity;
import it.garnotix.myapplication.satispay.SatispayGetNewPacketTaskParameters;
import it.garnotix.myapplication.transactions.SendBackupTransactionsTaskFields;
import it.garnotix.myapplication.transactions.SendTransactionsManager;
import it.garnotix.myapplication.transactions.SendTransactionsManagerResponder;
import it.garnotix.myapplication.transactions.SendTransactionsTaskAction;
import it.garnotix.myapplication.transactions.SendTransactionsTaskFields;
import it.garnotix.myapplication.util.FormUtil;
import it.garnotix.myapplication.util.ToastManager;
import it.garnotix.myapplication.util.Util;
import it.garnotix.myapplication.wizard.ScreenSlidePagerActivity;
import it.garnotix.myapplication.wizard.WizardType;
import it.garnotix.self_db.DBManager;
import it.garnotix.self_db.backup_on_file.CachedTransactionDTO;
import it.garnotix.self_db.model.StripePendingTransaction;
import it.garnotix.self_db.model.Wallet;

/**
 * The launcher. With a stored token it goes straight on to MainActivity; otherwise it shows the
 * login form (and, on the first run, the welcome wizard on top of it). A login asks for a token,
 * then for the user info with wallets, and stores both before MainActivity starts. Access packets
 * that an earlier installation left in the backup file are sent before MainActivity starts.
 */
public class LoginActivity extends ActivityWithDialogs implements SendFirebaseTokenTaskObserver, SendTransactionsManagerResponder {

    private static final String LOG_TAG = "LoginActivity";

    private SharedPreferences sharedPreferences;
    private AppCompatEditText emailEditText;
    private AppCompatEditText passwordEditText;
    private AppCompatButton loginButton;
    private SendTransactionsManager sendTransactionsManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The token, the ids and the wizard flag are all read from this file by name.
        sharedPreferences = getSharedPreferences("myPreferences", MODE_PRIVATE);
        // The mobile uid is sent with the login, so it must exist before the form is used.
        MainActivityUtil.initAppInstanceId(sharedPreferences, sharedPreferences.edit());

        // Only the presence of a token is checked here; its validity is not.
        if (!TextUtils.isEmpty(Util.getStoredAccessToken(sharedPreferences))) {
            // Returning before setContentView leaves every view field null on this path.
            startMainActivityAndFinish();
            return;
        }

        setContentView(R.layout.activity_login);

        emailEditText = findViewById(R.id.activity_login_email);
        passwordEditText = findViewById(R.id.activity_login_password);
        loginButton = findViewById(R.id.activity_login_button);
        AppCompatTextView registerText = findViewById(R.id.activity_login_register);

        // The filter only limits what can be typed; attemptLogin still validates the address.
        emailEditText.setFilters(new InputFilter[]{new FormUtil.EmailInputFilter()});

        loginButton.setOnClickListener(v -> attemptLogin());
        registerText.setOnClickListener(v -> startActivity(new Intent(this, RegisterActivity.class)));

        // First run: the welcome wizard opens over the form and returns to it when finished.
        if (!sharedPreferences.getBoolean("WIZARD_WAS_SHOWN", false)) {
            Intent wizardIntent = new Intent(this, ScreenSlidePagerActivity.class);
            wizardIntent.putExtra("WIZARD_TYPE", WizardType.WELCOME);
            // The cast selects the String overload of putExtra, since a bare null matches several
            // overloads.
            wizardIntent.putExtra("merchantName", (String) null);
            startActivity(wizardIntent);
        }
    }

    /**
     * Checks the form like RegisterActivity does; the first failing field gets the error and the
     * focus, and no call is made.
     */
    private void attemptLogin() {
        // The email is trimmed but the password is not, so its spaces are sent as typed.
        String email = emailEditText.getText() == null ? "" : emailEditText.getText().toString().trim();
        String password = passwordEditText.getText() == null ? "" : passwordEditText.getText().toString();

        if (TextUtils.isEmpty(email)) {
            showFieldError(emailEditText, R.string.error_email_required);
            return;
        }
        if (FormUtil.isEmailInvalid(email)) {
            showFieldError(emailEditText, R.string.error_invalid_email);
            return;
        }
        if (TextUtils.isEmpty(password)) {
            showFieldError(passwordEditText, R.string.error_mypassword);
            return;
        }
        if (FormUtil.isPasswordTooShort(password)) {
            showFieldError(passwordEditText, R.string.error_short_password);
            return;
        }

        // The button stays disabled until the login ends with an error.
        loginButton.setEnabled(false);
        showProgressDialog(getString(R.string.login_in_progress));
        // The stored mobile uid goes with the credentials; initAppInstanceId in onCreate makes
        // sure it exists.
        new LoginTask(this).execute(
                new LoginTaskParameters(email, password, Util.getStoredMobileUid(sharedPreferences)));
    }

    private void showFieldError(AppCompatEditText field, int messageId) {
        field.setError(getString(messageId));
        field.requestFocus();
    }

    void loginTaskExecuted(JsonObject response) {
        JsonElement token = response.get("access_token");
        // A missing, JSON-null or empty token counts as an unexpected failure rather than as wrong
        // credentials.
        if (token == null || token.isJsonNull() || TextUtils.isEmpty(token.getAsString())) {
            loginTaskException(new NullPointerException("access_token = null"));
            return;
        }
        // The token is passed twice: once for the request header, and once to be stored when the
        // user info arrives.
        new UserInfoTask(this, token.getAsString()).execute(new UserInfoTaskParameters(token.getAsString()));
    }

    void loginTaskStatusCode(int httpStatusCode) {
        // Only 401 means wrong credentials; every other code shares the user-info handling.
        if (httpStatusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
            Log.i(LOG_TAG, "LoginTask: credenziali errate");
            // loginFailed re-enables the button before the error goes on the password field.
            loginFailed();
            passwordEditText.setError(getString(R.string.login_wrong_credentials));
            passwordEditText.requestFocus();
            return;
        }
        userInfoTaskStatusCode(httpStatusCode);
    }

    /**
     * Exceptions from both calls share one handler.
     */
    void loginTaskException(Exception exception) {
        userInfoTaskException(exception);
    }

    /**
     * Stores the user, the wallets, the NFC credentials and the promotion ends, then sends the
     * Firebase token if Firebase holds one. The backup packets are sent once that call ends, or at
     * once without a token.
     */
    void userInfoTaskExecuted(UserInfoWithWalletResponseDTO response, String accessToken) {
        UserInfo userInfo = response.getUserInfo();
        // Nothing is stored unless both the user and the wallet list arrived, so a failed login
        // leaves no partial data.
        if (userInfo == null || response.getWallets() == null) {
            userInfoTaskException(new NullPointerException("userInfo or wallets = null"));
            return;
        }

        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("access_token", accessToken);
        editor.putLong("id", userInfo.getId());
        editor.putString("firstName", userInfo.getFirstName());
        editor.putString("lastName", userInfo.getLastName());
        editor.putString("email", userInfo.getEmail());
        editor.putString("user_gender", userInfo.getGender());
        // apply writes to disk later, but the new values are visible at once through this
        // SharedPreferences.
        editor.apply();

        DBManager dbManager = DBManager.getInstance(this);
        for (WalletDTO walletDTO : response.getWallets()) {
            MerchantInfo merchantInfo = walletDTO.getMerchantInfo();
            // The fidelity card fields are not in WalletDTO; the first sync sets them.
            dbManager.insertWallet(new Wallet(
                    walletDTO.getAccountId(),
                    merchantInfo.getCompanyName(),
                    walletDTO.getBalance(),
                    walletDTO.getMerchantId(),
                    walletDTO.getLocationCode(),
                    walletDTO.getCreatedAt(),
                    walletDTO.getDevicePacketV1(),
                    walletDTO.getDevicePacketV2(),
                    merchantInfo.getCurrency(),
                    merchantInfo.getDecimalPlaces(),
                    merchantInfo.getCountry(),
                    userInfo.getId(),
                    merchantInfo.getScaleFactor(),
                    0, 0, 0, 0, 0, 0, 0, 0));
            // endPromotion is in seconds; the stored expiry is in milliseconds.
            if (walletDTO.getEndPromotion() != null) {
                // For example, endPromotion 1,600,000 s is stored as 1,600,000,000 ms.
                Util.storeSocialDrinksExpirationTime(sharedPreferences.edit(), walletDTO.getAccountId(),
                        walletDTO.getEndPromotion() * 1000);
            }
        }
        // The DB is closed before the network calls, and sendBackupTransactions opens it again.
        dbManager.closeDB(this);

        NfcUtils.initNfcCredentials(sharedPreferences, response);

        String firebaseToken = getStoredFirebaseToken();
        // With no Firebase token the Firebase call is skipped and the flow moves on at once.
        if (firebaseToken == null) {
            sendBackupTransactions();
            return;
        }
        // Both callbacks go on to sendBackupTransactions, so the login completes whether or not
        // the token is sent.
        new SendFirebaseTokenTask(this).execute(
                new SendFirebaseTokenTaskParameters(accessToken, firebaseToken, userInfo.getId()));
    }

    void userInfoTaskStatusCode(int httpStatusCode) {
        Log.e(LOG_TAG, "Login fallito con http status code " + httpStatusCode);
        loginFailed();
        // Only 500 gets its own message; every other code gets the generic one.
        if (httpStatusCode == HttpURLConnection.HTTP_INTERNAL_ERROR) {
            ToastManager.showCustomToast(getString(R.string.internalServerError), this);
        } else {
            ToastManager.showCustomToast(getString(R.string.unexpected_error), this);
        }
    }

    void userInfoTaskException(Exception exception) {
        Log.e(LOG_TAG, "Login fallito con eccezione: " + exception.getMessage());
        loginFailed();
        // A failed connection gets its own message; any other exception gets the generic one.
        if (exception instanceof BaseHttpAsyncTask.ConnectionFailedException) {
            ToastManager.showCustomToast(R.string.utils_error_connection_server, this);
        } else {
            ToastManager.showCustomToastForUnexpectedException(LOG_TAG, this);
        }
    }

    /**
     * This undoes what attemptLogin does before its call: it hides the dialog and re-enables the
     * button.
     */
    private void loginFailed() {
        hideProgressDialog();
        loginButton.setEnabled(true);
    }

    /**
     * The token Firebase keeps for this installation; null while it has none, or when Firebase is
     * not set up in this build.
     */
    private String getStoredFirebaseToken() {
        try {
            // getToken returns null while Firebase has no token yet, and it throws
            // IllegalStateException when no default FirebaseApp exists.
            return FirebaseInstanceId.getInstance().getToken();
        } catch (IllegalStateException e) {
            Log.e(LOG_TAG, "Firebase non inizializzato: " + e.getMessage());
            return null;
        }
    }

    @Override
    public void firebaseTokenSentSuccessfully() {
        Log.i(LOG_TAG, "Token Firebase inviato");
        sendBackupTransactions();
    }

    @Override
    public void firebaseTokenNotSent() {
        // MyFirebaseMessagingService sends it again when Firebase renews it.
        Log.e(LOG_TAG, "Errore: token Firebase non inviato");
        sendBackupTransactions();
    }

    /**
     * When the backup file holds packets for a stored wallet, the first such wallet's are sent
     * and MainActivity starts when the queue ends or a call fails; otherwise at once.
     */
    private void sendBackupTransactions() {
        DBManager dbManager = DBManager.getInstance(this);
        // The backup manager has to be set up before backup packets can be read.
        dbManager.initializeBackupManager(Util.createSafeAppNameWithProductFlavor(this), Util.getBackupFileName(this));
        // The loop stops at the first wallet that has packets, so at most one queue is started.
        for (Wallet wallet : dbManager.getAllWallets()) {
            CachedTransactionDTO[] backupTransactions = dbManager.getBackupAccessPackets(wallet.getId());
            if (backupTransactions != null && backupTransactions.length > 0) {
                sendTransactionsManager = new SendTransactionsManager(this, dbManager, new SendBackupTransactionsTaskFields());
                sendTransactionsManager.executeNextTask();
                break;
            }
        }
        dbManager.closeDB(this);
        // Still null only when no wallet had backup packets.
        if (sendTransactionsManager == null)
            startMainActivityAndFinish();
    }

    /**
     * The sent packets leave the backup file; MainActivity's opening sync brings the wallet up to
     * date.
     */
    @Override
    public void onBackupTransactionsResponseDataAvailable(TransactionsResponseWithRechargeListDTO transactionsResponseWithRechargeListDTO) {
        DBManager dbManager = DBManager.getInstance(this);
        // The rows are matched by the account number, location code and merchant id that the
        // server returns, not by the wallet that was queued.
        dbManager.deleteAllTransactionsByLocationCodeAndMerchantId(transactionsResponseWithRechargeListDTO.getWalletInfo().getAccountNumber(),
                transactionsResponseWithRechargeListDTO.getWalletInfo().getLocationCode(),
                transactionsResponseWithRechargeListDTO.getWalletInfo().getMerchantId());
        dbManager.closeDB(this);
    }

    // Any other task of the queue is left to MainActivity's opening sync, which sends it again.

    @Override
    public void onTransactionsResponseDataAvailable(TransactionsResponseWithRechargeListDTO transactionsResponseWithRechargeListDTO, SendTransactionsTaskFields fields) {
    }

    @Override
    public void onStripePendingTransactionsResponseAvailable(StripeUpdateWalletResponseDTO response, StripePendingTransaction pendingTransactionToDeleteAfterSuccess) {
    }

    @Override
    public void onSatispayGetNewPacketResponseAvailable(SatispayGetNewPacketResponseDTO response, SatispayGetNewPacketTaskParameters parameters) {
    }

    @Override
    public void onTaskQueueStarted(SendTransactionsTaskAction sendTransactionsTaskAction) {
    }

    // On a failure the packets stay in the backup file.

    @Override
    public void onTaskFailedWithHttpStatusCode(int httpStatusCode, SendTransactionsTaskAction sendTransactionsTaskAction) {
        Log.e(LOG_TAG, "Invio pacchetti di backup fallito con http status code " + httpStatusCode);
        // A failure does not undo the login; MainActivity starts anyway.
        startMainActivityAndFinish();
    }

    @Override
    public void onTaskFailedWithException(Exception exception, boolean retryWithBackup, SendTransactionsTaskAction sendTransactionsTaskAction) {
        Log.e(LOG_TAG, "Invio pacchetti di backup fallito con eccezione: " + exception.getMessage());
        startMainActivityAndFinish();
    }

    @Override
    public void onTaskQueueTerminated(SendTransactionsTaskAction sendTransactionsTaskAction) {
        startMainActivityAndFinish();
    }

    /**
     * finish removes the login screen, so Back from MainActivity does not return to it.
     */
    private void startMainActivityAndFinish() {
        hideProgressDialog();
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }
}
