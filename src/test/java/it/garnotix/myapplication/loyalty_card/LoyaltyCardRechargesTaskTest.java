package it.garnotix.myapplication.loyalty_card;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import it.garnotix.myapplication.BackendStandIn;
import it.garnotix.myapplication.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** E8 against the backend stand-in: purchases reaching the card's threshold earn a reward the list shows. */
@RunWith(RobolectricTestRunner.class)
public class LoyaltyCardRechargesTaskTest {

    @Test
    public void purchasesReachingTheThresholdShowOneReward() throws Exception {
        BackendStandIn backend = BackendStandIn.start();
        String token = backend.user("lou@example.com");
        int wallet = backend.wallet(token);
        // Merchant 258's card: 1 point per euro spent, 50 cents at 10 points.
        backend.sync(token, wallet, BackendStandIn.purchase(wallet, 1, 600), BackendStandIn.purchase(wallet, 2, 400));
        BackendStandIn.db().insertWallet(BackendStandIn.localWallet(wallet, 0));
        BackendStandIn.prefs(token, "lou@example.com");

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LoyaltyCardRechargesListActivity.class).putExtra("accountId", wallet);
        LoyaltyCardRechargesListActivity activity = Robolectric.buildActivity(LoyaltyCardRechargesListActivity.class, intent).setup().get();
        RecyclerView list = activity.findViewById(R.id.loyalty_operations_list);
        BackendStandIn.await(() -> list.getAdapter() != null);

        assertEquals(1, list.getAdapter().getItemCount());
    }
}
