/*
 * Stand-in for Stripe's servers (the StripeRepository the Stripe SDK's CustomerSession calls), used in tests; not the real
 * Stripe API. It keeps each customer's attached card payment methods in memory: retrieve the customer, list, attach
 * and detach cards. Cards come from card(...), which does what Stripe's card entry does (a new card PaymentMethod attached
 * to the customer), built with the SDK's own parser. install() puts it behind the current CustomerSession.
 */
package stubs.stripe;

import com.stripe.android.CustomerSession;
import com.stripe.android.model.Customer;
import com.stripe.android.model.PaymentMethod;
import com.stripe.android.model.parsers.CustomerJsonParser;
import com.stripe.android.model.parsers.PaymentMethodJsonParser;
import com.stripe.android.networking.StripeRepository;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Serves in memory the customer-card calls that CustomerSession makes, where the real
 * StripeRepository would call Stripe's API over the network. install() must run after the app has
 * initialised CustomerSession, because it reads the session's static instance and swaps this
 * object into its operation executor through reflection. card(...) is the only way a card comes
 * into being; retrieve, attach, detach and list then work on the per-customer map. Every other
 * repository call throws UnsupportedOperationException instead of giving a result.
 */
public class StripeServers implements StripeRepository {

    private final Map<String, List<PaymentMethod>> cards = new LinkedHashMap<>();
    private int nextId = 1;

    /** Serves the SDK calls of the CustomerSession now initialised (by the app). */
    public void install() throws Exception {
        Field instance = CustomerSession.class.getDeclaredField("instance");
        instance.setAccessible(true);
        Object session = instance.get(null);
        Field executor = CustomerSession.class.getDeclaredField("operationExecutor");
        executor.setAccessible(true);
        Object ex = executor.get(session);
        Field repository = ex.getClass().getDeclaredField("stripeRepository");
        repository.setAccessible(true);
        repository.set(ex, this);
    }

    /** Card entry: a new Visa card ending in last4, attached to the customer. */
    public synchronized PaymentMethod card(String customerId, String last4) throws JSONException {
        PaymentMethod card = new PaymentMethodJsonParser().parse(new JSONObject("{\"id\":\"pm_standin_" + nextId++
                + "\",\"object\":\"payment_method\",\"type\":\"card\",\"livemode\":false,\"created\":" + System.currentTimeMillis() / 1000
                + ",\"customer\":\"" + customerId + "\",\"card\":{\"brand\":\"visa\",\"last4\":\"" + last4
                + "\",\"exp_month\":12,\"exp_year\":2040,\"country\":\"IT\",\"funding\":\"credit\"}}"));
        cards.computeIfAbsent(customerId, k -> new ArrayList<>()).add(card);
        return card;
    }

    /** Attaching a card already made by card(...) (to its customer) gives it back. */
    private synchronized PaymentMethod attach(String customerId, String id) {
        // Unlike Stripe, attaching links nothing: it only finds a card that card(...) already
        // filed under this customer, and an unknown id or another customer's card throws
        // IllegalArgumentException instead of giving an API error.
        for (PaymentMethod m : list(customerId))
            if (m.id.equals(id))
                return m;
        throw new IllegalArgumentException("No such PaymentMethod: " + id);
    }

    private synchronized PaymentMethod detach(String id) {
        // Removes the card from whichever customer holds it, since detachPaymentMethod passes only
        // the payment method id here and never checks the customer.
        for (List<PaymentMethod> list : cards.values())
            for (PaymentMethod m : list)
                if (m.id.equals(id)) {
                    list.remove(m);
                    return m;
                }
        throw new IllegalArgumentException("No such PaymentMethod: " + id);
    }

    private synchronized List<PaymentMethod> list(String customerId) {
        return new ArrayList<>(cards.getOrDefault(customerId, new ArrayList<>()));
    }

