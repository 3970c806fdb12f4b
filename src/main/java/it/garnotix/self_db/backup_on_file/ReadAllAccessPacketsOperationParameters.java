/*
 * A request that returns the cached access packets of one wallet as a new array, or null when that
 * wallet has none.
 */
package it.garnotix.self_db.backup_on_file;

public class ReadAllAccessPacketsOperationParameters extends BackupManagerOperationParameters {

    private int walletId;

    public ReadAllAccessPacketsOperationParameters(int walletId) {
        super(BackupManagerOperation.READ_ALL_ACCESS_PACKETS);
        this.walletId = walletId;
    }

    int getWalletId() {
        return walletId;
    }

}
