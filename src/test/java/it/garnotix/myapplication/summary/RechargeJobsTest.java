/*
 * Runs each wallet recharge path against BackendStandIn. The summary's payment-method picker opens
 * a provider screen, the test plays the provider's part, and the outcome is read from the latest
 * alert dialog and from both the local and the server balances. setUp gives each test a fresh
 * user, server wallet and local wallet row at 0; the fields carry them to the helpers. pickOnly
 * and pick walk the screens and select amount 5, then each provider helper finishes its flow and
 * waits for a dialog. The error-code tests skip the flow and feed KO answers straight into each
 * screen's handlers, checking the message each code maps to.
 */
package it.garnotix.myapplication.summary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.braintreepayments.api.dropin.DropInResult;
import com.braintreepayments.api.models.CardNonce;
import com.braintreepayments.api.models.PaymentMethodNonce;
import com.google.firebase.FirebaseApp;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.hbb20.CountryCodePicker;
import com.stripe.android.CustomerSession;
import com.stripe.android.model.PaymentMethod;
import com.stripe.android.view.PaymentMethodsActivityStarter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import it.garnotix.myapplication.BackendStandIn;
import it.garnotix.myapplication.MainActivity;
import it.garnotix.myapplication.R;
import it.garnotix.myapplication.Screens;
import it.garnotix.myapplication.braintree.BraintreeActivity;
import it.garnotix.myapplication.dto.PublishableKeyResponseDTO;
import it.garnotix.myapplication.dto.SatispayCheckoutResponseDTO;
import it.garnotix.myapplication.paypal.PayPalActivity;
import it.garnotix.myapplication.satispay.SatispayActivity;
import it.garnotix.myapplication.satispay.SatispayGetNewPacketTaskParameters;
import it.garnotix.myapplication.util.PermissionsUtil;
import it.garnotix.myapplication.util.Util;
import it.garnotix.myapplication.stripe.StripeActivity;
import it.garnotix.myapplication.stripe.StripeCardsActivity;
import it.garnotix.myapplication.zeta.ZetaActivity;
import it.garnotix.myapplication.zeta.ZetaBalanceResponseDTO;
import it.garnotix.myapplication.zeta.ZetaCheckoutResponseDTO;
import it.garnotix.self_db.DBManager;

import stubs.stripe.StripeServers;

/**
 * J21–J24: each recharge from the payment-method picker of the wallet summary, through the provider's screen, against the
 * backend stand-in. The provider answers unpaid unless the test marks the payment paid; the amount picked is 5 (500 cents).
 */
@RunWith(RobolectricTestRunner.class)
public class RechargeJobsTest {

    private BackendStandIn backend;
    private String token;
    private int wallet;
    private DBManager db;
    /** The payment screen the last pick opened. */
    private ActivityController<? extends Activity> screen;

    @Before
    public void setUp() throws Exception {
        backend = BackendStandIn.start();
        token = backend.user("pay@example.com");
        wallet = backend.wallet(token);
        BackendStandIn.prefs(token, "pay@example.com");
        db = BackendStandIn.db();
        // The local row starts at balance 0, so assertBalance(0) holds in both stores until a
        // payment is credited.
        db.insertWallet(BackendStandIn.localWallet(wallet, 0));
    }

    // ---------- J21 Braintree ----------

    @Test
    public void braintreeUnpaidCardIsDeclined() throws Exception {
        // The nonce was never marked paid, so the server declines the checkout and both balances
        // stay 0.
        BraintreeActivity a = braintreeUntilCheckout("nonce-unpaid");
        assertDialog(a, R.string.transactionError);
        assertBalance(0);
    }

    @Test
    public void braintreePaidCardCreditsTheWallet() throws Exception {
        // The nonce must be marked paid before braintreeUntilCheckout hands the drop-in result
        // back, because that result starts the checkout.
        backend.server.markPaid("nonce-paid");
        BraintreeActivity a = braintreeUntilCheckout("nonce-paid");
        assertDialog(a, R.string.walletRechargeDone);
        assertBalance(500);
    }

