/*
 * Read-only holder of four integer wallet values, exposed through getters only; with no
 * constructor or setters, each field reads 0 unless written directly.
 */
package it.garnotix.myapplication.dto;

@SuppressWarnings("unused")
public class WalletInfo {
    private int balance;
    private int merchantId;
    private int locationCode;
    private int accountNumber;

    public int getBalance() {
        return balance;
    }

    public int getMerchantId() {
        return merchantId;
    }

    public int getLocationCode() {
        return locationCode;
    }

    public int getAccountNumber() {
        return accountNumber;
    }
}
