/*
 * Callbacks the hosting activity receives from the connection fragment: disconnect and selection
 * requests.
 */
package it.garnotix.myapplication.fragment;

public interface ConnectionFragmentListener {

    void disconnectClicked();

    void selectionClicked(int commandRes, int selection);

    void selectionAndPreselectionClicked(Integer choiceResult, int commandRes);
}
