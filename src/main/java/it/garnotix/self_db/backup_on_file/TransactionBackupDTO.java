/*
 * One entry of the backup file, as Gson deserializes it from the allTransactions array. The field
 * names walletId, accessPacket and timeStamp must match the keys that BackupManager.convertToJSON
 * writes.
 */
package it.garnotix.self_db.backup_on_file;

class TransactionBackupDTO {

    private int walletId;
    private String accessPacket;
    private long timeStamp;

    int getWalletId() {
        return walletId;
    }

    void setWalletId(int walletId) {
        this.walletId = walletId;
    }

    String getAccessPacket() {
        return accessPacket;
    }

    void setAccessPacket(String accessPacket) {
        this.accessPacket = accessPacket;
    }

    long getTimeStamp() {
        return timeStamp;
    }

    void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }

}
