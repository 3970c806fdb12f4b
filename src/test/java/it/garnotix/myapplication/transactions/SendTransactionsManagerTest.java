/*
 * Runs SendTransactionsManager against a BackendStandIn server and checks what the sync reports
 * through its responder, then what the transaction list shows from the same local state. The local
 * wallet holds one unsent purchase of 150 and the server holds a type 1 recharge of 250, so a
 * successful sync returns 1000 - 150 + 250 and the recharge comes back used. After a new login for
 * the same user from another device, the same sync with the old token fails with HTTP 409. The
 * sync helper builds a manager, triggers its first task and waits until the responder sees the
 * queue end or a failure.
 */
package it.garnotix.myapplication.transactions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContextWrapper;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import it.garnotix.myapplication.BackendStandIn;
import it.garnotix.myapplication.R;
import it.garnotix.myapplication.Screens;
import it.garnotix.myapplication.dto.RechargeResponse;
import it.garnotix.myapplication.dto.SatispayGetNewPacketResponseDTO;
import it.garnotix.myapplication.dto.StripeUpdateWalletResponseDTO;
import it.garnotix.myapplication.dto.TransactionsResponseWithRechargeListDTO;
import it.garnotix.myapplication.satispay.SatispayGetNewPacketTaskParameters;
import it.garnotix.myapplication.summary.SummaryActivity;
import it.garnotix.myapplication.util.Util;
import it.garnotix.self_db.DBManager;
import it.garnotix.self_db.model.StripePendingTransaction;
import it.garnotix.self_db.model.Transazione;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** E12, and J17 with E9, against the backend stand-in: the sync applies the stored machine packets and redeems operator recharges, the month's totals follow; a stale login gets 409. */
@RunWith(RobolectricTestRunner.class)
public class SendTransactionsManagerTest {

    /** MainActivity's side of the sync queue. */
    static class Responder extends ContextWrapper implements SendTransactionsManagerResponder {
        SendTransactionsManager manager; // held as MainActivity holds it: its tasks hold it only weakly
        /**
         * The last transactions response delivered. It stays null if the sync fails before one
         * arrives.
         */
        TransactionsResponseWithRechargeListDTO response;
        /**
         * Zero while nothing has failed. It holds the HTTP status on a status failure and -1 on an
         * exception, so the sync helper stops waiting on either.
         */
        int failure;
        /**
         * Set when the task queue ends. The sync helper waits on this flag or on failure.
         */
        boolean ended;

        /**
         * Wraps the Robolectric application, so the responder can also serve as a Context.
         */
        Responder() {
            super(RuntimeEnvironment.getApplication());
        }

        @Override
        public void onTransactionsResponseDataAvailable(TransactionsResponseWithRechargeListDTO dto, SendTransactionsTaskFields fields) {
            response = dto;
        }

        @Override
        public void onTaskFailedWithHttpStatusCode(int httpStatusCode, SendTransactionsTaskAction action) {
            failure = httpStatusCode;
        }

        @Override
        public void onTaskFailedWithException(Exception exception, boolean retryWithBackup, SendTransactionsTaskAction action) {
            // Exceptions are reduced to -1, a value no HTTP status takes, so they stay
            // distinguishable from status failures.
            failure = -1;
        }

        @Override
        public void onTaskQueueTerminated(SendTransactionsTaskAction action) {
            ended = true;
        }

        /**
         * The backup, payment and queue-start callbacks are not observed by this test and are left
         * empty.
         */
        @Override
        public void onBackupTransactionsResponseDataAvailable(TransactionsResponseWithRechargeListDTO dto) {
        }

        @Override
        public void onStripePendingTransactionsResponseAvailable(StripeUpdateWalletResponseDTO response, StripePendingTransaction pending) {
        }

        @Override
        public void onSatispayGetNewPacketResponseAvailable(SatispayGetNewPacketResponseDTO response, SatispayGetNewPacketTaskParameters parameters) {
        }

        @Override
        public void onTaskQueueStarted(SendTransactionsTaskAction action) {
        }
    }

