/*
 * Shows one wallet's stored recent transactions in a RecyclerView and fetches that wallet's
 * monthly expense and recharge totals from the network. onCreate first trims the temp transaction
 * table and reads the wallet id from the launching intent. It finishes with an error toast if the
 * extras, the wallet or the list view are missing. The totals views stay invisible behind a
 * progress bar until GetMonthlySummaryTask calls one of the three public result methods, each of
 * which hides the bar. The nested adapter labels each row by transaction type and prefixes its
 * amount with a sign.
 */
package it.garnotix.myapplication.transactions;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import it.garnotix.ble.core.access_packet.SelfBlueTransactionType;
import it.garnotix.myapplication.R;
import it.garnotix.myapplication.dto.GetMonthlySummaryTaskResponseDTO;
import it.garnotix.myapplication.util.ToastManager;
import it.garnotix.myapplication.util.Util;
import it.garnotix.self_db.DBManager;
import it.garnotix.self_db.model.TransazioneTemp;
import it.garnotix.self_db.model.Wallet;

import java.util.List;

/**
 * An activity listing the latest transactions of a wallet together with its monthly totals.
 */
public class TransactionListActivity extends AppCompatActivity
{
   private static final String LOG_TAG = "TransactionListActivity";

   /**
    * Assigned in onCreate before any view setup; the adapter and the summary callback read its
    * decimal places and currency to format every amount.
    */
   private Wallet currentWallet;
   /**
    * Obtained first in onCreate and closed in onDestroy; the adapter also queries it when binding
    * P2P rows.
    */
   private DBManager dbManager;

   /**
    * The label and value views of the two monthly totals stay invisible until a successful summary
    * response makes them visible.
    */
   private AppCompatTextView txtMonthlyExpenses;
   private AppCompatTextView txtMonthlyRecharges;
   private AppCompatTextView monthlyExpensesTextView;
   private AppCompatTextView monthlyRechargesTextView;
   private ProgressBar progressBar;

