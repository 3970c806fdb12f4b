package it.garnotix.myapplication.dto;

/**
 * Merchant settings: country, company name, currency with its decimal places, scale factor, and
 * the NFC key and ack bytes.
 */
public class MerchantInfo {
    private String country;
    private String companyName;
    private int scaleFactor;
    private byte[] nfcKey;
    private byte[] nfcAck;
    private String currency;
    private Long decimalPlaces;

    public Long getDecimalPlaces() {
        return decimalPlaces;
    }

    public String getCurrency() {
        return currency;
    }

    public String getCountry() {
        return country;
    }

    public String getCompanyName() {
        return companyName;
    }

    public int getScaleFactor() {
        return scaleFactor;
    }

    /**
     * Returns the stored array itself, so changes made by a caller alter it;
     * NfcCredentials.areInvalid expects 4 key bytes and 2 ack bytes.
     */
    public byte[] getNfcKey() { return nfcKey; }
    public byte[] getNfcAck() { return nfcAck; }
}