    @Test
    public void syncAppliesPurchasesAndRedeemsOperatorRechargesAndAStaleLoginGets409() throws Exception {
        BackendStandIn backend = BackendStandIn.start();
        String token = backend.user("sam@example.com");
        int wallet = backend.wallet(token);
        // Registers a QR code for the wallet on the server with the user's token before the sync.
        backend.server.api("POST", "https://api.vendor.example/wallet/v3/accounts/" + wallet + "/qrCode", token, "{\"uuid\":\"QR-VALID-0002\"}");
        // A type 1 recharge of 250 for this wallet, waiting on the server for the sync to redeem.
        backend.server.addRecharge(wallet, 1, 250);
        DBManager db = BackendStandIn.db();
        // The backup manager must be initialized before insertTransaction, which also writes the
        // packet to the backup file.
        db.initializeBackupManager("App", "/.backendTest");
        db.insertWallet(BackendStandIn.localWallet(wallet, 1000));
        db.insertTransaction(new Transazione(-1, wallet, 1, 1, System.currentTimeMillis(), 258L, 10, 150L, 66L, 1L, 0, 850,
                "", BackendStandIn.purchase(wallet, 1, 150), 0L), wallet);
        BackendStandIn.prefs(token, "sam@example.com");

        Responder responder = sync(db);
        assertTrue(responder.ended);
        // 1000 stored, minus the 150 purchase, plus the 250 recharge: 1100.
        assertEquals(1000 - 150 + 250, responder.response.getWalletInfo().getBalance());
        RechargeResponse recharge = responder.response.getRechargeResponseList().get(0);
        assertEquals(1, recharge.getType());
        // The recharge is reported as used once the sync has redeemed it.
        assertTrue(recharge.isUsed());

        // J17 from the summary: the wallet's stored movements (not another merchant's), and E9's month totals from the same state.
        db.insertTempTransaction(new Transazione(-1, wallet, 1, 0, System.currentTimeMillis(), 258L, 0, 150L, 0L, 1L, 0, 850, "", "", 0L));
        // A temp transaction for wallet 9 at merchant 4660. The list opened for this wallet must
        // not show it.
        db.insertTempTransaction(new Transazione(-1, 9, 2, 0, System.currentTimeMillis(), 4660L, 0, 500L, 0L, 1L, 0, 500, "", "", 0L));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SummaryActivity.class).putExtra("accountId", wallet);
        SummaryActivity summary = Robolectric.buildActivity(SummaryActivity.class, intent).setup().get();
        summary.findViewById(R.id.btnTransactions).performClick();
        TransactionListActivity list = Screens.next(summary, TransactionListActivity.class);
        RecyclerView rows = list.findViewById(R.id.transaction_list);
        // A RecyclerView creates no child rows until it is measured and laid out, so it is given
        // an exact 1080 by 1920 size before its rows are read.
        rows.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 1080, 1920);
        // Only this wallet's own temp transaction is listed.
        assertEquals(1, rows.getAdapter().getItemCount());
        assertEquals(list.getString(R.string.purchase), ((TextView) rows.getChildAt(0).findViewById(R.id.txtIdWallet)).getText().toString());
        TextView expenses = list.findViewById(R.id.monthlyExpenses);
        // The monthly totals are filled in asynchronously, and the view turns visible once they
        // are.
        BackendStandIn.await(() -> expenses.getVisibility() == View.VISIBLE);
        assertEquals(Util.formatToStringAmount(150, 2L, "EUR"), expenses.getText().toString());
        assertEquals(Util.formatToStringAmount(1250, 2L, "EUR"), ((TextView) list.findViewById(R.id.monthlyRecharges)).getText().toString());

        // A fresh login for the same user from another device id, after which the server answers
        // the earlier token with 409.
        backend.server.login("sam@example.com", "pw", "another-phone");
        // A new manager with the old token reports 409 through onTaskFailedWithHttpStatusCode.
        assertEquals(409, sync(db).failure);
    }

    /**
     * Each call uses a new responder and manager built with SyncOnAppOpeningFields. Only the first
     * task is triggered here; the test then waits for the queue to reach an end or a failure.
     */
    private static Responder sync(DBManager db) throws Exception {
        Responder responder = new Responder();
        responder.manager = new SendTransactionsManager(responder, db, new SyncOnAppOpeningFields());
        responder.manager.executeNextTask();
        // Waits for either outcome. After a failure, ended may still be false and response may
        // still be null.
        BackendStandIn.await(() -> responder.ended || responder.failure != 0);
        return responder;
    }
}
