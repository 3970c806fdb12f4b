/*
 * Holds the base URL string for API requests as a public constant.
 */
package it.garnotix.myapplication.network;

public class NetworkConstants {
    public static final String SELFBLUE_URL = "https://api.vendor.example";
}
