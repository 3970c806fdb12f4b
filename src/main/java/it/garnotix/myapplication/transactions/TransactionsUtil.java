package it.garnotix.myapplication.transactions;

import android.content.Context;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import it.garnotix.ble.core.access_packet.SelfBlueTransactionType;
import it.garnotix.myapplication.R;
import it.garnotix.myapplication.dialogs_util.ActivityWithDialogs;
import it.garnotix.myapplication.dto.RechargeResponse;
import it.garnotix.myapplication.dto.TransactionsResponseWithRechargeListDTO;
import it.garnotix.myapplication.dto.WalletInfo;
import it.garnotix.myapplication.util.ToastManager;
import it.garnotix.myapplication.util.Util;
import it.garnotix.self_db.DBManager;
import it.garnotix.self_db.model.FirebaseNotification;
import it.garnotix.self_db.model.Transazione;
import it.garnotix.self_db.model.Wallet;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

@SuppressWarnings({"WeakerAccess", "unused"})
public class TransactionsUtil {
    @SuppressWarnings("FieldCanBeLocal")
    private static final String LOG_TAG = "TransactionsUtil";

    static final int NOTIFICATION_ID = 1;

    /**
     * Ritorna l'id del notification channel, specifico per l'app:
     * il valore di R.string.app_name seguito da "BackgroundTransactions".
     */
    static String getNotificationChannelId(Context context) {
        return context.getString(R.string.app_name) + "BackgroundTransactions";
    }

    /**
     * Mi dice il nome del channel
     */
    static String getNotificationReadableDescription(Context context) {
        return context.getString(R.string.send_transactions);
    }


    /**
     * Elabora la lista delle RechargeResponse del wallet: gestisce quelle già usate, mostra un dialog per
     * quella toccata dall'utente ancora in pendenza e salva nel db quelle non ancora note. Se la notifica
     * indicata da optionalRechargeId non compare nella lista viene segnata come già utilizzata.
     */
    public static synchronized void manageRechargeResponseList(final Context context, final DBManager dbManager, final TransactionsResponseWithRechargeListDTO transactionsResponseWithRechargeListDTO, final
    long optionalRechargeId, final boolean showDialog) {
        final WalletInfo walletInfo = transactionsResponseWithRechargeListDTO.getWalletInfo();
        // The wallet is looked up by the account number from the response, so a missing local
        // wallet stops all processing before any notification is touched.
        final Wallet wallet = dbManager.findWalletById(walletInfo.getAccountNumber());
        if (wallet == null) {
            Log.i(LOG_TAG, "Error: wallet not found on manageRechargeResponseList");

            // The toast needs an AppCompatActivity; from a background context the failure is only
            // logged.
            if (context instanceof AppCompatActivity) {
                if (showDialog)
                    ToastManager.showCustomToastForUnexpectedException(LOG_TAG, (AppCompatActivity) context);
            }
            return;
        }

        final List<RechargeResponse> rechargeResponseList = transactionsResponseWithRechargeListDTO.getRechargeResponseList();
        final Set<Long> rechargeIdSet = new HashSet<>();

        FirebaseNotification alreadyRedeemedNotification = null;
        // Zero means no notification was tapped, so no lookup is made and the final
        // already-redeemed check is skipped.
        if (optionalRechargeId != 0)
            alreadyRedeemedNotification = dbManager.findNotificationByRechargeId(optionalRechargeId);

        // Scorro la lista delle RechargeResponse e ne raccolgo gli id
        for (final RechargeResponse rechargeResponse : rechargeResponseList) {
            final Long currentRechargeId = rechargeResponse.getRechargeId();
            // Every id is collected, used or not, so the final check can tell whether the tapped
            // recharge is still listed by the server.
            rechargeIdSet.add(currentRechargeId);

            // Se la notifica risulta già redeemed agisco in consequenza
            if (rechargeResponse.isUsed()) {
                manageUsedResponse(context, dbManager, transactionsResponseWithRechargeListDTO, rechargeResponse, currentRechargeId, wallet, showDialog);
            } else {
                // Show one alert dialog che spieghi che la notifica deve ancora arrivare
                if (Objects.equals(optionalRechargeId, currentRechargeId)) {
                    if (context instanceof ActivityWithDialogs) {
                        if (showDialog) {
                            final int decimalPlaces = wallet.getDecimalPlaces().intValue();
                            final String currency = wallet.getCurrency();
                            final String readableRechargeAmount = Util.formatToStringAmount(rechargeResponse.getAmount(), decimalPlaces, currency);
                            final int type = rechargeResponse.getType();
                            showDialogForUnusedTappedNotification((ActivityWithDialogs) context, readableRechargeAmount, type);
                        }
                    }
                } else {   // Se la notifica non è ancora nel db firebaseNotification la salvo
                    // Saving only when no notification with this recharge id exists keeps repeated
                    // calls from adding duplicates.
                    final FirebaseNotification firebaseNotification = dbManager.findNotificationByRechargeId(currentRechargeId);
                    if (firebaseNotification == null) {
                        saveUnknownNotification(context, dbManager, rechargeResponse, currentRechargeId, wallet);
                    }
                }
            }
        }

        // Significa che quella notifica è già stata utilizzata, e lo si scopre solo dopo una chiamata API. La aggiorno nel db FirebaseNotifications
        if (alreadyRedeemedNotification != null) {
            // A tapped recharge known locally but absent from the server list is taken as already
            // redeemed elsewhere.
            if (!rechargeIdSet.contains(optionalRechargeId)) {
                manageBonusAlreadyRedeemed(context, dbManager, alreadyRedeemedNotification, showDialog);
            }
        }
    }