    /** The checkout's error codes through the screen's receiver (E23 answers): each has its message. */
    @Test
    public void braintreeCheckoutErrorsShowTheirMessages() {
        // Each pair is {error code, expected message}; a fresh activity per case keeps one dialog
        // per screen.
        int[][] cases = {{101, R.string.paymentMethodNotAllowed}, {102, R.string.transactionError}, {103, R.string.overflowRecharge},
                {105, R.string.merchantNotEnabled}, {106, R.string.walletNotFound}, {107, R.string.braintree_bad_gateway}};
        for (int[] c : cases) {
            BraintreeActivity a = Robolectric.buildActivity(BraintreeActivity.class, extras()).setup().get();
            // Setting the package keeps the broadcast inside the app, and the body carries status
            // KO with the case's code.
            a.sendBroadcast(new Intent("BraintreeOK").setPackage(a.getPackageName())
                    .putExtra("response_body", "{\"status\":\"KO\",\"error\":" + c[0] + "}"));
            // Idling delivers the broadcast to the screen's receiver, which shows the dialog.
            idle();
            assertDialog(a, c[1]);
        }
    }

    private BraintreeActivity braintreeUntilCheckout(String nonce) throws Exception {
        BraintreeActivity a = pick(BraintreeActivity.class, R.string.cards_payment_service,
                R.id.activity_braintree_spinner, R.id.activity_braintree_recharge_button);
        // Request code 1 is the drop-in screen the recharge button starts.
        Intent dropIn = startedForResult(a, 1);
        assertTrue(dropIn.getComponent().getClassName().endsWith("DropInActivity"));
        // Drop-in (the provider's screen) tokenises the card and hands back a nonce.
        CardNonce card = CardNonce.fromJson("{\"creditCards\":[{\"nonce\":\"" + nonce + "\",\"type\":\"CreditCard\","
                + "\"details\":{\"cardType\":\"Visa\",\"lastTwo\":\"11\",\"lastFour\":\"1111\"},\"description\":\"ending in 11\"}]}");
        DropInResult result = new DropInResult();
        // The nonce is put into the result through its declared paymentMethodNonce method by
        // reflection, and setAccessible lets the test call it.
        Method set = DropInResult.class.getDeclaredMethod("paymentMethodNonce", PaymentMethodNonce.class);
        set.setAccessible(true);
        set.invoke(result, card);
        shadowOf(a).receiveResult(dropIn, Activity.RESULT_OK, new Intent().putExtra(DropInResult.EXTRA_DROP_IN_RESULT, result));
        // Waits for the dialog the checkout's answer produces.
        BackendStandIn.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return a;
    }

    // ---------- J22 PayPal ----------

    @Test
    public void paypalUnpaidPaymentGivesTheError() throws Exception {
        // The payment id is not marked paid, so execution fails with unexpected_error and nothing
        // is credited.
        PayPalActivity a = paypal(false);
        assertDialog(a, R.string.unexpected_error);
        assertBalance(0);
    }

    @Test
    public void paypalPaidPaymentCreditsTheWallet() throws Exception {
        PayPalActivity a = paypal(true);
        assertDialog(a, R.string.walletRechargeDone);
        assertBalance(500);
    }

