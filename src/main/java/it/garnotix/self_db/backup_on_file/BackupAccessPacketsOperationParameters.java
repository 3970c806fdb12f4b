/*
 * A request for BackupManager.performOperationForWallet that adds one access packet and its
 * timestamp to a wallet's cached list, then rewrites the encrypted backup file. The constructor
 * fixes the operation type to BACKUP_ACCESS_PACKET.
 */
package it.garnotix.self_db.backup_on_file;

public class BackupAccessPacketsOperationParameters extends BackupManagerOperationParameters {

    private int walletId;
    private String accessPacket;
    private long timeStamp;

    public BackupAccessPacketsOperationParameters(int walletId, String accessPacket, long timeStamp) {
        super(BackupManagerOperation.BACKUP_ACCESS_PACKET);
        this.walletId = walletId;
        this.accessPacket = accessPacket;
        this.timeStamp = timeStamp;
    }

    int getWalletId() {
        return walletId;
    }

    String getAccessPacket() {
        return accessPacket;
    }

    long getTimeStamp() {
        return timeStamp;
    }

}
