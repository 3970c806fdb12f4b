/*
 * Shows the stored Firebase notifications in a list and lets the user act on the ones not yet
 * used. Each list rebuild reads all notifications and wallets from DBManager and attaches a fresh
 * adapter, and a registered receiver triggers a rebuild whenever a matching Firebase broadcast
 * arrives. Tapping a bonus, refund or promotion row asks for confirmation, then broadcasts a sync
 * request and closes the activity. Tapping a P2P row picks a wallet, directly or through
 * WalletChoiceFragment when two match, and starts a P2PRedeemTask. The task reports back through
 * the P2PBonusRedeemer callbacks, which hide the progress dialog, record definitive failures on
 * the notification and refresh the list.
 */
package it.garnotix.myapplication.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import it.garnotix.myapplication.R;
import it.garnotix.myapplication.dialogs_util.ActivityWithDialogs;
import it.garnotix.myapplication.dto.P2PDTO;
import it.garnotix.myapplication.firebase.FirebaseUtil;
import it.garnotix.myapplication.network.NetworkUtils;
import it.garnotix.myapplication.notifications.p2pbonus.P2PBonusRedeemer;
import it.garnotix.myapplication.notifications.p2pbonus.P2PRedeemTask;
import it.garnotix.myapplication.notifications.p2pbonus.P2PRedeemTaskParameters;
import it.garnotix.myapplication.p2p_send.P2PErrorType;
import it.garnotix.myapplication.transactions.MultipleProgressDialogManager;
import it.garnotix.myapplication.util.Constants;
import it.garnotix.myapplication.util.ToastManager;
import it.garnotix.myapplication.util.Util;
import it.garnotix.self_db.DBManager;
import it.garnotix.self_db.model.FirebaseNotification;
import it.garnotix.self_db.model.Wallet;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements P2PBonusRedeemer so both its own P2P click handler and WalletChoiceFragment can start
 * a redemption here, and the task's outcome arrives through the overridden callbacks below.
 */
public class NotificationListActivity extends ActivityWithDialogs implements P2PBonusRedeemer {

  private static final String LOG_TAG = "NotifListActivity";

  private DBManager dbManager;
  /**
   * Read once in onCreate; every redeem task started from this activity sends this same value.
   */
  private String accessToken;
  private BroadcastReceiver firebaseBroadcastReceiver;
  private NetworkUtils.InternetConnectivityMonitor internetConnectivityMonitor;
  private AppCompatTextView noNotificationsDisclaimer;

  // Handler per eseguire il riscatto sul main thread
  private final Handler uiHandler = new Handler(Looper.getMainLooper());

