/*
 * Callbacks SendFirebaseTokenTask invokes on its context after the token request finishes.
 */
package it.garnotix.myapplication.firebase;

public interface SendFirebaseTokenTaskObserver {

    void firebaseTokenSentSuccessfully();

	void firebaseTokenNotSent();
	
}