   @Override
   protected void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.activity_transaction_list);

      dbManager = DBManager.getInstance(this);
      // The trim runs before the list query below, so the rows shown come from the already trimmed
      // table.
      dbManager.retainLastTwentyTempTransactions();

      Bundle bundle = getIntent().getExtras();

      // Without extras there is no wallet id, so the activity finishes and returns before anything
      // dereferences a wallet.
      if (bundle == null)
      {
         Log.e(LOG_TAG, "Errore: bundle = null");
         ToastManager.showCustomToastForUnexpectedException(LOG_TAG, this);
         this.finish();
         return;
      }

      // getInt returns 0 when the key is absent; the lookup below then finds no wallet unless one
      // has id 0.
      int walletId = bundle.getInt("accountId");
      currentWallet = dbManager.findWalletById(walletId);

      // An unknown id also ends the activity, because the adapter and the callbacks rely on a
      // non-null currentWallet.
      if (currentWallet == null)
      {
         Log.e(LOG_TAG, String.format("Error: wallet with id %d is null", walletId));
         ToastManager.showCustomToastForUnexpectedException(LOG_TAG, this);
         this.finish();
         return;
      }

      initToolbar();

      RecyclerView mRecyclerView = findViewById(R.id.transaction_list);
      if (mRecyclerView != null)
      {
         mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
         // Rows are selected by the wallet's location code and merchant id rather than by the
         // wallet id itself.
         List<TransazioneTemp> elencoRicariche = dbManager.getAllTempTransactionsByLocAndMid(currentWallet.getLocationCode(), currentWallet.getMerchantId());
         mRecyclerView.setAdapter(new SimpleItemRecyclerViewAdapter(elencoRicariche));
      }
      else
      {
         // A layout without the list view is treated like the other unexpected errors: log, toast
         // and finish.
         Log.e(LOG_TAG, "Errore: recyclerView = null");
         ToastManager.showCustomToastForUnexpectedException(LOG_TAG, this);
         this.finish();
         return;
      }

      AppCompatTextView walletNameTextView = this.findViewById(R.id.activity_transaction_list_merchant_name);
      txtMonthlyExpenses = findViewById(R.id.txtMonthlyExpenses);
      txtMonthlyRecharges = findViewById(R.id.txtMonthlyRecharges);
      monthlyExpensesTextView = findViewById(R.id.monthlyExpenses);
      monthlyRechargesTextView = findViewById(R.id.monthlyRecharges);
      progressBar = findViewById(R.id.pBar);

      walletNameTextView.setText(currentWallet.getName());

      //nascondo momentaneamente i totali acquisti e ricariche
      txtMonthlyExpenses.setVisibility(View.INVISIBLE);
      txtMonthlyRecharges.setVisibility(View.INVISIBLE);
      monthlyExpensesTextView.setVisibility(View.INVISIBLE);
      monthlyRechargesTextView.setVisibility(View.INVISIBLE);
      // Until the summary request answers, only the progress bar shows in place of the totals.
      progressBar.setVisibility(View.VISIBLE);

      // The request starts last, after progressBar and the four totals views have been assigned,
      // because each callback touches them.
      callForExpensesAndRecharges(walletId);
   }

   @Override
   protected void onDestroy()
   {
      // Runs even when onCreate finished early, because dbManager is assigned before any early
      // return.
      dbManager.closeDB(this);

      super.onDestroy();
   }

   private void hideProgressBar()
   {
      // GONE rather than INVISIBLE, so the bar also gives up its layout space.
      progressBar.setVisibility(View.GONE);
   }

   private void callForExpensesAndRecharges(int walletId)
   {
      // The token comes from the private 'myPreferences' store; the task receives this activity so
      // it can report back through the public methods below.
      SharedPreferences preferences = getSharedPreferences("myPreferences", MODE_PRIVATE);
      String accessToken = Util.getStoredAccessToken(preferences);

      GetMonthlySummaryTask getMonthlySummaryTask = new GetMonthlySummaryTask(this);
      GetMonthlySummaryTaskParameters getMonthlySummaryTaskParameters = new GetMonthlySummaryTaskParameters(accessToken, walletId);
      getMonthlySummaryTask.execute(getMonthlySummaryTaskParameters);
   }

   private void initToolbar()
   {
      Toolbar toolbar = this.findViewById(R.id.activity_transaction_list_tool_bar);
      if (toolbar != null)
      {
         // An empty title keeps the toolbar free of text; the wallet name is shown in its own
         // view.
         toolbar.setTitle("");
      }

      // This call is reached even when the toolbar is null; setSupportActionBar accepts null.
      setSupportActionBar(toolbar);
   }

   //mostra i totali mensili ricevuti
   public void getMonthlySummaryTaskSucceeded(GetMonthlySummaryTaskResponseDTO getMonthlySummaryTaskResponseDTO)
   {
      // Only this success path reveals the four totals views; after either failure they stay
      // invisible.
      this.hideProgressBar();

      txtMonthlyExpenses.setVisibility(View.VISIBLE);
      txtMonthlyRecharges.setVisibility(View.VISIBLE);
      monthlyExpensesTextView.setVisibility(View.VISIBLE);
      monthlyRechargesTextView.setVisibility(View.VISIBLE);

      // The DTO total is converted to int with intValue before formatting with the wallet's
      // decimal places and currency, so a null total throws here.
      String monthlyExpensesAmount = Util.formatToStringAmount(getMonthlySummaryTaskResponseDTO.getExpenses().intValue(), currentWallet.getDecimalPlaces(), currentWallet.getCurrency());
      monthlyExpensesTextView.setText(monthlyExpensesAmount);

      String monthlyRechargesAmount = Util.formatToStringAmount(getMonthlySummaryTaskResponseDTO.getRecharges().intValue(), currentWallet.getDecimalPlaces(), currentWallet.getCurrency());
      monthlyRechargesTextView.setText(monthlyRechargesAmount);
   }

   //richiesta terminata con uno status code di errore
   public void getMonthlySummaryTaskExecutedWithStatusCode(int httpStatusCode)
   {
      // A status-code failure hides the bar and shows the same error toast as the exception path;
      // only the log text differs.
      Log.d(LOG_TAG, "GetMonthlySummaryTask fallito con http status code " + httpStatusCode);
      this.hideProgressBar();
      ToastManager.showCustomToast(R.string.error_getting_monthly_totals, this);
   }

   //richiesta fallita con un'eccezione
   public void getMonthlySummaryTaskFailedWithException(Exception exception)
   {
      // getMessage may be null, in which case string concatenation logs the word null.
      Log.d(LOG_TAG, "Errore: GetMonthlySummaryTask fallito con eccezione: " + exception.getMessage());
      this.hideProgressBar();
      ToastManager.showCustomToast(R.string.error_getting_monthly_totals, this);
   }

   /**
    * The adapter is an inner, non-static class, so binding can use the activity's getString,
    * dbManager and currentWallet directly.
    */
   public class SimpleItemRecyclerViewAdapter extends RecyclerView.Adapter<SimpleItemRecyclerViewAdapter.ViewHolder>
   {
      /**
       * The list is held as given, and the adapter never reloads it, so the row count and
       * positions come straight from it.
       */
      private final List<TransazioneTemp> elencoTransazioni;

      SimpleItemRecyclerViewAdapter(List<TransazioneTemp> elenco)
      {
         elencoTransazioni = elenco;
      }

      @Override
      public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
      {
         // attachToRoot is false because RecyclerView attaches each row view itself.
         View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.transaction_list_content, parent, false);
         return new ViewHolder(view);
      }

      @Override
      public void onBindViewHolder(final ViewHolder holder, int position)
      {
         TransazioneTemp transazione = elencoTransazioni.get(position);
         holder.mItem = transazione;

         // The price is read as a long and narrowed to int only when it is formatted below.
         long itemPrice = transazione.getItemPrice();
         String timestampToShow = Util.convertToReadableTime(transazione.getTimestamp());
         holder.mTimestampView.setText(timestampToShow);
         // The sign starts empty. Each recognised type appends "- " for money leaving the wallet
         // or "+ " for money arriving. Unrecognised types keep it empty, so their amount shows
         // unsigned.
         String signedAmount = "";

         // A code with no matching type gives null, which the else branch labels the same way as
         // the default case.
         SelfBlueTransactionType type = SelfBlueTransactionType.getEnumForCode(transazione.getTransactionType());

         if (type != null)
         {
            switch (type)
            {
               // Purchases and outgoing P2P transfers are the only types shown as negative; every
               // other recognised type is shown as positive.
               case ACQUISTO_SU_VENDING_MACHINE:
                  holder.txtIdWallet.setText(getString(R.string.purchase));
                  signedAmount += "- ";
                  break;
               case RICARICA_CONTANTI:
                  holder.txtIdWallet.setText(getString(R.string.rechargeCoins));
                  signedAmount += "+ ";
                  break;
               case RIMBORSO_VIA_VENDING_MACHINE:
                  holder.txtIdWallet.setText(getString(R.string.vending_machine_refund));
                  signedAmount += "+ ";
                  break;
               case RICARICA_OMAGGIO:
                  holder.txtIdWallet.setText(getString(R.string.bonus_recharge));
                  signedAmount += "+ ";
                  break;
               case RICARICA_QRCODE:
                  holder.txtIdWallet.setText(getString(R.string.scanQR));
                  signedAmount += "+ ";
                  break;
               case RICARICA_BRAINTREE:
                  holder.txtIdWallet.setText(getString(R.string.rechargeCard));
                  signedAmount += "+ ";
                  break;
               case RICARICA_DA_GESTORE:
                  holder.txtIdWallet.setText(getString(R.string.frontend_recharge));
                  signedAmount += "+ ";
                  break;
               case RIMBORSO_DA_GESTORE:
                  holder.txtIdWallet.setText(getString(R.string.frontend_refund));
                  signedAmount += "+ ";
                  break;
               case INVIO_CREDITO_P2P:
                  // P2P rows query the database each time they are bound to find the counterpart
                  // email; a missing email becomes an empty string inside the formatted label.
                  String sendingEmail = dbManager.findAssociatedMailByTransactionRecordId(transazione.getId());
                  if (sendingEmail == null) sendingEmail = "";
                  holder.txtIdWallet.setText(getString(R.string.transaction_p2p_sent, sendingEmail));
                  signedAmount += "- ";
                  break;
               case RICEZIONE_CREDITO_P2P:
                  String receivingEmail = dbManager.findAssociatedMailByTransactionRecordId(transazione.getId());
                  if (receivingEmail == null) receivingEmail = "";
                  holder.txtIdWallet.setText(getString(R.string.transaction_p2p_received, receivingEmail));
                  signedAmount += "+ ";
                  break;
               case RICARICA_PAYPAL:
                  holder.txtIdWallet.setText(getString(R.string.paypal_recharge));
                  signedAmount += "+ ";
                  break;
               case RICARICA_SATISPAY:
                  holder.txtIdWallet.setText(getString(R.string.satispay_recharge));
                  signedAmount += "+ ";
                  break;
               case RICARICA_ZETA:
                  holder.txtIdWallet.setText(getString(R.string.zeta_recharge));
                  signedAmount += "+ ";
                  break;
               default:
                  holder.txtIdWallet.setText(getString(R.string.unrecognized_type));
                  break;
            }
         }
         else
         {
            holder.txtIdWallet.setText(getString(R.string.unrecognized_type));
         }

         // The sign prefix is joined to the formatted price, so a purchase shows "- " followed by
         // the amount in the wallet's currency.
         String amountDisplay = signedAmount + Util.formatToStringAmount((int) itemPrice, currentWallet.getDecimalPlaces(), currentWallet.getCurrency());
         holder.mBalanceView.setText(amountDisplay);
      }

      @Override
      public int getItemCount()
      {
         // The row count equals the size of the list given at construction.
         return elencoTransazioni.size();
      }

      public class ViewHolder extends RecyclerView.ViewHolder
      {
         final View mView;
         final AppCompatTextView mTimestampView;
         final AppCompatTextView mBalanceView;
         final AppCompatTextView txtIdWallet;
         /**
          * The transaction currently bound to this row, replaced on every bind.
          */
         TransazioneTemp mItem;

         ViewHolder(View view)
         {
            super(view);
            mView = view;
            mTimestampView = view.findViewById(R.id.txtTimestampView);
            mBalanceView = view.findViewById(R.id.transaction_list_content_amount);
            txtIdWallet = view.findViewById(R.id.txtIdWallet);
         }

         @Override
         public String toString()
         {
            // For debugging, this returns the default holder text followed by the row's current
            // amount text in quotes.
            return super.toString() + " '" + mBalanceView.getText() + "'";
         }
      }
   }
}