    // Builds a temporary transaction from a used recharge so the balance change shows before the
    // real transaction arrives. Types 1, 2 and 4 are handled; any other type returns with no
    // effect.
    private static synchronized void manageUsedResponse(Context context, DBManager dbManager, TransactionsResponseWithRechargeListDTO transactionsResponseWithRechargeListDTO, RechargeResponse rechargeResponse, Long currentRechargeId, Wallet wallet, boolean showDialog) {
        final WalletInfo walletInfo = transactionsResponseWithRechargeListDTO.getWalletInfo();
        final int type = rechargeResponse.getType();

        // Salvo nel DB una quasi transazione, ovvero composta da tutti campi presi dalla notifica.
        String placeholderDescription;
        // The amount is formatted with the wallet's decimal places and currency for the
        // description text.
        final String integerAsCurrency = Util.formatToStringAmount(rechargeResponse.getAmount(), wallet.getDecimalPlaces(), wallet.getCurrency());
        final int tempDbTransactionTypeFromFirebaseNotification;

        // Preparo la quasi transazione da inserire nel db
        switch (type) {
            case 1: { // Ricarica
                placeholderDescription = context.getString(R.string.recharge_received, integerAsCurrency);
                tempDbTransactionTypeFromFirebaseNotification = SelfBlueTransactionType.RICARICA_DA_GESTORE.getValue();

                break;
            }
            case 2: { // Rimborso
                placeholderDescription = context.getString(R.string.refund_received, integerAsCurrency);
                tempDbTransactionTypeFromFirebaseNotification = SelfBlueTransactionType.RIMBORSO_DA_GESTORE.getValue();

                break;
            }
            case 4: { // Punti fedeltà
                placeholderDescription = context.getString(R.string.points_threshold_reached, wallet.getName(), integerAsCurrency);
                tempDbTransactionTypeFromFirebaseNotification = SelfBlueTransactionType.RICARICA_OMAGGIO.getValue();
                break;
            }
            default: {
                return; // non devo gestire l'invio di una transazione (P2P)
            }
        }


        // One timestamp is shared by the notification and the temporary transaction, so both carry
        // the same time.
        final long mTimestamp = System.currentTimeMillis();

        // Per ricariche e rimborsi la notifica viene inserita o segnata come usata; se ciò non riesce mi fermo
        if (type == 1 || type == 2) {
            final FirebaseNotification firebaseNotification = new FirebaseNotification("", placeholderDescription, type, Long.valueOf(rechargeResponse.getAmount()), 1, 1, wallet.getName(), Long.valueOf(walletInfo.getAccountNumber()), String.valueOf(mTimestamp), currentRechargeId, Long.valueOf(walletInfo.getMerchantId()));
            final boolean unusedRemoteMessage = dbManager.insertUnknownNotificationOrUpdateNotificationAsUsed(firebaseNotification);
            // A false result stops the method, so neither the dialog nor a second temporary
            // transaction is produced for this recharge.
            if (!unusedRemoteMessage) {
                return;
            }
        }

        if (context instanceof ActivityWithDialogs) {
            if (showDialog)
                ((ActivityWithDialogs) context).showAlertDialog(placeholderDescription, context.getString(android.R.string.ok), null);
        }


        // An id of -1 and zeroed fields mark a placeholder row; the balance and device packet are
        // taken from the server response.
        final Transazione quasiTransactionObjectForInternalDbSave = new Transazione(-1, walletInfo.getAccountNumber(), tempDbTransactionTypeFromFirebaseNotification, 0, mTimestamp, (long) walletInfo.getMerchantId(), 0, (long) rechargeResponse.getAmount(), 0L, (long) walletInfo.getLocationCode(), 0, walletInfo.getBalance(), "", transactionsResponseWithRechargeListDTO.getDevicePacketV2(), 0L);
        dbManager.insertTempTransaction(quasiTransactionObjectForInternalDbSave);
    }

