/*
 * Drives SummaryActivity and the screens around it under Robolectric, with wallets, transactions
 * and preferences seeded through BackendStandIn helpers before each screen is built. The first
 * test clicks MainActivity's item 3: with one stored wallet it opens that wallet's summary
 * directly, and with two it opens WalletChoiceActivity. The second test clicks the card button and
 * follows the payment-method dialog into PayPalActivity. The third stores an unsent transaction
 * locally and checks that card, QR and transfer are refused until that transaction is removed and
 * the wallet is refreshed.
 */
package it.garnotix.myapplication.summary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.google.firebase.FirebaseApp;

import it.garnotix.myapplication.BackendStandIn;
import it.garnotix.myapplication.MainActivity;
import it.garnotix.myapplication.R;
import it.garnotix.myapplication.Screens;
import it.garnotix.myapplication.p2p_send.SendP2PActivity;
import it.garnotix.myapplication.paypal.PayPalActivity;
import it.garnotix.myapplication.util.Util;
import it.garnotix.myapplication.wallet_choice.WalletChoiceActivity;
import it.garnotix.self_db.DBManager;
import it.garnotix.self_db.model.Transazione;
import it.garnotix.self_db.model.Wallet;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** J16 wallet choice and summary, J20 payment-method picker (E6), and the summary's refusals while transactions are unsent. */
@RunWith(RobolectricTestRunner.class)
public class SummaryActivityTest {

    @After
    public void tearDown() {
        // Drops the FirebaseApp instances a test initialized, so none carries over into the next
        // test.
        FirebaseApp.clearInstancesForTest();
    }

    /**
     * Returns only the activity, for tests that never drive its lifecycle further.
     */
    private static SummaryActivity summary(int wallet) {
        return summaryController(wallet).get();
    }