    /** The create call's refusals (E26 status) and an execution result without a status through the page's bridge. */
    @Test
    public void paypalCreateRefusalsShowTheirMessages() throws Exception {
        int[][] cases = {{103, R.string.overflowRecharge}, {105, R.string.merchantNotEnabled}, {106, R.string.walletNotFound}};
        PayPalActivity a = pick(PayPalActivity.class, R.string.paypal_payment_service,
                R.id.activity_paypal_spinner, R.id.activity_paypal_recharge_button);
        WebView web = a.findViewById(R.id.activity_paypal_web_view);
        // All codes go through one screen: the page is only started, and the bridge named
        // AndroidTest is called directly with each code as text.
        shadowOf(web).getWebViewClient().onPageStarted(web, shadowOf(web).getLastLoadedUrl(), null);
        for (int[] c : cases) {
            ((PayPalActivity.WebAppInterface) shadowOf(web).getJavascriptInterface("AndroidTest")).responseCreatePayment(String.valueOf(c[0]));
            assertDialog(a, c[1]);
        }
        // Neither "" nor "{}" holds a status, and each must give utils_mapping_exception.
        for (String executed : new String[]{"", "{}"}) {
            ((PayPalActivity.WebAppInterface) shadowOf(web).getJavascriptInterface("AndroidTest")).responseExecutePayment(executed);
            assertDialog(a, R.string.utils_mapping_exception);
        }
    }

    /**
     * Plays the PayPal page: values are read out of the script the screen injected, and the create
     * and execute calls go to the server as that script describes.
     */
    private PayPalActivity paypal(boolean pay) throws Exception {
        PayPalActivity a = pick(PayPalActivity.class, R.string.paypal_payment_service,
                R.id.activity_paypal_spinner, R.id.activity_paypal_recharge_button);
        WebView web = a.findViewById(R.id.activity_paypal_web_view);
        String url = shadowOf(web).getLastLoadedUrl();
        assertEquals("https://backend.example/uaa/paypal/checkout", url);
        shadowOf(web).getWebViewClient().onPageStarted(web, url, null);
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
        // The page's JavaScript (PayPal's part) makes the calls the injected script describes.
        String js = shadowOf(web).getLastEvaluatedJavascript();
        JsonObject create = new JsonObject();
        // find returns the first capture group, so a script holding "amount: 500" yields 500, the
        // amount 5 in cents.
        create.addProperty("amount", Integer.parseInt(find(js, "amount: (\\d+)")));
        create.addProperty("accountId", Integer.parseInt(find(js, "accountId: (\\d+)")));
        create.addProperty("mobileUid", find(js, "mobileUid: \"([^\"]*)\""));
        assertEquals(500, create.get("amount").getAsInt());
        // The bearer token is taken from the script so both calls run as the app's user.
        String bearer = find(js, "Bearer ([^\"]+)");
        String id = backend.server.api("POST", find(js, "CREATE_URL = '([^']+)'"), bearer, create.toString()).get("paymentId").getAsString();
        // Marking the payment id paid before execute decides whether the server credits the
        // wallet.
        if (pay)
            backend.server.markPaid(id);
        // The execute body keeps accountId and mobileUid, drops amount and adds payPalId and
        // payerId.
        create.remove("amount");
        create.addProperty("payPalId", id);
        create.addProperty("payerId", "PAYER");
        JsonObject executed = backend.server.api("POST", find(js, "EXECUTE_URL = '([^']+)'"), bearer, create.toString());
        ((PayPalActivity.WebAppInterface) shadowOf(web).getJavascriptInterface("AndroidTest")).responseExecutePayment(executed.toString());
        return a;
    }

    // ---------- J23 Satispay ----------

    @Test
    public void satispayAbsentAppIsReported() throws Exception {
        SatispayActivity a = satispayUntilRecharge();
        // No Satispay app is registered in this test, so the recharge stops at the installation
        // dialog.
        assertDialog(a, R.string.satispay_require_app_installation);
    }

    @Test
    public void satispayUnpaidChargeIsNotCredited() throws Exception {
        SatispayActivity a = satispayPay(false);
        // Only checks that some dialog appeared; the charge is not credited.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() != null);
        assertBalance(0);
    }

    @Test
    public void satispayPaidChargeCreditsTheWallet() throws Exception {
        SatispayActivity a = satispayPay(true);
        assertDialog(a, R.string.walletRechargeDone);
        assertBalance(500);
    }