    // Only recharges and refunds have a pending message; other types show nothing.
    private static synchronized void showDialogForUnusedTappedNotification(ActivityWithDialogs dialogActivity, String readableRechargeAmount, int type) {
        String message = "";
        switch (type) {
            case 1: // Ricarica
                message = dialogActivity.getString(R.string.recharge_pending_prefix, readableRechargeAmount);
                break;

            case 2: // Rimborso
                message = dialogActivity.getString(R.string.refund_pending_prefix, readableRechargeAmount);
                break;

            default:
                return;
        }
        dialogActivity.showAlertDialog(message, dialogActivity.getString(android.R.string.ok), null);
    }

    /**
     * Salva nel db una notifica non ancora nota per ricariche, rimborsi e P2P.
     * Per i punti fedeltà mostra solamente un dialog.
     */
    public static void saveUnknownNotification(Context context, DBManager dbManager, RechargeResponse rechargeResponse, Long currentRechargeId, Wallet wallet) {
        String readableRealTimeNotificationString = "";
        long creationDate;


        final int type = rechargeResponse.getType();
        final String emailSender = rechargeResponse.getEmailSender();
        final String integerAsCurrency = Util.formatToStringAmount(rechargeResponse.getAmount(), wallet.getDecimalPlaces(), wallet.getCurrency());

        switch (type) {
            case 1: { // Ricarica
                readableRealTimeNotificationString = context.getString(R.string.recharge_pending_prefix, integerAsCurrency);
                creationDate = System.currentTimeMillis();
                break;
            }
            case 2: { // Rimborso
                readableRealTimeNotificationString = context.getString(R.string.refund_pending_prefix, integerAsCurrency);
                creationDate = System.currentTimeMillis();

                break;
            }
            case 3: { // P2P
                readableRealTimeNotificationString = context.getString(R.string.p2p_pending, integerAsCurrency, emailSender);

                // Per il P2P uso la data di creazione della recharge response, se presente
                final Long rechargeCreationDate = rechargeResponse.getCreationDate();
                // The creation date is null-checked before unboxing; without the check a missing
                // date would throw.
                creationDate = rechargeCreationDate != null ? rechargeCreationDate : System.currentTimeMillis();

                break;
            }
            case 4: { // Punti fedeltà
                // Nessuna notifica salvata: mostro solamente un dialog
                if (context instanceof ActivityWithDialogs) {
                    final String placeholderText = context.getString(R.string.loyalty_points_threshold_reached);
                    ((ActivityWithDialogs) context).showAlertDialog(placeholderText, context.getString(android.R.string.ok), null);
                }
                return;
            }


            default:
                return;
        }

        // The two zero flags mark the notification as not yet used, unlike the ones written by the
        // used and redeemed paths.
        final FirebaseNotification firebaseNotification = new FirebaseNotification("", readableRealTimeNotificationString, type, Long.valueOf(rechargeResponse.getAmount()), 0, 0, wallet.getName(), Long.valueOf(wallet.getId()), String.valueOf(creationDate), currentRechargeId, wallet.getMerchantId());
        dbManager.insertUnknownNotificationOrUpdateNotificationAsUsed(firebaseNotification);
    }


    /**
     * Segna nel db la notifica come già utilizzata e, se richiesto, mostra un dialog
     * con un messaggio in base al tipo di movimento.
     */
    public static synchronized void manageBonusAlreadyRedeemed(final Context context, DBManager dbManager, FirebaseNotification firebaseNotification, final boolean showDialog) {
        // Types other than 1 and 2 leave the message empty, yet the notification is still written
        // and the dialog shown with empty text.
        final int type = firebaseNotification.getType();
        String message = "";
        switch (type) {
            case 1: { // Ricarica
                message = context.getString(R.string.firebase_recharge_used);
                break;
            }
            case 2: { // Rimborso
                message = context.getString(R.string.firebase_refund_used);
                break;
            }
        }

        // A fresh notification with the same recharge id replaces the stored one as used, stamped
        // with the current time.
        final FirebaseNotification alreadyRedeemedNotification = new FirebaseNotification("", message, type, firebaseNotification.getAmount(), 0, 1, firebaseNotification.getMerchantName(), Long.valueOf(firebaseNotification.getWalletId()), String.valueOf(System.currentTimeMillis()), firebaseNotification.getRechargeId(), firebaseNotification.getMerchantId());
        dbManager.insertUnknownNotificationOrUpdateNotificationAsUsed(alreadyRedeemedNotification);

        if (context instanceof ActivityWithDialogs) {
            if (showDialog)
                ((ActivityWithDialogs) context).showAlertDialog(message, context.getString(android.R.string.ok), null);
        }
    }
}