    /**
     * Passes the wallet id in the "accountId" extra and runs setup(), which takes the activity
     * through create, start and resume. The controller is returned so a test can later pause, stop
     * and restart the same instance.
     */
    private static ActivityController<SummaryActivity> summaryController(int wallet) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SummaryActivity.class).putExtra("accountId", wallet);
        return Robolectric.buildActivity(SummaryActivity.class, intent).setup();
    }

    @Test
    public void walletsItemOpensTheOnlyWalletsSummaryOrTheChoiceOfTwo() throws Exception {
        DBManager db = BackendStandIn.db();
        // One local wallet, id 11, with balance 1234 in its smallest units, so item 3 has no
        // choice to offer.
        db.insertWallet(BackendStandIn.localWallet(11, 1234));
        BackendStandIn.prefs("tok", "ann@example.com").edit().putString("firstName", "Ann").putString("lastName", "Lee").commit();
        FirebaseApp.initializeApp(RuntimeEnvironment.getApplication());
        // MainActivity is only created, not started or resumed; its click handler is then called
        // directly with the item index.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).create().get();

        main.onClick(3);
        SummaryActivity summary = Screens.next(main, SummaryActivity.class);
        assertEquals("Caffe Stand-in", ((TextView) summary.findViewById(R.id.txtMerchant)).getText().toString());
        assertEquals(summary.getString(R.string.name_and_surname_placeholder, "Ann", "Lee"),
                ((TextView) summary.findViewById(R.id.activity_summary_user_name)).getText().toString());
        // The expected text comes from Util's own formatting of 1234 with 2 decimal places in EUR,
        // so the assertion follows that formatter rather than a fixed string.
        assertEquals(Util.formatToStringAmount(1234, 2L, "EUR"), ((TextView) summary.findViewById(R.id.activity_summary_balance)).getText().toString());
        for (int button : new int[]{R.id.btnTransactions, R.id.btnCard, R.id.btnQr, R.id.btnTransfer, R.id.btnLoyalty})
            assertEquals(View.VISIBLE, summary.findViewById(button).getVisibility());

        // A second wallet, id 12, in CHF. With two wallets stored, the same item now leads to the
        // choice screen instead of a summary.
        db.insertWallet(new Wallet(12, "Vending Demo", 500, 4660L, 1L, "", "", "", "CHF", 2L, "CH", 0L, 1, 0, 0, 0, 1, 1, 5, 100, 0));
        main.onClick(3);
        WalletChoiceActivity choice = Screens.next(main, WalletChoiceActivity.class);
        assertEquals("Vending Demo", ((TextView) choice.findViewById(R.id.activity_wallet_choice_wallet_2_merchant)).getText().toString());
        choice.findViewById(R.id.layoutWallet2).performClick();
        // Picking the second slot passes that wallet's id, 12, to the next screen.
        assertEquals(12, shadowOf(choice).getNextStartedActivity().getIntExtra("accountId", 0));
        // The choice screen finishes itself once a wallet is picked.
        assertTrue(choice.isFinishing());
    }

    @Test
    public void cardOffersTheMethodsTheMerchantAcceptsAndOpensTheChosenOne() throws Exception {
        // The user, token and remote wallet are created on the BackendStandIn server, and the same
        // wallet id is then stored locally with zero balance.
        BackendStandIn backend = BackendStandIn.start();
        String token = backend.user("pam@example.com");
        int wallet = backend.wallet(token);
        BackendStandIn.db().insertWallet(BackendStandIn.localWallet(wallet, 0));
        BackendStandIn.prefs(token, "pam@example.com");
        SummaryActivity summary = summary(wallet);

        summary.findViewById(R.id.btnCard).performClick();
        // The dialog fragment is added under the tag "paymentMethod" asynchronously, so the test
        // waits for it before reading its buttons.
        BackendStandIn.await(() -> summary.getSupportFragmentManager().findFragmentByTag("paymentMethod") != null);
        DialogFragment picker = (DialogFragment) summary.getSupportFragmentManager().findFragmentByTag("paymentMethod");
        ViewGroup buttons = picker.getDialog().findViewById(R.id.fragment_payment_methods_main_layout);
        // A title, then merchant 258's BRAINTREE, PAYPAL, SATISPAY, ZETA and STRIPE, in that order.
        assertEquals(6, buttons.getChildCount());
        // Child 0 is the title, so index 2 is the second method listed.
        Button paypal = (Button) buttons.getChildAt(2);
        assertEquals(summary.getString(R.string.paypal_payment_service), paypal.getText().toString());
        paypal.performClick();
        Intent started = shadowOf(summary).getNextStartedActivity();
        assertEquals(PayPalActivity.class.getName(), started.getComponent().getClassName());
        // The chosen payment screen receives the same wallet id that opened the summary.
        assertEquals(wallet, started.getIntExtra("accountId", 0));
    }

    @Test
    public void cardQrAndTransferAreRefusedWhileTransactionsAreUnsent() throws Exception {
        DBManager db = BackendStandIn.db();
        // insertTransaction also records the packet in the backup file, so the backup manager is
        // initialized first, under a file name of its own.
        db.initializeBackupManager("App", "/.summaryTest");
        db.insertWallet(BackendStandIn.localWallet(11, 1000));
        // A stored, unsent purchase of 150 on wallet 11. It brings the 1000 balance to the 850
        // asserted after the restart.
        db.insertTransaction(new Transazione(-1, 11, 1, 1, System.currentTimeMillis(), 258L, 10, 150L, 66L, 1L, 0, 850,
                "", BackendStandIn.purchase(11, 1, 150), 0L), 11);
        BackendStandIn.prefs("tok", "ann@example.com");
        ActivityController<SummaryActivity> controller = summaryController(11);
        SummaryActivity summary = controller.get();

        summary.findViewById(R.id.btnCard).performClick();
        assertEquals(summary.getString(R.string.pending_transactions_message), Screens.dialog());
        // Clears the first alert, so Screens.dialog() reads the one the QR click shows and not the
        // card one.
        ShadowAlertDialog.reset();
        summary.findViewById(R.id.btnQr).performClick();
        assertEquals(summary.getString(R.string.pending_transactions_message), Screens.dialog());
        Screens.ok();
        summary.findViewById(R.id.btnTransfer).performClick();
        // Transfer has its own refusal message, separate from the one shared by card and QR.
        assertEquals(summary.getString(R.string.pending_transactions_on_P2P_message), Screens.dialog());
        // None of the three refused clicks started an activity.
        assertNull(shadowOf(summary).getNextStartedActivity());

        // Back from another screen, the balance still counts the unsent purchase; once it is synced there, transfer opens.
        controller.pause().stop().restart().resume();
        assertEquals(Util.formatToStringAmount(850, 2L, "EUR"), ((TextView) summary.findViewById(R.id.activity_summary_balance)).getText().toString());
        // The activity is stopped before the database changes, so the restart below runs the
        // summary's restart and resume path with the purchase gone.
        controller.pause().stop();
        // Argument order is wallet, location, merchant: wallet 11's rows at location 1 and
        // merchant 258 are deleted.
        db.deleteAllTransactionsByLocationCodeAndMerchantId(11, 1, 258);
        // The wallet's balance is set to 850, the value the synced purchase left.
        db.refreshWallet(11, "", "", 850);
        controller.restart().resume();
        summary.findViewById(R.id.btnTransfer).performClick();
        // With no unsent transaction left, transfer opens SendP2PActivity.
        assertEquals(SendP2PActivity.class.getName(), shadowOf(summary).getNextStartedActivity().getComponent().getClassName());
    }
}
