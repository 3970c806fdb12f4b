/*
 * Lets the user send part of one stored wallet's balance to another user, identified by email
 * address, with a message attached. onCreate loads the wallet named by the intent and the stored
 * access token, then shows the balance and sets up the amount field. A click validates the inputs
 * in order, shows a progress dialog, posts a P2PSendTask and removes the button's listener so that
 * only one send runs at a time. The P2PSender callbacks hide the dialog and attach a fresh
 * listener, except for the 400, 401 and 409 branches, which hand over to Util alerts. On success
 * the balance, the device packets and the form are refreshed.
 */
package it.garnotix.myapplication.p2p_send;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.view.View;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatTextView;

import com.google.android.material.textfield.TextInputEditText;

import it.garnotix.myapplication.R;
import it.garnotix.myapplication.dialogs_util.ActivityWithDialogs;
import it.garnotix.myapplication.dto.P2PDTO;
import it.garnotix.myapplication.network.NetworkUtils;
import it.garnotix.myapplication.util.FormUtil;
import it.garnotix.myapplication.util.ToastManager;
import it.garnotix.myapplication.util.Util;
import it.garnotix.self_db.DBManager;
import it.garnotix.self_db.model.Wallet;

import java.net.HttpURLConnection;

public class SendP2PActivity extends ActivityWithDialogs implements P2PSender {

    private static final String LOG_TAG = "SendP2PActivity";

    private DBManager dbManager;

    /**
     * Loaded once in onCreate; the success callback overwrites its balance and access packets in
     * memory.
     */
    private Wallet currentWallet;
    /**
     * Read once at creation and passed into every send's parameters.
     */
    private String accessToken;
    private AppCompatEditText amountRequestedEditText;
    private AppCompatEditText receiverMailEditText;
    private TextInputEditText senderMsgEditText;
    private AppCompatButton sendP2PButton;

    private AppCompatTextView balanceTextView;

