/*
 * Robolectric tests that open the loyalty card screens and check what they show. The first test
 * seeds the backend through BackendStandIn with a user, a wallet and three synced purchases, and
 * writes the same wallet into the local database. It opens SummaryActivity for that wallet,
 * follows its loyalty button to LoyaltyCardActivity, and then follows the awards button to the
 * awards list. The second test builds LoyaltyCardActivity directly from a JSON extra, with no
 * backend call and no summary screen.
 */
package it.garnotix.myapplication.loyalty_card;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import it.garnotix.myapplication.BackendStandIn;
import it.garnotix.myapplication.R;
import it.garnotix.myapplication.Screens;
import it.garnotix.myapplication.summary.SummaryActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J18 and J19: the summary's loyalty card shows the points and threshold from E7, its awards list the rewards from E8. */
@RunWith(RobolectricTestRunner.class)
public class LoyaltyCardActivityTest {

    @Test
    public void cardShowsPointsAndThresholdAndItsAwardsListShowsTheReward() throws Exception {
        BackendStandIn backend = BackendStandIn.start();
        // The token returned for the user is the credential for the later wallet, sync and
        // preference calls.
        String token = backend.user("lou@example.com");
        int wallet = backend.wallet(token);
        // Merchant 258's card: 1 point per euro spent, 50 cents at 10 points; 13 points give one reward and 3 left.
        backend.sync(token, wallet, BackendStandIn.purchase(wallet, 1, 600), BackendStandIn.purchase(wallet, 2, 400),
                BackendStandIn.purchase(wallet, 3, 300));
        // The sync above only reaches the backend, so the wallet is also written to the local
        // database before the summary opens for it.
        BackendStandIn.db().insertWallet(BackendStandIn.localWallet(wallet, 0));
        BackendStandIn.prefs(token, "lou@example.com");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SummaryActivity.class).putExtra("accountId", wallet);
        SummaryActivity summary = Robolectric.buildActivity(SummaryActivity.class, intent).setup().get();

        summary.findViewById(R.id.btnLoyalty).performClick();
        // The loyalty screen is not started within the click itself, so the test polls until the
        // summary has a started activity queued.
        BackendStandIn.await(() -> shadowOf(summary).peekNextStartedActivity() != null);
        LoyaltyCardActivity card = Screens.next(summary, LoyaltyCardActivity.class);
        // The amounts are in cents, so 600 + 400 + 300 = 1300, which is 13 points at one point per
        // euro; after one reward at 10 points, 13 − 10 leaves the 3 shown here.
        assertEquals("3", ((TextView) card.findViewById(R.id.txtUpdatedLoyaltyPoints)).getText().toString());
        assertEquals("/ 10", ((TextView) card.findViewById(R.id.txtTotalLoyaltyPoints)).getText().toString());

        card.findViewById(R.id.btn_awards_won).performClick();
        LoyaltyCardRechargesListActivity awards = Screens.next(card, LoyaltyCardRechargesListActivity.class);
        RecyclerView list = awards.findViewById(R.id.loyalty_operations_list);
        // The list's adapter is attached only after its data arrives, so the item count cannot be
        // read before this wait.
        BackendStandIn.await(() -> list.getAdapter() != null);
        assertEquals(1, list.getAdapter().getItemCount());
    }

    /** A card the merchant set with a threshold of 0 still opens, its bar's earned share empty. */
    @Test
    public void cardWithZeroThresholdOpens() throws Exception {
        BackendStandIn.db().insertWallet(BackendStandIn.localWallet(7, 0));
        // The card data travels as a JSON string extra, so only the fields written here reach the
        // screen.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LoyaltyCardActivity.class).putExtra("accountId", 7)
                .putExtra("LOYALTY_CARD_DATA", "{\"walletPoints\":3,\"threshold\":0,\"points\":1,\"reward\":50,\"status\":1}");
        LoyaltyCardActivity card = Robolectric.buildActivity(LoyaltyCardActivity.class, intent).setup().get();
        assertEquals("/ 0", ((TextView) card.findViewById(R.id.txtTotalLoyaltyPoints)).getText().toString());
        // The secondary progress stays at 0 even though walletPoints is 3, so a zero threshold is
        // expected to give an empty earned share rather than a full bar or a crash.
        assertEquals(0, ((ProgressBar) card.findViewById(R.id.pointsIndicator)).getSecondaryProgress());
    }
}
