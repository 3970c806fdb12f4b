/*
 * Holds what a wallet view shows: the user and merchant names, a balance and a free-drinks count,
 * plus currency, scale factor and decimal places. The names and the three number fields are fixed
 * at construction. Balance and free drinks are set afterwards and stay 0 until then.
 */
package it.garnotix.myapplication.main_activity;

public class WalletViewData {

    private String userNameAndSurname;

    private String merchantName;
    /**
     * Starts at 0 until setBalance is called; as an int it stores no fractional part itself.
     */
    private int balance;

    private int freeDrinks = 0;

    private int scaleFactor;
    private int decimalPlaces;
    private String currency;

    public WalletViewData(String userNameAndSurname, String merchantName, String currency,
                          int scaleFactor, int decimalPlaces) {
        this.userNameAndSurname = userNameAndSurname;
        this.merchantName = merchantName;
        this.currency = currency;
        this.scaleFactor = scaleFactor;
        this.decimalPlaces = decimalPlaces;
    }

    public void setBalance(int balance) {
        this.balance = balance;
    }

    public void setFreeDrinks(int freeDrinks) {
        this.freeDrinks = freeDrinks;
    }

    public String getMerchantName() {
        return merchantName;
    }

    public int getBalance() {
        return balance;
    }

    public int getScaleFactor() {
        return scaleFactor;
    }

    public int getDecimalPlaces() {
        return decimalPlaces;
    }

    public String getCurrency() {
        return currency;
    }

    public int getFreeDrinks() {
        return freeDrinks;
    }

    public String getUserNameAndSurname() {
        return userNameAndSurname;
    }
}