    private NetworkUtils.InternetConnectivityMonitor internetConnectivityMonitor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send_p2p);
        // Assigned before the wallet check, so onDestroy can close the database even when onCreate
        // ends early.
        dbManager = DBManager.getInstance(this);

        Intent intent = getIntent();
        // A missing extra yields id 0, which is looked up like any other id; a null result ends
        // the activity, so later methods can rely on currentWallet being set.
        int currentWalletId = intent.getIntExtra("accountId", 0);
        currentWallet = dbManager.findWalletById(currentWalletId);
        if (currentWallet == null) {
            Log.e(LOG_TAG, String.format("Error: wallet with id %d is null", currentWalletId));
            ToastManager.showCustomToastForUnexpectedException(LOG_TAG, this);
            finish();
            // finish() does not stop onCreate, so the return keeps the view setup from running
            // with no wallet.
            return;
        }

        SharedPreferences preferences = getSharedPreferences("myPreferences", Context.MODE_PRIVATE);
        accessToken = Util.getStoredAccessToken(preferences);

        balanceTextView = findViewById(R.id.activity_send_p2p_balance);
        // The stored balance is in minor units; the wallet's decimal places and currency turn it
        // into display text.
        final String balanceNotSplit = Util.formatToStringAmount(currentWallet.getBalance(), currentWallet.getDecimalPlaces().intValue(), currentWallet.getCurrency());
        Util.shrinkCurrencySymbolAndSetInTextView(balanceTextView, balanceNotSplit);

        ((AppCompatTextView)findViewById(R.id.activity_send_p2p_merchant)).setText(currentWallet.getName());

        sendP2PButton = findViewById(R.id.send_p2p_recharge_button);
        sendP2PButton.setOnClickListener(new ButtonSendP2PListener());

        amountRequestedEditText = findViewById(R.id.send_credit_edit_text);

        // getDecimalPlaces() is boxed and is unboxed for this comparison; with zero decimals the
        // field takes only plain digits, so only whole amounts reach
        // amountRequestedExceedsBalance.
        if (currentWallet.getDecimalPlaces() > 0) {
            amountRequestedEditText.setFilters(new InputFilter[]{new FormUtil.DecimalDigitsInputFilter(currentWallet.getDecimalPlaces().intValue())});
        }
        else {
            amountRequestedEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
        }

        receiverMailEditText = findViewById(R.id.receiver_address_edit_text);

        senderMsgEditText = findViewById(R.id.send_text_edit_text);

        // Consulted at the start of every click, before any field is checked.
        internetConnectivityMonitor = new NetworkUtils.InternetConnectivityMonitor(this);
    }

    @Override
    protected void onDestroy() {
        dbManager.closeDB(this);
        super.onDestroy();
    }

    /**
     * The balance is held in minor units, so the typed amount is scaled up before comparing. For
     * example, with 2 decimal places, "12.50" becomes 1250 and is compared against a balance such
     * as 1000. The scaled amount is rounded as P2PSendTaskParameters rounds the amount it sends.
     */
    private boolean amountRequestedExceedsBalance(final String amountRequested) {
        return Math.round(Double.valueOf(amountRequested) * Math.pow(10, currentWallet.getDecimalPlaces())) > currentWallet.getBalance();
    }


    @Override
    public void taskFailedWithException(Exception exception) {
        Log.e(LOG_TAG, "Errore: P2PSendTask fallito con eccezione: " + exception.getMessage());
        hideProgressDialog();
        ToastManager.showCustomToastForUnexpectedException(LOG_TAG, this);

        // The click that started the task removed the listener, so it is put back here to allow a
        // retry.
        sendP2PButton.setOnClickListener(new ButtonSendP2PListener());
    }

    @Override
    public void connectionFailedWithHttpStatusCode(int statusCode) {
        Log.i(LOG_TAG, "SendP2PTask fallito con http status code " + statusCode);
        hideProgressDialog();
        // 400 and 401 lead to the same token alert; these two branches and the 409 branch leave
        // the button with no listener, while the remaining branches restore it.
        switch (statusCode) {
            case HttpURLConnection.HTTP_BAD_REQUEST:
            case HttpURLConnection.HTTP_UNAUTHORIZED:
                Util.showAlertFor401DeleteTokenAndExit(this, dbManager);
                break;
            case HttpURLConnection.HTTP_CONFLICT:
                Util.showAlertFor409DeleteDataAndExit(this, dbManager);
                break;
            case HttpURLConnection.HTTP_INTERNAL_ERROR:
                ToastManager.showCustomToast(R.string.internalServerError, this);
                sendP2PButton.setOnClickListener(new ButtonSendP2PListener());
                break;
            default:
                ToastManager.showCustomToast(R.string.unexpected_error, this);
                sendP2PButton.setOnClickListener(new ButtonSendP2PListener());
        }
    }

    @Override
    public void taskFailedWithError(P2PDTO p2PDTO) {
        hideProgressDialog();
        // The status text must exactly match the name of a P2PErrorType constant; any other text
        // makes valueOf throw IllegalArgumentException, and the lines after it do not run.
        P2PErrorType errorType = P2PErrorType.valueOf(p2PDTO.getStatus());
        Log.d(LOG_TAG, "SendP2PTask fallito con error code" + errorType.toString());
        String suffixMsgText;
        switch (errorType) {
            case INSUFFICIENT_CREDIT:
                suffixMsgText = getString(R.string.insufficient_credit_suffix);
                break;
            case RECEIVER_NOT_FOUND:
                suffixMsgText = getString(R.string.receiver_not_found_suffix);
                break;
            case RECEIVER_HAS_NO_WALLET_WITH_THIS_MERCHANT:
                suffixMsgText = getString(R.string.no_wallet_with_this_merchant_suffix);
                break;
            case MESSAGE_TEXT_NOT_VALID:
                suffixMsgText = getString(R.string.msg_text_not_valid_suffix);
                break;
            case FIREBASE_NOTIFICATION_SENDING_ERROR:
                suffixMsgText = getString(R.string.firebase_send_error_suffix);
                break;
            case USER_DISABLED:
                suffixMsgText = getString(R.string.p2p_receiver_is_disabled_suffix);
                break;
            case RECEIVER_CANNOT_RECEIVE_P2P:
                suffixMsgText = getString(R.string.old_app_suffix);
                break;
            default:
                // An empty suffix leaves the toast as the bare prefix, with no colon.
                suffixMsgText = "";
        }

        String msg = getString(R.string.p2p_send_failed_prefix);
        if (!suffixMsgText.isEmpty()) {
            // The prefix is made part of the format string; with prefix "Send failed" and a suffix
            // "S", the toast reads "Send failed:\nS".
            String msgSuffixFormat = msg + ":\n%1$s";
            msg = String.format(msgSuffixFormat,suffixMsgText);
        }
        ToastManager.showCustomToast(msg, this);

        sendP2PButton.setOnClickListener(new ButtonSendP2PListener());
    }

    @Override
    public void P2PSendTaskCompletedWithResult(P2PDTO p2PDTO) {
        Log.d(LOG_TAG, "SendP2PTask completato con successo");
        hideProgressDialog();

        // The server's balance, in minor units, replaces the local one; the packets are taken from
        // the same response.
        final int newBalance = p2PDTO.getWalletInfo().getBalance();
        currentWallet.setBalance(newBalance);
        currentWallet.setAccessPacket40bytes(p2PDTO.getDevicePacketV1());
        currentWallet.setAccessPacket63bytes(p2PDTO.getDevicePacketV2());

        ToastManager.showCustomToast(getString(R.string.p2p_send_success), this);

        final String balanceNotSplit = Util.formatToStringAmount(newBalance, currentWallet.getDecimalPlaces().intValue(), currentWallet.getCurrency());
        Util.shrinkCurrencySymbolAndSetInTextView(balanceTextView, balanceNotSplit);

        // Clearing all three fields means the next send needs fresh input.
        amountRequestedEditText.setText("");
        receiverMailEditText.setText("");
        senderMsgEditText.setText("");
        
        sendP2PButton.setOnClickListener(new ButtonSendP2PListener());
    }

    /**
     * A new instance is attached each time the button is re-enabled.
     */
    private class ButtonSendP2PListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (!internetConnectivityMonitor.phoneIsConnectedToInternet()) {
                ToastManager.showCustomToast(R.string.no_networks_available, SendP2PActivity.this);
                return;
            }

            final Editable amountRequestedEditable = amountRequestedEditText.getText();
            // Only the literal text "0" is rejected here; a value such as "0.00" goes on to the
            // balance check.
            if (amountRequestedEditable == null || amountRequestedEditable.toString() == null || amountRequestedEditable.toString().trim().isEmpty() || amountRequestedEditable.toString().trim().equals("0")) {
                // An empty field gets the keyboard rather than a warning, and the send stops.
                FormUtil.showSoftKeyboard(amountRequestedEditText, SendP2PActivity.this);
                return;
            }
            final String amountRequestedHumanReadable = amountRequestedEditable.toString().trim();
            // Fields are checked in a fixed order (amount, balance, receiver, email format,
            // message), so only the first problem is reported.
            if (amountRequestedExceedsBalance(amountRequestedHumanReadable)) {
                FormUtil.showOrangeWarningAndGoToView(
                        getString(R.string.exceeds_balance_warning),
                        amountRequestedEditText,
                        SendP2PActivity.this);
                return;
            }

            final Editable receiverAddressEditable = receiverMailEditText.getText();
            if (receiverAddressEditable == null || receiverAddressEditable.toString() == null || receiverAddressEditable.toString().trim().isEmpty()) {
                FormUtil.showSoftKeyboard(receiverMailEditText, SendP2PActivity.this);
                return;
            }

            final String receiverAddress = receiverAddressEditable.toString().trim();
            if (FormUtil.isEmailInvalid(receiverAddress)) {
                FormUtil.showOrangeWarningAndGoToView(
                        getString(R.string.error_invalid_email),
                        receiverMailEditText,
                        SendP2PActivity.this);
                return;
            }

            final Editable senderMsgEditable = senderMsgEditText.getText();
            // The message is required; whitespace alone counts as empty because of trim().
            if (senderMsgEditable == null || senderMsgEditable.toString() == null || senderMsgEditable.toString().trim().isEmpty()) {
                FormUtil.showSoftKeyboard(senderMsgEditText, SendP2PActivity.this);
                return;
            }

            final String senderMsg = senderMsgEditable.toString().trim();

            // Every P2PSender callback hides this dialog.
            showProgressDialog(getString(R.string.getBToken));

            // The amount is passed as the trimmed text, not scaled to minor units here.
            P2PSendTaskParameters sendTaskParameters = new P2PSendTaskParameters(accessToken,
                    amountRequestedHumanReadable,
                    receiverAddress,
                    senderMsg,
                    currentWallet);

            // post() runs the task only after this onClick returns, and so after the listener is
            // cleared below.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(() -> new P2PSendTask(SendP2PActivity.this, receiverAddress).
                    execute(sendTaskParameters));

            // With no listener, repeated taps do nothing while the send is in flight.
            sendP2PButton.setOnClickListener(null);
        }
    }

}