    private SatispayActivity satispayUntilRecharge() throws Exception {
        SatispayActivity a = pickOnly(SatispayActivity.class, R.string.satispay_payment_service, R.id.activity_satispay_spinner);
        CountryCodePicker ccp = a.findViewById(R.id.activity_satispay_prefix_picker);
        // Prefix 39 with the number forms the phone number the checkout is sent for.
        ccp.setCountryForPhoneCode(39);
        ((EditText) a.findViewById(R.id.activity_satispay_insert_phone_number)).setText("3123456789");
        // Idling lets the text and prefix changes be processed before the button is clicked.
        idle();
        a.findViewById(R.id.activity_satispay_btn_recharge).performClick();
        idle();
        return a;
    }

    private SatispayActivity satispayPay(boolean pay) throws Exception {
        satispayAppInstalled();
        SatispayActivity a = satispayUntilRecharge();
        Intent payIntent = startedForResult(a, 1);
        // The pay intent's data URI carries the chargeId the server issued; that id is what
        // markPaid takes.
        String charge = Uri.parse(payIntent.getDataString()).getQueryParameter("chargeId");
        if (pay)
            backend.server.markPaid(charge);
        shadowOf(a).receiveResult(payIntent, Activity.RESULT_OK, new Intent());
        // Advancing the main looper by 61 seconds runs the screen's delayed balance check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        BackendStandIn.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return a;
    }

    /** The phone has the Satispay app (the device's part). */
    private static void satispayAppInstalled() {
        // Registers an activity with a VIEW filter on the satispay scheme, so the pay intent
        // resolves; without it the flow ends as in satispayAbsentAppIsReported.
        ComponentName app = new ComponentName("com.satispay.customer", "com.satispay.customer.Main");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("satispay");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(app);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(app, filter);
    }

