package it.garnotix.myapplication.login;

/**
 * Implemented by the context that started LogoutTask; logoutStarted comes first, then exactly one
 * of the others.
 */
public interface LogoutTaskResponder {
    /**
     * This is always the first call, made before the request goes out.
     */
    void logoutStarted();
    void logoutSucceeded(String response);
    void logoutFailedWithHttpStatusCode(int httpStatusCode);
    void logoutFailedWithException(Exception e);
}