  private final MultipleProgressDialogManager multipleProgressDialogManager = new MultipleProgressDialogManager();

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_notification_list);


    // Inizializzi il database manager e recuperi l'access token
    dbManager = DBManager.getInstance(this);
    SharedPreferences sharedPreferences = getSharedPreferences("myPreferences", Context.MODE_PRIVATE);
    accessToken = Util.getStoredAccessToken(sharedPreferences);

    // Registri il broadcast receiver per ricevere notifiche firebase
    firebaseBroadcastReceiver = new NotificationListFirebaseBR();
    // Registered here and unregistered in onDestroy, so list refreshes from broadcasts are tied to
    // this activity's lifetime.
    Util.safelyRegisterBroadcastReceiver(this, firebaseBroadcastReceiver, FirebaseUtil.getFirebaseIntentFilter());

    Toolbar toolbar = findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);
    toolbar.setTitle(getTitle());

    // Aggiungi label in RecyclerView se non ci sono notifiche
    noNotificationsDisclaimer = findViewById(R.id.no_notifications_disclaimer);
    // Must run after noNotificationsDisclaimer is assigned: the adapter constructor dereferences
    // it whenever the list is non-empty, so swapping these lines would throw NullPointerException.
    updateRecyclerView();

    // Recuperiamo la classe per controllare lo stato della connessione
    internetConnectivityMonitor = new NetworkUtils.InternetConnectivityMonitor(this);
  }

  @Override
  protected void onDestroy() {
    // Unregistering before closeDB means no broadcast can reach updateRecyclerView, which queries
    // the database, once the database is closed.
    Util.safelyUnregisterBroadcastReceiver(this, firebaseBroadcastReceiver);
    dbManager.closeDB(this);
    multipleProgressDialogManager.destroyTransactionsProgressDialog();
    super.onDestroy();
  }

  /**
   * Rebuilds rather than updates: every call queries all notifications and all wallets and
   * replaces the adapter and layout manager, discarding the previous adapter's data.
   */
  private void updateRecyclerView() {
    List<FirebaseNotification> notificationDTOS = dbManager.findAllNotifications();

    RecyclerView recyclerView = findViewById(R.id.notification_list);

    // Returns early when the layout has no list view; the notifications query above has already
    // run by then.
    if (recyclerView == null)
      return;

    List<Wallet> wallets = dbManager.getAllWallets();
    recyclerView.setAdapter(new NotificationListActivityRecyclerViewAdapter(notificationDTOS, wallets));
    recyclerView.setLayoutManager(new LinearLayoutManager(NotificationListActivity.this));

  }


  /**
   * Bonus and refund redemptions are not done here: the wallet id travels under "accountId" with
   * the recharge id in a SYNC_NOTIFICATION broadcast, and the activity then finishes.
   */
  private void syncFromNotifications(final FirebaseNotification currentNotification) {

    Long walletId = currentNotification.getWalletId();
    Long rechargeId = currentNotification.getRechargeId();

    Intent intent = new Intent("SYNC_NOTIFICATION");
    intent.putExtra("accountId", walletId);
    intent.putExtra("TAPPED_NOTIFICATION_RECHARGE_ID", rechargeId);
    sendBroadcast(intent);
    finish();
  }

  /**
   * Same hand-off as syncFromNotifications for promotion rows, with action
   * SYNC_PROMOTION_NOTIFICATION and only the wallet id.
   */
  private void syncFromFreeDrinksNotification(final FirebaseNotification currentNotification) {

    Long walletId = currentNotification.getWalletId();

    Intent intent = new Intent("SYNC_PROMOTION_NOTIFICATION");
    intent.putExtra("accountId", walletId);
    sendBroadcast(intent);
    finish();
  }

  // Chiamata solo per errori definitivi: la notifica viene segnata come "usata"
  // e non sarà più utilizzabile
  private void updateViewAndSetNotificationCompletedWithError(String errorMessage, P2PDTO rechargeDTO) {

    Long rechargeId = rechargeDTO.getId();
    // Looks up the stored row by recharge id instead of using the list item, so the change is made
    // on the database copy; a null result means no row exists for that recharge and nothing is
    // changed.
    FirebaseNotification redeemedNotification = dbManager.findNotificationByRechargeId(rechargeId);

    if (redeemedNotification == null) {
      Log.e(LOG_TAG, "Error: ricarica utilizzata ma non nel DB");
      return;
    }

    redeemedNotification.setMerchantMessage(errorMessage);
    // Setting read back to 0 makes the next bind draw the row in primary color, because read and
    // used are not both 1, and that bind marks it read again in the DB, so the row first appears
    // highlighted with its error text and turns grey on a later rebuild.
    redeemedNotification.setRead(0);
    redeemedNotification.setUsed(1); // <== E' stata "usata", ovvero è già stato provato a riscattarla

    // Saving before updateRecyclerView matters, since the refresh re-reads from the DB; the row
    // then shows the error message, hides its arrow and loses its click listener.
    dbManager.insertUnknownNotificationOrUpdateNotificationAsUsed(redeemedNotification);
    updateRecyclerView();
  }

  @Override
  public void redeemP2PBonusFor(String accountId, String rechargeId) {
    Log.i(LOG_TAG, "walletId: " + accountId + "rechargeId: " + rechargeId);
    // The progress dialog shown here is hidden by whichever of the four task callbacks is reached.
    showProgressDialog(getString(R.string.getBToken));
    // Posting to uiHandler defers task creation to a later main-thread message, after the current
    // click handling, including the caller's dialog dismiss, has finished.
    uiHandler.post(() -> new P2PRedeemTask(this, rechargeId).execute(new P2PRedeemTaskParameters(accessToken, accountId, rechargeId)));
  }

  @Override
  public void P2PRedeemTaskFailedWithException(Exception e) {
    // No notification state is changed on this path, so the row stays tappable for another
    // attempt.
    hideProgressDialog();
    Log.e(LOG_TAG, "Errore: P2PRedeemTask fallito con eccezione: " + e.getMessage());
    ToastManager.showCustomToastForUnexpectedException(LOG_TAG, this);
  }

  @Override
  public void P2PRedeemTaskFailedWithHttpStatusCode(int httpStatusCode) {
    Log.d(LOG_TAG, "P2PRedeemTask fallito con http status code" + httpStatusCode);
    hideProgressDialog();
    // 400 is handled exactly like 401, and both clear the token and exit through Util; 409 clears
    // stored data and exits; 500 and any other code only show a toast and leave the notification
    // untouched.
    switch (httpStatusCode) {
      case HttpURLConnection.HTTP_UNAUTHORIZED:
      case HttpURLConnection.HTTP_BAD_REQUEST:
        Util.showAlertFor401DeleteTokenAndExit(this, dbManager);
        return;
      case HttpURLConnection.HTTP_CONFLICT:
        Util.showAlertFor409DeleteDataAndExit(this, dbManager);
        return;
      case HttpURLConnection.HTTP_INTERNAL_ERROR:
        ToastManager.showCustomToast(getString(R.string.internalServerError), this);
        return;
      default:
        ToastManager.showCustomToast(getString(R.string.unexpected_error), this);
    }
  }


  @Override
  public void P2PRedeemTaskFailedWithError(P2PDTO rechargeDTO) {
    hideProgressDialog();
    // valueOf needs the status to be exactly a constant name; any other string throws
    // IllegalArgumentException and null throws NullPointerException, after the progress dialog is
    // already hidden and before any toast.
    P2PErrorType errorType = P2PErrorType.valueOf(rechargeDTO.getStatus());
    String errorMessageToDisplay = getString(R.string.p2p_receive_failed_prefix);

    // Three of the handled groups are treated as definitive and mark the notification used.
    // RECEIVER_WALLET_CANNOT_BE_RECHARGED only changes the toast text and leaves the row
    // redeemable. Any other constant shows the bare prefix string.
    switch (errorType) {
      case PENDING_RECHARGE_NOT_FOUND:
        errorMessageToDisplay = getString(R.string.firebase_recharge_used);
        updateViewAndSetNotificationCompletedWithError(errorMessageToDisplay, rechargeDTO);
        break;
      case RECEIVER_HAS_NO_WALLET_WITH_THIS_MERCHANT:
        String suffix = getString(R.string.p2p_wallet_not_found_on_this_merchant_suffix);
        // Example: prefix "P" and suffix "S" give "P:\nS". The prefix becomes part of the format
        // pattern, and %1$s is the only placeholder filled.
        errorMessageToDisplay = String.format(errorMessageToDisplay + ":\n%1$s", suffix);
        updateViewAndSetNotificationCompletedWithError(errorMessageToDisplay, rechargeDTO);
        break;
      case RECEIVER_WALLET_CANNOT_BE_RECHARGED:
        errorMessageToDisplay = getString(R.string.recharge_exceeds_limit);
        break;
      case WALLET_NOT_FOUND:
      case RECEIVER_NOT_FOUND:
        String wallet_not_found_suffix = getString(R.string.p2p_wallet_not_found_suffix);
        errorMessageToDisplay = String.format(errorMessageToDisplay + ":\n%1$s", wallet_not_found_suffix);
        updateViewAndSetNotificationCompletedWithError(errorMessageToDisplay, rechargeDTO);
        break;
    }

    ToastManager.showCustomToast(errorMessageToDisplay, this);
  }

  @Override
  public void P2PRedeemTaskCompletedWithResult(String successMessage) {
    hideProgressDialog();
    // Re-reads the list from the DB so any state stored during the task is shown; a null message
    // skips only the alert, not the refresh.
    updateRecyclerView();
    if (successMessage != null)
      showAlertDialog(successMessage, getString(android.R.string.ok), null);
  }

  private class NotificationListFirebaseBR extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      // Intents without an action are ignored; any other intent that passed the Firebase filter
      // rebuilds the list from the DB.
      if (intent.getAction() == null)
        return;
      updateRecyclerView();
    }
  }


  /**
   * Binds a fixed snapshot of notifications and wallets. updateRecyclerView replaces it wholesale
   * instead of notifying it of changes.
   */
  private class NotificationListActivityRecyclerViewAdapter extends RecyclerView.Adapter<NotificationListActivityRecyclerViewAdapter.ViewHolder> {

    private static final String LOG_TAG = "NotificListRecycVwAdapt";
    private final List<FirebaseNotification> firebaseNotifications;
    private final List<Wallet> allWallets;
    private final int readNotificationColor;
    private final int primaryColor;


    NotificationListActivityRecyclerViewAdapter(final List<FirebaseNotification> firebaseNotifications, final List<Wallet> wallets) {
      this.firebaseNotifications = firebaseNotifications;

      // The disclaimer is only ever hidden here; with an empty list its visibility is left as it
      // is.
      if (firebaseNotifications.size() != 0)
        noNotificationsDisclaimer.setVisibility(View.GONE);

      this.allWallets = wallets;
      // Both colors are resolved once per adapter rather than on every bind.
      this.readNotificationColor = ContextCompat.getColor(NotificationListActivity.this.getApplicationContext(), R.color.readNotificationColor);
      this.primaryColor = ContextCompat.getColor(NotificationListActivity.this.getApplicationContext(), R.color.primaryColor);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      View view = LayoutInflater.from(parent.getContext())
          .inflate(R.layout.notification_list_content, parent, false);
      return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
      final FirebaseNotification currentNotification = firebaseNotifications.get(position);

      // The timestamp is stored as the text of a long; a non-numeric value makes Long.parseLong
      // throw NumberFormatException during bind.
      String readableDate = Util.convertToReadableTime(Long.parseLong(currentNotification.getTimestamp()));

      String notificationTitle = readableDate + ": " + currentNotification.getTitle();
      holder.notificationTitleTW.setText(notificationTitle);
      holder.notificationMessageTW.setText(currentNotification.getMerchantMessage());


      // Grey styling applies only when read and used are both 1; a read but unused row stays in
      // primary color.
      if (currentNotification.getRead() == 1 && currentNotification.getUsed() == 1) {
        holder.notificationTitleTW.setTextColor(readNotificationColor);
        holder.notificationMessageTW.setTextColor(readNotificationColor);
        // mutate() gives this row's drawable its own state, so the tint does not change other rows
        // that share the same drawable resource.
        holder.imgView.getDrawable().mutate().setTint(readNotificationColor);
      } else {
        holder.notificationTitleTW.setTextColor(primaryColor);
        holder.notificationMessageTW.setTextColor(primaryColor);
        holder.imgView.getDrawable().mutate().setTint(primaryColor);
        // Binding writes to the DB: any row not both read and used is marked read as soon as it is
        // bound. The in-memory object keeps its old value, so the row stays primary-colored until
        // the next rebuild.
        dbManager.setNotificationReadState(currentNotification.getRechargeId(), true);
      }

      // Le notifiche già usate non sono più cliccabili
      if (currentNotification.getUsed() == 1) {
        holder.imgView.setVisibility(View.INVISIBLE);
        // Clearing the listener explicitly matters because holders are recycled and may still
        // carry the listener set for an earlier row; the default branch below clears it for the
        // same reason.
        holder.mView.setOnClickListener(null);
      } else {
        holder.imgView.setVisibility(View.VISIBLE);
        switch (currentNotification.getType()) {
          case Constants.FIREBASE_TYPE_RICARICA_DA_GESTORE:
          case Constants.FIREBASE_TYPE_RIMBORSO_DA_GESTORE:
            holder.mView.setOnClickListener(new BonusNotificationClickListener(currentNotification));
            break;
          case Constants.FIREBASE_TYPE_RICARICA_P2P:
            holder.mView.setOnClickListener(new P2PClickListener(currentNotification, allWallets));
            break;
          case Constants.FIREBASE_TYPE_PROMOZIONE_GIORNALIERA:
          case Constants.FIREBASE_TYPE_PROMOZIONE_SETTIMANALE:
          case Constants.FIREBASE_TYPE_PROMOZIONE_MENSILE:
            holder.mView.setOnClickListener(new FreeDrinksClickListener(currentNotification));
            break;
          default:
            holder.mView.setOnClickListener(null);
        }
      }
    }

    @Override
    public int getItemCount() {
      return firebaseNotifications.size();
    }

    /**
     * For bonus and refund rows: after a connectivity check and a confirm dialog, hands off to
     * syncFromNotifications, which closes the activity.
     */
    private class BonusNotificationClickListener implements View.OnClickListener {

      private final FirebaseNotification currentNotification;

      BonusNotificationClickListener(final FirebaseNotification currentNotification) {
        this.currentNotification = currentNotification;
      }

      @Override
      public void onClick(View v) {
        // Controllo connessione
        if (!internetConnectivityMonitor.phoneIsConnectedToInternet()) {
          ToastManager.showCustomToast(R.string.no_networks_available, NotificationListActivity.this);
          return;
        }

        // Se c'è internet proseguiamo
        NotificationListActivity.this.showAlertDialog(currentNotification.getMerchantMessage(), NotificationListActivity.this.getString(R.string.redeem_notify),
            (dialog, which) -> {
            dialog.dismiss();

            Log.d(LOG_TAG, currentNotification.toString());
            NotificationListActivity.this.syncFromNotifications(currentNotification);
        });
      }
    }

    private class P2PClickListener implements View.OnClickListener {

      private final FirebaseNotification currentNotification;
      private final List<Wallet> allWallets;

      P2PClickListener(final FirebaseNotification currentNotification, final List<Wallet> allWallets) {
        this.currentNotification = currentNotification;
        this.allWallets = allWallets;
      }

      @Override
      public void onClick(View v) {

        // Controllo connessione
        if (!internetConnectivityMonitor.phoneIsConnectedToInternet()) {
          ToastManager.showCustomToast(R.string.no_networks_available, NotificationListActivity.this);
          return;
        }

        // Se c'è internet proseguiamo
        List<Wallet> selectableWallets = new ArrayList<>();
        // Wallets are matched by equals on the merchant id, so only wallets of the notification's
        // merchant can receive the recharge.
        for (Wallet wallet : allWallets) {
          if (wallet.getMerchantId().equals(currentNotification.getMerchantId())) {
            selectableWallets.add(wallet);
          }
        }

        // The pending check runs before the count: if any matching wallet has a stored last
        // transaction, redemption is blocked, and pressing OK closes the whole activity.
        for (Wallet selectableWallet : selectableWallets) {
          if (walletHasPendingTransactions(selectableWallet.getLocationCode(), selectableWallet.getMerchantId())) {
            String pendingTransactionsError = NotificationListActivity.this.getString(R.string.pending_transactions_message);
            NotificationListActivity.this.showAlertDialog(pendingTransactionsError, NotificationListActivity.this.getString(android.R.string.ok), (whichDialog, which) -> {
              whichDialog.dismiss();
              NotificationListActivity.this.finish();
            });
            return;
          }
        }

        // Example: wallets of merchants A, A and B with a notification from A give two matches and
        // open WalletChoiceFragment. Exactly one match skips the choice, and zero or more than two
        // are reported as unexpected errors.
        switch (selectableWallets.size()) {
          case 0:
            Log.i(LOG_TAG, "L'utente ha provato a riscattare una ricarica P2P ma ha zero wallet" );
            ToastManager.showCustomToastForUnexpectedException(LOG_TAG, NotificationListActivity.this);
            return;

          case 1:
            String text = NotificationListActivity.this.getString(R.string.redeem_notify);
            final Wallet wallet = selectableWallets.get(0);
            DialogInterface.OnClickListener onClickN = (dialog, which) -> {

              Log.d(LOG_TAG, currentNotification.toString());
              // Both ids are passed as strings; the dialog is dismissed right after the task is
              // only posted, not run.
              NotificationListActivity.this.redeemP2PBonusFor(String.valueOf(wallet.getId()), String.valueOf(currentNotification.getRechargeId()));
              dialog.dismiss();
            };

            showAlertDialog(currentNotification.getMerchantMessage(), text, onClickN);
            break;

          case 2:
            DialogFragment walletChoiceFragment = new WalletChoiceFragment();
            Bundle args = new Bundle();
            // These keys must match the ones WalletChoiceFragment reads in onCreate. The id and
            // label arrays are parallel, so the same index means the same wallet.
            args.putString("P2P_TAPPED_RECHARGE_ID", String.valueOf(currentNotification.getRechargeId()));
            List<String> selectableWalletsIdsList = new ArrayList<>();
            List<String> selectableWalletsStringsList = new ArrayList<>();

            for (Wallet selectableWallet : selectableWallets) {
              int walletNumber = selectableWallet.getId();
              selectableWalletsIdsList.add(String.valueOf(walletNumber));
              String walletTitle = NotificationListActivity.this.getString(R.string.wallet_number, walletNumber);
              String walletAmount = Util.formatToStringAmount(selectableWallet.getBalance(), selectableWallet.getDecimalPlaces(), selectableWallet.getCurrency());
              selectableWalletsStringsList.add(walletTitle + ": " + walletAmount);
            }

            // With exactly two elements, toArray fills and returns the supplied two-slot arrays.
            String[] selectableWalletsIds = selectableWalletsIdsList.toArray(new String[2]);
            String[] selectableWalletsStrings = selectableWalletsStringsList.toArray(new String[2]);

            args.putStringArray("P2P_SELECTABLE_WALLETS_IDS", selectableWalletsIds);
            args.putStringArray("P2P_SELECTABLE_WALLETS_STRINGS", selectableWalletsStrings);
            walletChoiceFragment.setArguments(args);
            walletChoiceFragment.show(NotificationListActivity.this.getSupportFragmentManager(), "walletChoiceDialog");
            break;

          default:
            Log.i(LOG_TAG, "L'utente ha provato a riscattare una ricarica P2P ma si ritrova pi\u00f9 di due wallet" );
            ToastManager.showCustomToastForUnexpectedException(LOG_TAG, NotificationListActivity.this);
        }
      }
    }

    /**
     * For promotion rows: the same connectivity check and confirmation as the bonus listener, then
     * syncFromFreeDrinksNotification.
     */
    private class FreeDrinksClickListener implements View.OnClickListener {

      private FirebaseNotification currentNotification;

      FreeDrinksClickListener(FirebaseNotification currentNotification) {
        this.currentNotification = currentNotification;
      }

      @Override
      public void onClick(View v) {
        // Controllo connessione
        if (!internetConnectivityMonitor.phoneIsConnectedToInternet()) {
          ToastManager.showCustomToast(R.string.no_networks_available, NotificationListActivity.this);
          return;
        }

        // Se c'è internet proseguiamo
        NotificationListActivity.this.showAlertDialog(currentNotification.getMerchantMessage(), NotificationListActivity.this.getString(R.string.redeem_notify),
            (dialog, which) -> {
          dialog.dismiss();

          Log.d(LOG_TAG, currentNotification.toString());
          NotificationListActivity.this.syncFromFreeDrinksNotification(currentNotification);
        });
      }
    }

    boolean walletHasPendingTransactions(Long locationCode, Long merchantId) {
      // Counts as pending whenever any last transaction exists in the local DB for this location
      // code and merchant id; the transaction's contents are not inspected.
      return dbManager.findLastTransactionByLocAndMid(locationCode, merchantId) != null;
    }

    /**
     * Looks up the row's views once per inflated row and reuses them on every rebind.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
      final View mView;
      final AppCompatTextView notificationTitleTW;
      final AppCompatTextView notificationMessageTW;
      final AppCompatImageView imgView;

      ViewHolder(View view) {
        super(view);
        mView = view;
        notificationTitleTW = view.findViewById(R.id.notificationTitle);
        notificationMessageTW = view.findViewById(R.id.notificationMessage);
        imgView = view.findViewById(R.id.imgArrow);
      }

      @Override
      public String toString() {
        return super.toString() + " '" + notificationMessageTW.getText() + "'";
      }

    }
  }
}
