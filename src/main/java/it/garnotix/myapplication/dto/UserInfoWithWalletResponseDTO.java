/*
 * User info together with the list of wallets; NfcCredentialsList builds one credentials entry per
 * wallet from it, so a null list there throws.
 */
package it.garnotix.myapplication.dto;

import java.util.List;

public class UserInfoWithWalletResponseDTO {
    private UserInfo userInfo;
    private List<WalletDTO> wallets;

    public UserInfo getUserInfo() {
        return userInfo;
    }

    public List<WalletDTO> getWallets() {
        return wallets;
    }
}
