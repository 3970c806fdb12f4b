package it.garnotix.myapplication.user_agreement_privacy;

/**
 * Callbacks through which a context receives the privacy-policy outcome; at most one runs per
 * finished request.
 */
public interface AcceptPrivacyPolicyTaskResponder {
    void acceptPrivacyPolicySucceeded(String response, boolean accepted);
    void acceptPrivacyPolicyWithHttpStatusCode(int httpStatusCode);
    void acceptPrivacyPolicyWithException(Exception exception);
}
