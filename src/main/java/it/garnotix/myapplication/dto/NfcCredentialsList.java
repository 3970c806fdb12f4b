package it.garnotix.myapplication.dto;

import java.util.HashMap;

/**
 * NfcCredentials items keyed by account id
 */
public class NfcCredentialsList {

    /**
     * One entry per account id. A repeated id replaces the earlier credentials.
     */
    private HashMap<Integer, NfcCredentials> credentialsMap = new HashMap<>();


    /**
     * fetch credentials of all wallets out of user info
     */
    public NfcCredentialsList(UserInfoWithWalletResponseDTO dto) {
        // GetWallets() must be non-null. A duplicate account id keeps the last wallet.
        for (WalletDTO wallet : dto.getWallets()) {
            credentialsMap.put(wallet.getAccountId(), new NfcCredentials(wallet));
        }
    }

    /**
     * fetch credentials out of activation message and existing list
     */
    public NfcCredentialsList(NfcCredentialsList list, ActivationResponseWithRechargeListDTO dto) {
        // if we had a prior list, initialise with it
        if (list != null && !list.isEmpty()) {
            // Adopts the prior list's map itself, not a copy, so the new entry below also appears
            // in that list.
            credentialsMap = list.getAll();
        }
        // add new account
        credentialsMap.put(dto.getAccount().getId(), new NfcCredentials(dto));
    }


    /**
     * @return map of all NfcCredentials items
     */
    public HashMap<Integer, NfcCredentials> getAll() {
        // Returns the live map. Edits through it change this list.
        return credentialsMap;
    }

    public boolean isEmpty() {
        return (credentialsMap.size() == 0);
    }

    /**
     * add individual NfcCredentials item
     * @param accountId     the account the credentials belong to
     * @param credentials   the NfcCredentials object to be added
     */
    public void add(int accountId, NfcCredentials credentials) {
        // Overwrites any credentials already stored for accountId.
        credentialsMap.put(accountId, credentials);
    }
}