    /** The charge paid after the user left the screen stays pending; the next sync on opening the app (E30) credits it. */
    @Test
    public void satispayPendingChargeIsCreditedByTheNextSync() throws Exception {
        satispayAppInstalled();
        SatispayActivity a = satispayUntilRecharge();
        Intent payIntent = startedForResult(a, 1);
        String charge = Uri.parse(payIntent.getDataString()).getQueryParameter("chargeId");
        // The checkout leaves one pending transaction in the local database before any payment.
        assertEquals(1, db.findAllSatispayPendingTransactions(wallet).size());
        backend.server.markPaid(charge);
        // Back from Satispay, the user leaves the screen during its minute's wait: its request goes with it.
        shadowOf(a).receiveResult(payIntent, Activity.RESULT_OK, new Intent());
        screen.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        BackendStandIn.settle();
        // Still one pending row after the wait and settle: the destroyed screen credited nothing.
        assertEquals(1, db.findAllSatispayPendingTransactions(wallet).size());
        Application app = RuntimeEnvironment.getApplication();
        FirebaseApp.initializeApp(app);
        // Permissions, FirebaseApp and Screens.online are all set up before MainActivity is
        // created, so its start sequence can run the sync.
        shadowOf(app).grantPermissions(PermissionsUtil.getAllNecessaryPermissions());
        Screens.online();
        // Set up by an earlier opening of the app (MainActivity sets it up after its first sync).
        db.initializeBackupManager(Util.createSafeAppNameWithProductFlavor(app), Util.getBackupFileName(app));
        ActivityController<MainActivity> opened = Robolectric.buildActivity(MainActivity.class).setup();
        try {
            // The pending row disappears only once the sync has handled the charge.
            BackendStandIn.await(() -> db.findAllSatispayPendingTransactions(wallet).isEmpty());
            // The start sequence goes on to ask for Bluetooth; the recharge's dialog came before.
            boolean shown = false;
            // Every shown dialog is scanned and the matches are ORed, so the recharge message
            // passes wherever it falls among the dialogs.
            for (android.app.Dialog d : org.robolectric.shadows.ShadowDialog.getShownDialogs())
                shown |= d instanceof AlertDialog && app.getString(R.string.walletRechargeDone).equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()));
            assertTrue(shown);
            assertBalance(500);
        } finally {
            opened.pause().stop().destroy(); // the screen lets go of the shared BLE channel
            FirebaseApp.clearInstancesForTest();
        }
    }


    /** Checkout (E29) and balance (E30) error codes through the screen's handlers; 0 = no dialog (115 on its last attempt). */
    @Test
    public void satispayErrorCodesShowTheirMessages() {
        // Handlers are called directly; whatever dialog the screen's own setup shows is cleared
        // first, so only the codes' dialogs are checked.
        SatispayActivity a = Robolectric.buildActivity(SatispayActivity.class, extras()).setup().get();
        idle();
        ShadowAlertDialog.reset();
        int[][] checkout = {{103, R.string.overflowRecharge}, {105, R.string.merchantNotEnabled}, {106, R.string.walletNotFound},
                {108, R.string.logged_in_elsewhere}, {111, R.string.satispay_payment_creation_error}, {114, R.string.satispay_phone_number_not_found}};
        for (int[] c : checkout) {
            a.satispayCheckoutTaskExecuted(dto(c[0], SatispayCheckoutResponseDTO.class));
            assertCode(a, c);
        }
        // The same parameters serve every balance case; only the KO code changes.
        SatispayGetNewPacketTaskParameters params = new SatispayGetNewPacketTaskParameters(token, "ch", "uid", wallet, 500);
        int[][] balance = {{112, R.string.satispay_payment_error}, {113, R.string.satispay_recharge_id_not_found},
                {115, R.string.satispay_115_affaire}, {116, 0}, {117, 0}};
        for (int[] c : balance) {
            a.satispayGetNewPacketExecuted(ko(c[0]), params, 6);
            assertCode(a, c);
        }
    }

    // ---------- J24 Zeta ----------

    @Test
    public void zetaFailurePageGivesTheErrorAndLeavesTheBalance() throws Exception {
        ZetaActivity a = zeta(false);
        assertDialog(a, R.string.satispay_115_affaire);
        assertBalance(0);
    }

    @Test
    public void zetaSuccessPageCreditsTheWallet() throws Exception {
        ZetaActivity a = zeta(true);
        assertDialog(a, R.string.walletRechargeDone);
        assertBalance(500);
    }

    /**
     * Plays the Zeta page: the screen loads a provider URL, and the test follows its redirect to
     * learn the outcome address.
     */
    private ZetaActivity zeta(boolean pay) throws Exception {
        ZetaActivity a = pick(ZetaActivity.class, R.string.zeta_payment_service, R.id.activity_zeta_spinner, R.id.activity_zeta_btn_recharge);
        WebView web = a.findViewById(R.id.activity_zeta_web_view);
        BackendStandIn.await(() -> shadowOf(web).getLastLoadedUrl() != null);
        String page = shadowOf(web).getLastLoadedUrl();
        if (pay)
            backend.server.markPaid(page.substring(page.lastIndexOf('/') + 1));
        // The provider's page sends the WebView on to the success or failure address.
        HttpURLConnection c = (HttpURLConnection) new URL(page).openConnection();
        // With redirects off, the Location header holds the success or failure address, which is
        // handed to onPageFinished as if the WebView had loaded it.
        c.setInstanceFollowRedirects(false);
        String next = c.getHeaderField("Location");
        c.disconnect();
        shadowOf(web).getWebViewClient().onPageFinished(web, next);
        BackendStandIn.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return a;
    }


    /** Checkout (E32) 118 and balance 121–124 through the screen's handlers. */
    @Test
    public void zetaErrorCodesShowTheirMessages() {
        ZetaActivity a = Robolectric.buildActivity(ZetaActivity.class, extras()).setup().get();
        idle();
        ShadowAlertDialog.reset();
        a.zetaCheckoutTaskExecuted(dto(118, ZetaCheckoutResponseDTO.class));
        // Code 118 from the checkout maps to braintree_bad_gateway.
        assertCode(a, new int[]{118, R.string.braintree_bad_gateway});
        int[][] balance = {{121, R.string.satispay_payment_error}, {122, R.string.satispay_payment_error}, {123, R.string.satispay_payment_error},
                {124, R.string.satispay_payment_error}};
        for (int[] c : balance) {
            a.zetaBalanceTaskExecuted(dto(c[0], ZetaBalanceResponseDTO.class));
            assertCode(a, c);
        }
    }

    // ---------- J25 Stripe ----------

    @Test
    public void stripeUnpaidPaymentIsDeclined() throws Exception {
        StripeActivity a = stripe(false);
        assertDialog(a, R.string.stripe_payment_declined);
        assertBalance(0);
    }

    @Test
    public void stripePaidPaymentCreditsTheWallet() throws Exception {
        StripeActivity a = stripe(true);
        assertDialog(a, R.string.walletRechargeDone);
        assertBalance(500);
    }

    /** The card screen (StripeCardsActivity) detaches the card picked and answers OK; the screen then rebuilds its session and unlocks. */
    @Test
    public void stripeRemovedCardIsDetached() throws Exception {
        StripeActivity a = stripeWithCard(new StripeServers());
        a.findViewById(R.id.activity_stripe_delete_payment_method_button).performClick();
        // Request code 0 is the card screen the delete button starts.
        Intent cardsIntent = startedForResult(a, 0);
        StripeCardsActivity cards = Robolectric.buildActivity(StripeCardsActivity.class, cardsIntent).setup().get();
        ListView list = cards.findViewById(R.id.activity_stripe_cards_list);
        BackendStandIn.await(() -> list.getAdapter().getCount() == 1);
        assertEquals("VISA ENDING IN 4242", list.getAdapter().getItem(0));
        shadowOf(list).performItemClick(0);
        // Picking the card asks for confirmation; the positive button detaches it, and the list
        // then empties and the screen answers OK.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        BackendStandIn.await(() -> list.getAdapter().getCount() == 0);
        assertEquals(Activity.RESULT_OK, shadowOf(cards).getResultCode());
        // Reset before the OK is handed back, so the null check below sees only dialogs from the
        // rebuild.
        ShadowAlertDialog.reset();
        shadowOf(a).receiveResult(cardsIntent, Activity.RESULT_OK, null);
        View progress = a.findViewById(R.id.activity_store_pBar);
        BackendStandIn.await(() -> progress.getVisibility() != View.VISIBLE);
        // The progress bar must end INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, progress.getVisibility());
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
    }


    /** manageErrorCode's codes through the publishable-key answer (E36). */
    @Test
    public void stripeErrorCodesShowTheirMessages() throws Exception {
        StripeActivity a = stripeWithCard(new StripeServers()); // its own calls done, so only the codes give dialogs
        ShadowAlertDialog.reset();
        int[][] cases = {{103, R.string.recharge_exceeds_limit}, {105, R.string.merchantNotEnabled}, {106, R.string.walletNotFound},
                {108, R.string.logged_in_elsewhere}, {126, R.string.braintree_bad_gateway}, {127, R.string.stripe_payment_declined},
                {128, R.string.satispay_payment_error}, {129, R.string.satispay_recharge_id_not_found},
                {130, R.string.recharge_canceled_warning}, {131, R.string.firebase_recharge_used},
                {132, R.string.satispay_115_affaire}, {133, R.string.satispay_payment_error}};
        for (int[] c : cases) {
            a.publishableKeyTaskSuccess(dto(c[0], PublishableKeyResponseDTO.class));
            assertCode(a, c);
        }
    }

    private StripeActivity stripe(boolean pay) throws Exception {
        StripeActivity a = stripeWithCard(new StripeServers());
        a.findViewById(R.id.activity_store_recharge_button).performClick();
        // step runs the main looper one task at a time until the pending payment is stored, so
        // markPaid lands before the app checks the payment.
        step(() -> db.findLastStripePendingTransaction(wallet) != null);
        if (pay)
            backend.server.markPaid(db.findLastStripePendingTransaction(wallet).getPaymentId());
        BackendStandIn.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return a;
    }

    /** Picker -> StripeActivity with its sessions set up, and a new card entered through Stripe's card screen. */
    private StripeActivity stripeWithCard(StripeServers stripeServers) throws Exception {
        // Ends any CustomerSession left from an earlier test, so getInstance throws until this
        // screen starts its own.
        CustomerSession.endCustomerSession();
        StripeActivity a = pickOnly(StripeActivity.class, R.string.stripe_payment_service, R.id.activity_store_spinner);
        // Stripe's servers answer the CustomerSession the app starts once it has the publishable key (E36); its key comes from E39.
        step(() -> {
            try {
                // getInstance throws IllegalStateException until a session exists; that is read as
                // not yet.
                return CustomerSession.getInstance() != null;
            } catch (IllegalStateException none) {
                return false;
            }
        });
        stripeServers.install();
        View add = a.findViewById(R.id.activity_stripe_payment_method_button);
        // The add button's listener comes after the screen is shown, so the click waits for it.
        BackendStandIn.await(add::hasOnClickListeners);
        add.performClick();
        // Stripe's card screen: the card entered is attached to the customer and handed back.
        Intent methods = startedForResult(a, PaymentMethodsActivityStarter.REQUEST_CODE);
        // The card is attached to the customer id "cus_standin_" plus the wallet id, and is handed
        // back in the Result bundle.
        PaymentMethod card = stripeServers.card("cus_standin_" + wallet, "4242");
        shadowOf(a).receiveResult(methods, Activity.RESULT_OK, new Intent().putExtras(new PaymentMethodsActivityStarter.Result(card, false).toBundle()));
        idle();
        assertEquals("VISA ENDING IN 4242", ((TextView) a.findViewById(R.id.activity_stripe_payment_method_description)).getText().toString());
        return a;
    }

    /** Runs the main looper one message at a time until the condition holds (between two of the app's steps). */
    private static void step(java.util.function.BooleanSupplier done) throws Exception {
        // At most 2000 rounds: a pending task is run when there is one, otherwise it sleeps 10 ms
        // so background work can post, about 20 seconds of sleeping at most. The condition is
        // asserted at the end, so a timeout fails the test.
        for (int i = 0; i < 2000 && !done.getAsBoolean(); i++)
            if (!shadowOf(Looper.getMainLooper()).isIdle())
                shadowOf(Looper.getMainLooper()).runOneTask();
            else
                Thread.sleep(10);
        assertTrue(done.getAsBoolean());
    }

    // ---------- common ----------

    private Intent extras() {
        // The accountId extra names this test's server wallet for every screen built from it.
        return new Intent(RuntimeEnvironment.getApplication(), SummaryActivity.class).putExtra("accountId", wallet);
    }

    /** Summary -> card button -> payment-method picker -> the provider's button; the provider's screen with its amounts loaded. */
    private <T extends Activity> T pickOnly(Class<T> type, int label, int spinnerId) throws Exception {
        // The summary is built with the wallet extra; its card button opens the picker fragment
        // tagged paymentMethod.
        SummaryActivity summary = Robolectric.buildActivity(SummaryActivity.class, extras()).setup().get();
        summary.findViewById(R.id.btnCard).performClick();
        BackendStandIn.await(() -> summary.getSupportFragmentManager().findFragmentByTag("paymentMethod") != null);
        idle();
        DialogFragment picker = (DialogFragment) summary.getSupportFragmentManager().findFragmentByTag("paymentMethod");
        ViewGroup buttons = picker.getView().findViewById(R.id.fragment_payment_methods_main_layout);
        String text = summary.getString(label);
        // Clicks every child button whose text equals the provider's label.
        for (int i = 0; i < buttons.getChildCount(); i++)
            if (text.equals(((TextView) buttons.getChildAt(i)).getText().toString()))
                buttons.getChildAt(i).performClick();
        Intent next = shadowOf(summary).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        // The controller is kept in screen so a test can pause and destroy the payment screen
        // later.
        screen = Robolectric.buildActivity(type, next).setup();
        T a = type.cast(screen.get());
        Spinner spinner = a.findViewById(spinnerId);
        // The amounts load asynchronously; position 0 is not an amount, and position 1 must be
        // "5", that is 500 cents.
        BackendStandIn.await(() -> spinner.getAdapter().getCount() > 1);
        assertEquals("5", spinner.getItemAtPosition(1));
        spinner.setSelection(1);
        idle();
        return a;
    }

    private <T extends Activity> T pick(Class<T> type, int label, int spinnerId, int buttonId) throws Exception {
        T a = pickOnly(type, label, spinnerId);
        View button = a.findViewById(buttonId);
        button.performClick();
        idle();
        return a;
    }

    /** The intent the screen started for this result code (the app-wide list also holds the screens started before). */
    private static Intent startedForResult(Activity a, int requestCode) throws Exception {
        // A one-slot array lets the lambda hand back the match.
        Intent[] found = new Intent[1];
        BackendStandIn.await(() -> {
            // Each poll drains the list of started intents, so intents for other request codes are
            // used up and the last match wins.
            for (org.robolectric.shadows.ShadowActivity.IntentForResult r; (r = shadowOf(a).getNextStartedActivityForResult()) != null; )
                if (r.requestCode == requestCode)
                    found[0] = r.intent;
            return found[0] != null;
        });
        return found[0];
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * For example, ko(103) gives {"status":"KO","error":103}.
     */
    private static String ko(int code) {
        return "{\"status\":\"KO\",\"error\":" + code + "}";
    }

    /**
     * Gson parses that KO body into the given DTO class, as the screen's handlers receive it.
     */
    private static <T> T dto(int code, Class<T> type) {
        return new Gson().fromJson(ko(code), type);
    }

    /** {code, message}: the dialog the code gives (message 0: none); 108 gives the logged-elsewhere one. */
    private static void assertCode(Activity a, int[] c) {
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // logged_in_elsewhere is a format string that takes the app name; message 0 expects no
        // dialog at all.
        String expected = c[1] == 0 ? null : c[1] == R.string.logged_in_elsewhere
                ? a.getString(c[1], a.getString(R.string.app_name)) : a.getString(c[1]);
        assertEquals("code " + c[0], expected, dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage()));
        // Reset after each case so the next one sees only its own dialog.
        ShadowAlertDialog.reset();
    }

    private static void assertDialog(Activity a, int message) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(message), String.valueOf(shadowOf(dialog).getMessage()));
        // Cleared so a later check in the same test sees only newer dialogs.
        ShadowAlertDialog.reset();
    }

    private void assertBalance(int cents) throws Exception {
        // Both the local wallet row and the server's first wallet must hold the amount in cents;
        // 500 means the amount 5 was credited.
        assertEquals(cents, db.findWalletById(wallet).getBalance());
        assertEquals(cents, backend.server.user("pay@example.com").getAsJsonArray("wallets").get(0).getAsJsonObject().get("balance").getAsInt());
    }

    private static String find(String text, String regex) {
        Matcher m = Pattern.compile(regex).matcher(text);
        // The regex is the failure message, so a missing value in the script names the pattern
        // that failed.
        assertTrue(regex, m.find());
        return m.group(1);
    }
}