    private synchronized Customer customer(String id) {
        try {
            // Unlike Stripe, any id gives a customer, with no default source and an empty sources
            // list, whether or not any cards are filed under it.
            return new CustomerJsonParser().parse(new JSONObject("{\"id\":\"" + id + "\",\"object\":\"customer\",\"livemode\":false,"
                    + "\"sources\":{\"object\":\"list\",\"data\":[],\"has_more\":false,\"total_count\":0,\"url\":\"/v1/customers/" + id + "/sources\"}}"));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public Object confirmPaymentIntent(com.stripe.android.model.ConfirmPaymentIntentParams a0, com.stripe.android.networking.ApiRequest.Options a1, java.util.List<java.lang.String> a2, kotlin.coroutines.Continuation<? super com.stripe.android.model.PaymentIntent> a3) {
        throw new UnsupportedOperationException("confirmPaymentIntent: not served by this stand-in");
    }

    @Override
    public Object retrievePaymentIntent(java.lang.String a0, com.stripe.android.networking.ApiRequest.Options a1, java.util.List<java.lang.String> a2, kotlin.coroutines.Continuation<? super com.stripe.android.model.PaymentIntent> a3) {
        throw new UnsupportedOperationException("retrievePaymentIntent: not served by this stand-in");
    }

    @Override
    public Object cancelPaymentIntentSource(java.lang.String a0, java.lang.String a1, com.stripe.android.networking.ApiRequest.Options a2, kotlin.coroutines.Continuation<? super com.stripe.android.model.PaymentIntent> a3) {
        throw new UnsupportedOperationException("cancelPaymentIntentSource: not served by this stand-in");
    }

    @Override
    public Object confirmSetupIntent(com.stripe.android.model.ConfirmSetupIntentParams a0, com.stripe.android.networking.ApiRequest.Options a1, java.util.List<java.lang.String> a2, kotlin.coroutines.Continuation<? super com.stripe.android.model.SetupIntent> a3) {
        throw new UnsupportedOperationException("confirmSetupIntent: not served by this stand-in");
    }

    @Override
    public Object retrieveSetupIntent(java.lang.String a0, com.stripe.android.networking.ApiRequest.Options a1, java.util.List<java.lang.String> a2, kotlin.coroutines.Continuation<? super com.stripe.android.model.SetupIntent> a3) {
        throw new UnsupportedOperationException("retrieveSetupIntent: not served by this stand-in");
    }

    @Override
    public Object cancelSetupIntentSource(java.lang.String a0, java.lang.String a1, com.stripe.android.networking.ApiRequest.Options a2, kotlin.coroutines.Continuation<? super com.stripe.android.model.SetupIntent> a3) {
        throw new UnsupportedOperationException("cancelSetupIntentSource: not served by this stand-in");
    }

    @Override
    public Object createSource(com.stripe.android.model.SourceParams a0, com.stripe.android.networking.ApiRequest.Options a1, kotlin.coroutines.Continuation<? super com.stripe.android.model.Source> a2) {
        throw new UnsupportedOperationException("createSource: not served by this stand-in");
    }

    @Override
    public Object retrieveSource(java.lang.String a0, java.lang.String a1, com.stripe.android.networking.ApiRequest.Options a2, kotlin.coroutines.Continuation<? super com.stripe.android.model.Source> a3) {
        throw new UnsupportedOperationException("retrieveSource: not served by this stand-in");
    }

    @Override
    public Object createPaymentMethod(com.stripe.android.model.PaymentMethodCreateParams a0, com.stripe.android.networking.ApiRequest.Options a1, kotlin.coroutines.Continuation<? super com.stripe.android.model.PaymentMethod> a2) {
        throw new UnsupportedOperationException("createPaymentMethod: not served by this stand-in");
    }

    @Override
    public Object createToken(com.stripe.android.model.TokenParams a0, com.stripe.android.networking.ApiRequest.Options a1, kotlin.coroutines.Continuation<? super com.stripe.android.model.Token> a2) {
        throw new UnsupportedOperationException("createToken: not served by this stand-in");
    }

    @Override
    public Object addCustomerSource(java.lang.String a0, java.lang.String a1, java.util.Set<java.lang.String> a2, java.lang.String a3, java.lang.String a4, com.stripe.android.networking.ApiRequest.Options a5, kotlin.coroutines.Continuation<? super com.stripe.android.model.Source> a6) {
        throw new UnsupportedOperationException("addCustomerSource: not served by this stand-in");
    }

    @Override
    public Object deleteCustomerSource(java.lang.String a0, java.lang.String a1, java.util.Set<java.lang.String> a2, java.lang.String a3, com.stripe.android.networking.ApiRequest.Options a4, kotlin.coroutines.Continuation<? super com.stripe.android.model.Source> a5) {
        throw new UnsupportedOperationException("deleteCustomerSource: not served by this stand-in");
    }

    @Override
    public Object attachPaymentMethod(java.lang.String a0, java.lang.String a1, java.util.Set<java.lang.String> a2, java.lang.String a3, com.stripe.android.networking.ApiRequest.Options a4, kotlin.coroutines.Continuation<? super com.stripe.android.model.PaymentMethod> a5) {
        return attach(a0, a3);
    }

    @Override
    public Object detachPaymentMethod(java.lang.String a0, java.util.Set<java.lang.String> a1, java.lang.String a2, com.stripe.android.networking.ApiRequest.Options a3, kotlin.coroutines.Continuation<? super com.stripe.android.model.PaymentMethod> a4) {
        return detach(a2);
    }

    @Override
    public Object getPaymentMethods(com.stripe.android.model.ListPaymentMethodsParams a0, java.lang.String a1, java.util.Set<java.lang.String> a2, com.stripe.android.networking.ApiRequest.Options a3, kotlin.coroutines.Continuation<? super java.util.List<com.stripe.android.model.PaymentMethod>> a4) {
        // Only the customer parameter is read, so the type, limit and paging that Stripe would
        // apply are ignored and all of the customer's cards come back at once; with no customer
        // parameter the key becomes "null" and the list is empty.
        return list(String.valueOf(a0.toParamMap().get("customer")));
    }

    @Override
    public Object setDefaultCustomerSource(java.lang.String a0, java.lang.String a1, java.util.Set<java.lang.String> a2, java.lang.String a3, java.lang.String a4, com.stripe.android.networking.ApiRequest.Options a5, kotlin.coroutines.Continuation<? super com.stripe.android.model.Customer> a6) {
        throw new UnsupportedOperationException("setDefaultCustomerSource: not served by this stand-in");
    }

    @Override
    public Object setCustomerShippingInfo(java.lang.String a0, java.lang.String a1, java.util.Set<java.lang.String> a2, com.stripe.android.model.ShippingInformation a3, com.stripe.android.networking.ApiRequest.Options a4, kotlin.coroutines.Continuation<? super com.stripe.android.model.Customer> a5) {
        throw new UnsupportedOperationException("setCustomerShippingInfo: not served by this stand-in");
    }

    @Override
    public Object retrieveCustomer(java.lang.String a0, java.util.Set<java.lang.String> a1, com.stripe.android.networking.ApiRequest.Options a2, kotlin.coroutines.Continuation<? super com.stripe.android.model.Customer> a3) {
        return customer(a0);
    }

    @Override
    public Object retrieveIssuingCardPin(java.lang.String a0, java.lang.String a1, java.lang.String a2, java.lang.String a3, kotlin.coroutines.Continuation<? super java.lang.String> a4) {
        throw new UnsupportedOperationException("retrieveIssuingCardPin: not served by this stand-in");
    }

    @Override
    public Object updateIssuingCardPin(java.lang.String a0, java.lang.String a1, java.lang.String a2, java.lang.String a3, java.lang.String a4, kotlin.coroutines.Continuation<? super kotlin.Unit> a5) {
        throw new UnsupportedOperationException("updateIssuingCardPin: not served by this stand-in");
    }

    @Override
    public Object getFpxBankStatus(com.stripe.android.networking.ApiRequest.Options a0, kotlin.coroutines.Continuation<? super com.stripe.android.model.FpxBankStatuses> a1) {
        throw new UnsupportedOperationException("getFpxBankStatus: not served by this stand-in");
    }

    @Override
    public Object getCardMetadata(com.stripe.android.cards.Bin a0, com.stripe.android.networking.ApiRequest.Options a1, kotlin.coroutines.Continuation<? super com.stripe.android.model.CardMetadata> a2) {
        throw new UnsupportedOperationException("getCardMetadata: not served by this stand-in");
    }

    @Override
    public Object start3ds2Auth(com.stripe.android.model.Stripe3ds2AuthParams a0, java.lang.String a1, com.stripe.android.networking.ApiRequest.Options a2, kotlin.coroutines.Continuation<? super com.stripe.android.model.Stripe3ds2AuthResult> a3) {
        throw new UnsupportedOperationException("start3ds2Auth: not served by this stand-in");
    }

    @Override
    public Object complete3ds2Auth(java.lang.String a0, com.stripe.android.networking.ApiRequest.Options a1, kotlin.coroutines.Continuation<? super com.stripe.android.model.Stripe3ds2AuthResult> a2) {
        throw new UnsupportedOperationException("complete3ds2Auth: not served by this stand-in");
    }

    @Override
    public Object createFile(com.stripe.android.model.StripeFileParams a0, com.stripe.android.networking.ApiRequest.Options a1, kotlin.coroutines.Continuation<? super com.stripe.android.model.StripeFile> a2) {
        throw new UnsupportedOperationException("createFile: not served by this stand-in");
    }

    @Override
    public Object retrieveObject(java.lang.String a0, com.stripe.android.networking.ApiRequest.Options a1, kotlin.coroutines.Continuation<? super org.json.JSONObject> a2) {
        throw new UnsupportedOperationException("retrieveObject: not served by this stand-in");
    }
}
