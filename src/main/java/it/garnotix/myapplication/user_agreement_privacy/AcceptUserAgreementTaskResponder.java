package it.garnotix.myapplication.user_agreement_privacy;

/**
 * Callbacks that receive the user-agreement outcome; at most one of them is called for each
 * finished request.
 */
public interface AcceptUserAgreementTaskResponder {
    void acceptUserAgreementSucceeded(String response, boolean accepted);
    void acceptUserAgreementWithHttpStatusCode(int httpStatusCode);
    void acceptUserAgreementWithException(Exception exception);
}
