package it.garnotix.myapplication.dto;

/**
 * NFC key and ack of a merchant
 */
public class NfcCredentials {

    /**
     * Both arrays are taken from MerchantInfo as they are, without copying.
     */
    private final byte[] pwd;
    private final byte[] ack;

    /**
     * get parameters for nfc access out of the wallet's merchant info
     */
    NfcCredentials(WalletDTO dto) {
        // Requires getMerchantInfo() to be non-null.
        pwd = dto.getMerchantInfo().getNfcKey();
        ack = dto.getMerchantInfo().getNfcAck();
    }

    /**
     * get parameters for nfc access out of the activation response's merchant info
     */
    NfcCredentials(ActivationResponseWithRechargeListDTO dto) {
        // Requires getMerchantInfo() to be non-null.
        pwd = dto.getMerchantInfo().getNfcKey();
        ack = dto.getMerchantInfo().getNfcAck();
    }

    public byte[] getPwd() {
        return pwd;
    }
    public byte[] getAck() {
        return ack;
    }

    /**
     * Example: a 4-byte pwd with a 2-byte ack is valid; a null or a 3-byte pwd is invalid.
     */
    public boolean areInvalid() {
        // invalid if either value is missing or has the wrong length
        if (pwd == null || ack == null || pwd.length != 4 || ack.length != 2) return true;
        return false;

    }
}
