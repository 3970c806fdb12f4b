package it.garnotix.myapplication.stripe;

/**
 * Implemented by StripeActivity.
 */
public interface StripeUtilCallback {
    void syncComplete();
}
