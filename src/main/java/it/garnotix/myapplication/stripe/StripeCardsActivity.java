package it.garnotix.myapplication.stripe;

import android.os.Bundle;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.stripe.android.CustomerSession;
import com.stripe.android.StripeError;
import com.stripe.android.model.PaymentMethod;

import java.util.ArrayList;
import java.util.List;

import it.garnotix.myapplication.R;
import it.garnotix.myapplication.dialogs_util.ActivityWithDialogs;
import it.garnotix.myapplication.util.ToastManager;

/**
 * Lists the saved cards of the CustomerSession that StripeActivity set up, and detaches the one
 * the user picks. The result is RESULT_OK once a card was removed, so the caller rebuilds its
 * PaymentSession.
 */
public class StripeCardsActivity extends ActivityWithDialogs {

    private static final String LOG_TAG = "StripeCardsActivity";

    private final List<PaymentMethod> paymentMethods = new ArrayList<>();
    private ArrayAdapter<String> cardsAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stripe_cards);

        setResult(RESULT_CANCELED);

        ListView cardsList = findViewById(R.id.activity_stripe_cards_list);
        cardsList.setEmptyView(findViewById(R.id.activity_stripe_cards_empty));
        cardsAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<>());
        cardsList.setAdapter(cardsAdapter);
        cardsList.setOnItemClickListener((parent, view, position, id) -> askToRemove(paymentMethods.get(position)));

        loadCards();
    }

    private void loadCards() {
        showProgressDialog();
        CustomerSession.getInstance().getPaymentMethods(PaymentMethod.Type.Card,
                new CustomerSession.PaymentMethodsRetrievalListener() {
                    @Override
                    public void onPaymentMethodsRetrieved(@NonNull List<PaymentMethod> retrieved) {
                        hideProgressDialog();
                        paymentMethods.clear();
                        paymentMethods.addAll(retrieved);
                        cardsAdapter.clear();
                        for (PaymentMethod paymentMethod : retrieved) {
                            cardsAdapter.add(describe(paymentMethod));
                        }
                    }

                    @Override
                    public void onError(int errorCode, @NonNull String errorMessage, @Nullable StripeError stripeError) {
                        failed(errorCode, errorMessage);
                    }
                });
    }

    private void askToRemove(PaymentMethod paymentMethod) {
        showAlertDialog(getString(R.string.stripe_cards_remove_question, describe(paymentMethod)),
                getString(android.R.string.yes),
                getString(android.R.string.no),
                (dialog, which) -> remove(paymentMethod.id),
                null);
    }

    private void remove(String paymentMethodId) {
        showProgressDialog();
        CustomerSession.getInstance().detachPaymentMethod(paymentMethodId,
                new CustomerSession.PaymentMethodRetrievalListener() {
                    @Override
                    public void onPaymentMethodRetrieved(@NonNull PaymentMethod paymentMethod) {
                        Log.i(LOG_TAG, "Carta rimossa");
                        setResult(RESULT_OK);
                        loadCards();
                    }

                    @Override
                    public void onError(int errorCode, @NonNull String errorMessage, @Nullable StripeError stripeError) {
                        failed(errorCode, errorMessage);
                    }
                });
    }

    private void failed(int errorCode, String errorMessage) {
        Log.e(LOG_TAG, "Errore: errorCode = " + errorCode + ", errorMessage = " + errorMessage);
        hideProgressDialog();
        ToastManager.showCustomToast(getString(R.string.unexpected_error), this);
    }

    private String describe(PaymentMethod paymentMethod) {
        if (paymentMethod.card == null) {
            return paymentMethod.id;
        }
        return getString(R.string.card_data_placeholder,
                paymentMethod.card.brand.getDisplayName(),
                paymentMethod.card.last4).toUpperCase();
    }
}
