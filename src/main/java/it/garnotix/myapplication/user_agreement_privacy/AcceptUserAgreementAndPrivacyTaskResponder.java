package it.garnotix.myapplication.user_agreement_privacy;

/**
 * Callbacks that receive the combined agreement-and-privacy outcome; the task calls at most one of
 * them for each finished request.
 */
public interface AcceptUserAgreementAndPrivacyTaskResponder {
    void acceptUserAgreementAndPrivacySucceeded(String response, boolean accepted);
    void acceptUserAgreementAndPrivacyWithHttpStatusCode(int httpStatusCode);
    void acceptUserAgreementAndPrivacyWithException(Exception exception);
}
