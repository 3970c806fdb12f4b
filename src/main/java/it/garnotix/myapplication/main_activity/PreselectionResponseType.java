/*
 * Lists the four kinds of preselection response, NONE among them.
 */
package it.garnotix.myapplication.main_activity;

public enum PreselectionResponseType {
    DEACTIVATED, ACTIVATED, EXCLUSIVE_ACTIVATED, NONE
}
