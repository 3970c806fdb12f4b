/*
 * A request that makes BackupManager drop every cached access packet of one wallet, then rewrite
 * or delete the backup file.
 */
package it.garnotix.self_db.backup_on_file;

public class DeleteAllAccessPacketsOperationParameters extends BackupManagerOperationParameters {

    private int walletId;

    public DeleteAllAccessPacketsOperationParameters(int walletId) {
        super(BackupManagerOperation.DELETE_ALL_ACCESS_PACKETS);
        this.walletId = walletId;
    }

    int getWalletId() {
        return walletId;
    }

}
